package com.support.libs;

/**
 * Build constants of the library.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
