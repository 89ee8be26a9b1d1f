/*
 * Volley POST request that sends form parameters and parses the reply body as a JSON object.
 * parseNetworkResponse decodes the bytes with the charset from the headers and turns encoding or
 * JSON failures into ParseError, which Volley passes to the error listener. A successful reply
 * goes through deliverResponse to handlePointsResponse. There, ext_data.points_change may produce
 * a toast, and the callback runs only if a result object is present. VolleyUtils.onRequestFinished
 * is then called.
 */
package cn.valrara.tangbang;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.support.libs.App;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.VolleyUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsRequest extends Request {

    private Map<String, String> params;
    private ApiResponseListener callback;

    public PointsRequest(String url, ApiResponseListener callback, Response.ErrorListener listener, Map<String, String> params) {
        super(Method.POST, url, listener);
        this.callback = callback;
        this.params = params;
    }

    @Override
    protected void deliverResponse(Object response) {
        // The cast holds because parseNetworkResponse only produces successful responses that wrap
        // a JSONObject.
        handlePointsResponse((JSONObject) response);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the POST body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response responseObj;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            responseObj = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            responseObj = Response.error(new ParseError(e));
        } catch (JSONException je) {
            responseObj = Response.error(new ParseError(je));
        }
        return responseObj;
    }

    protected void handlePointsResponse(JSONObject jsonObj) {
        JSONObject ext_dataObj = jsonObj.optJSONObject("ext_data");
        if (ext_dataObj != null) {
            JSONObject pointsObj = ext_dataObj.optJSONObject("points_change");
            if (pointsObj != null) {
                String type = pointsObj.optString("description");
                int change = pointsObj.optInt("delta");
                String message = pointsObj.optString("tips");
                // A points_change described as "回帖" always shows a fixed +2 toast, whatever its
                // delta. Any other description shows a toast only when delta is positive: the tips
                // text if present, otherwise, for example, description "签到" with delta 5 gives
                // "完成签到任务，获取5积分".
                if (TextUtils.equals(type, "回帖")) {
                    ToastUtils.show(App.instance, "+2积分，需等待审核通过");
                } else if (change > 0) {
                    if (TextUtils.isEmpty(message)) {
                        ToastUtils.show(App.instance, "完成" + type + "任务，获取" + change + "积分");
                    } else {
                        ToastUtils.show(App.instance, message);
                    }
                }
            }
        }
        JSONObject resultObj = jsonObj.optJSONObject("result");
        if (resultObj != null) {
            resultObj.optInt("code");
            // The callback receives the whole JSON and the original params, and replies without a
            // result object never reach it.
            if (callback != null) {
                callback.onResponse(jsonObj, params);
            }
        }
        // This runs after every successfully parsed reply, whichever branches above were taken.
        VolleyUtils.onRequestFinished();
    }
}
