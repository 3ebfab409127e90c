package com.synoza.appdialog;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.synoza.appdialog";
}
