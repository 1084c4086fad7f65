package com.almero.app.calendarliveicon;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
