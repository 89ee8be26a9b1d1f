package com.support.libs.volley.listener;

import org.json.JSONObject;

import java.util.Map;

/**
 * JSON API callback: the parsed reply with the params that were sent, or an error message.
 */
public interface ApiResponseListener {
    void onResponse(JSONObject response, Map<String, String> responseHeaders);

    void onFail(String error);
}
