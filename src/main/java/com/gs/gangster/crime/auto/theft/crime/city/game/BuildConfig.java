package com.gs.gangster.crime.auto.theft.crime.city.game;

/**
 * Automatically generated file. DO NOT EDIT.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.gs.gangster.crime.auto.theft.crime.city.game";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.0.9";
}
