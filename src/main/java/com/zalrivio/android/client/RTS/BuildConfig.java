package com.zalrivio.android.client.RTS;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
