/*
 * Holds one permission name constant, C2D_MESSAGE, declared for this package.
 */
package com.android.vending.expansion.downloader;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalrivio.android.client.RTS.permission.C2D_MESSAGE";
    }
}
