/*
 * Wraps httpmime's multipart mode, so callers choose one through this enum; browser-compatible is
 * the only choice.
 */
package com.support.libs.volley.mime;

/**
 * Multipart modes, backed by httpmime's.
 */
public enum HttpMultipartMode {
    BROWSER_COMPATIBLE(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);

    final org.apache.http.entity.mime.HttpMultipartMode mode;

    HttpMultipartMode(org.apache.http.entity.mime.HttpMultipartMode mode) {
        this.mode = mode;
    }
}
