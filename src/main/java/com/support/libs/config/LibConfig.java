package com.support.libs.config;

import android.text.TextUtils;

import com.support.libs.BuildConfig;

import java.util.regex.Matcher;

/**
 * Library settings. The system property "api.server" (for example http://127.0.0.1:8080) points
 * every request at that server.
 */
public class LibConfig {

    public static boolean DEBUG = !"release".equals(BuildConfig.BUILD_TYPE);

    /**
     * Swaps the scheme and host (and port) of an http url for the api.server setting, if set.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty("api.server");
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return url.replaceFirst("^(?i)https?://[^/?#]*", Matcher.quoteReplacement(server));
    }
}
