/*
 * Package-local subclass that reuses the base content provider as it is.
 */
package com.oblavan.factory;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {

}
