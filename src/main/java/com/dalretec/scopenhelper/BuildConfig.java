package com.dalretec.scopenhelper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
