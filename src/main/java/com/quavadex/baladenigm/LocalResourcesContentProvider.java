/*
 * Exposes the base library's resources content provider from this app's package, adding nothing to
 * it.
 */
package com.quavadex.baladenigm;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {
}
