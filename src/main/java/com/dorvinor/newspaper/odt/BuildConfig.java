package com.dorvinor.newspaper.odt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
