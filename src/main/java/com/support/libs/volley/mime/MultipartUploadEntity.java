/*
 * A MultipartEntity built from the wrapped mode, so callers pass this package's enum.
 */
package com.support.libs.volley.mime;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body of an upload.
 */
public class MultipartUploadEntity extends MultipartEntity {

    public MultipartUploadEntity(HttpMultipartMode mode) {
        super(mode.mode);
    }
}
