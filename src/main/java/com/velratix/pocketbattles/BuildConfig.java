package com.velratix.pocketbattles;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
