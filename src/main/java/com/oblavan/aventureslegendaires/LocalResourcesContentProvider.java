/*
 * Resource provider for this variant, adding nothing to the base provider.
 */
package com.oblavan.aventureslegendaires;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider {
	
}
