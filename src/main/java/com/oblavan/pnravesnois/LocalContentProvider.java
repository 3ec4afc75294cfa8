/*
 * Empty subclass that exposes the shared base content provider under this variant's package.
 */
package com.oblavan.pnravesnois;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider
{

}
