package com.oblavan.onfarboguide;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
