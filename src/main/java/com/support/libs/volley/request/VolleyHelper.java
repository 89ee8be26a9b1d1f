/*
 * Keeps one static Volley queue and one ImageLoader, both built by init(). Each URL passes through
 * LibConfig.rewriteUrl before it is sent. Requests are tagged when queued, so cancelAll(tag) can
 * drop a caller's whole batch. init() must run before addToQueue, which doesn't check for null.
 */
package com.support.libs.volley.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.support.libs.config.LibConfig;

/**
 * Holds the request queue and the image loader. Every request goes through LibConfig.rewriteUrl.
 */
public class VolleyHelper {

    /**
     * Calling init() again replaces the queue and the loader, and the old cache goes with them.
     */
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    public static void init(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                return LibConfig.rewriteUrl(url);
            }
        }));
        // No sizeOf override, so the limit is 40 bitmaps of any size.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static void addToQueue(Request<?> request, Object tag) {
        // The tag is what cancelAll matches against, so callers usually pass their screen or
        // another object that owns the request.
        request.setTag(tag);
        requestQueue.add(request);
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static void cancelAll(Object tag) {
        // Safe to call before init(); it simply does nothing then.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
