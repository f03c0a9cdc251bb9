package com.brivavex.viZion;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
