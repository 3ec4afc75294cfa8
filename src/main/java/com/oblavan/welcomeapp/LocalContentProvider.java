/*
 * Subclass of the base local content provider, declared in this app's package.
 */
package com.oblavan.welcomeapp;

public class LocalContentProvider extends com.oblavan.base.LocalContentProvider {}
