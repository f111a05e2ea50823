package com.cynoria.bqtalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
