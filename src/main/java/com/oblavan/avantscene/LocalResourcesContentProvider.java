/*
 * Variant resource provider with no additions to the shared base provider.
 */
package com.oblavan.avantscene;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {
	
}
