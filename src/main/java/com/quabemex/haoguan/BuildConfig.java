package com.quabemex.haoguan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
