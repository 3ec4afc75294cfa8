/*
 * Subclass of the base resources content provider, declared in this app's package.
 */
package com.oblavan.vds;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {}
