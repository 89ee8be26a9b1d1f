package com.support.libs.volley.listener;

/**
 * Upload callback: the uploaded file's url, or an error message, each with the local path.
 */
public interface UploadListener {
    void onSuccess(String url, String filePath);

    void onFail(String message, String filePath);
}
