package com.obvalin.appdata;

/**
 * Build settings. This build is the release build.
 */
public class Config {
    /**
     * Fixed at true; nothing in this build changes it while the app runs.
     */
    private static final boolean RELEASE = true;

    public static boolean isRelease() {
        return RELEASE;
    }
}
