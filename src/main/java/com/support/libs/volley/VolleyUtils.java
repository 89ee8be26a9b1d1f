/*
 * Closes BaseApi's shared waiting dialog once a request ends.
 */
package com.support.libs.volley;

public class VolleyUtils {

    /**
     * 请求结束，关闭等待框
     */
    public static void onRequestFinished() {
        BaseApi.dismissLoading();
    }
}
