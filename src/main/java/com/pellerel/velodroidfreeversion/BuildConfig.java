package com.pellerel.velodroidfreeversion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
