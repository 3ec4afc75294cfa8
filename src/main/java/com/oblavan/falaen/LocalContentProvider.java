/*
 * Package-local provider that keeps all of the behaviour of the base LocalContentProvider.
 */
package com.oblavan.falaen;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {

}
