/*
 * Exposes the base library's local resources content provider under this app's package, unchanged.
 */
package com.selbetro.jeuPoitiers;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {
}
