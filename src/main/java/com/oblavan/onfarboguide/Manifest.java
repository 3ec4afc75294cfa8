/*
 * Holds this package's message permission name as a compile-time string constant.
 */
package com.oblavan.onfarboguide;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.oblavan.onfarboguide.permission.C2D_MESSAGE";
    }
}
