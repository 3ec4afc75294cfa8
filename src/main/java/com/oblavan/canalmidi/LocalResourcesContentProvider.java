/*
 * Package-local subclass of the base resources provider that adds nothing.
 */
package com.oblavan.canalmidi;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider{

}
