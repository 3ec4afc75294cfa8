/*
 * Exposes the base library's local content provider from this app's package, adding nothing to it.
 */
package com.quavadex.baladenigm;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {
}
