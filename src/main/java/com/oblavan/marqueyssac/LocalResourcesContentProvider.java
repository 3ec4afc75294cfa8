/*
 * Package-local provider that keeps all of the behaviour of the base
 * LocalResourcesContentProvider.
 */
package com.oblavan.marqueyssac;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {
	
}
