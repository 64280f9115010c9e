/*
 * Declares a permission name constant under a nested permission class.
 */
package com.google.android.vending.licensing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrivio.android.client.RTS.permission.C2D_MESSAGE";
    }
}
