/*
 * Variant content provider that adds nothing to the shared base provider.
 */
package com.oblavan.atlantic;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {
	
}
