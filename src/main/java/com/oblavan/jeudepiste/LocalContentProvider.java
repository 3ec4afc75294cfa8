/*
 * Package-local provider that keeps all of the behaviour of the base LocalContentProvider.
 */
package com.oblavan.jeudepiste;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {

}
