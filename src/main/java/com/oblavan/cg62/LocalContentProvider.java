/*
 * Package-local subclass that reuses the base content provider with no changes.
 */
package com.oblavan.cg62;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {

}
