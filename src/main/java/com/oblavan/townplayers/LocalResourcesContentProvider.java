/*
 * Adds no members and inherits everything from the base resources provider.
 */
package com.oblavan.townplayers;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {
	
}
