/*
 * Exposes the base library's local content provider under this app's package, adding nothing.
 */
package com.selbetro.jeuPoitiers;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {
}
