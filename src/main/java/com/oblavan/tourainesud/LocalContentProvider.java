/*
 * Adds no members, so every behavior comes from the base local content provider.
 */
package com.oblavan.tourainesud;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {
	
}
