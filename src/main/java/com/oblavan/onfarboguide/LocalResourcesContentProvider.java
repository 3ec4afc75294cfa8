/*
 * Empty subclass that exposes the shared base resources content provider under this variant's
 * package.
 */
package com.oblavan.onfarboguide;

public class LocalResourcesContentProvider extends com.oblavan.base.LocalResourcesContentProvider
{

}
