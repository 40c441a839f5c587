/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixnetra.gynecologie;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixnetra.gynecologie.permission.C2D_MESSAGE";
    }
}
