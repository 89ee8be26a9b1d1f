/*
 * Decodes images from a content Uri, a resource, a file path or a URL. Each entry except
 * downloadBitmap builds a cache key from the source and requested size, plus a Source that reads
 * the image, and hands both to the private decode. That method checks the memory cache, reads only
 * the bounds, picks a power-of-two sample size, decodes for real and caches the result. Any
 * exception or OutOfMemoryError yields null.
 */
package cn.valrara.tangbang.util.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.support.libs.config.LibConfig;
import com.support.libs.utils.graphics.ImageCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 按目标宽高缩小采样来解码图片；给了ImageCache时先查缓存，解出的图也放进缓存
 */
public class BitmapDecoder {

    /**
     * Called twice per decode, first for bounds and then for pixels, so each call must read the
     * image from the start; the Uri source opens a fresh stream each time.
     */
    private interface Source {
        Bitmap decode(BitmapFactory.Options options) throws Exception;
    }

    private static Bitmap decode(String key, int reqWidth, int reqHeight, ImageCache cache, Resources res, Source source) {
        if (cache != null) {
            BitmapDrawable cached = cache.getBitmapFromMemCache(key);
            if (cached != null && cached.getBitmap() != null) {
                return cached.getBitmap();
            }
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass returns no bitmap and only fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            source.decode(options);
            int sample = 1;
            // Doubles the sample while the halved image still covers the request: for 4000x3000
            // with 1000x750, 2 gives 2000x1500 and 4 gives 1000x750, but 8 would give 500 wide, so
            // sample ends at 4. A width or height of 0 or less keeps sample 1 and full size.
            while (reqWidth > 0 && reqHeight > 0
                    && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = source.decode(options);
            if (bitmap != null && cache != null) {
                cache.addBitmapToCache(key, bitmap, res);
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decode(final Context context, final Uri uri, int reqWidth, int reqHeight, ImageCache cache) {
        // The key includes the requested size, so one image cached at two sizes takes two entries.
        return decode(uri.toString() + ":" + reqWidth + "x" + reqHeight, reqWidth, reqHeight, cache, context.getResources(), new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) throws Exception {
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    return BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            }
        });
    }

    public static Bitmap decode(final Resources res, final int resId, int reqWidth, int reqHeight, ImageCache cache) {
        return decode("res:" + resId + ":" + reqWidth + "x" + reqHeight, reqWidth, reqHeight, cache, res, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) {
                return BitmapFactory.decodeResource(res, resId, options);
            }
        });
    }

    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight, ImageCache cache) {
        return decode(res, resId, reqWidth, reqHeight, cache);
    }

    /** skipCache为true时不查也不放缓存 */
    public static Bitmap decodeSampled(final String path, int reqWidth, int reqHeight, ImageCache cache, boolean skipCache) {
        // The path string itself is the key prefix, so the same file reached through different
        // paths is cached separately.
        return decode(path + ":" + reqWidth + "x" + reqHeight, reqWidth, reqHeight, skipCache ? null : cache, null, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) {
                return BitmapFactory.decodeFile(path, options);
            }
        });
    }

    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight, ImageCache cache) {
        return decodeSampled(path, reqWidth, reqHeight, cache, false);
    }

    public static Bitmap decode(String path, int reqWidth, int reqHeight, ImageCache cache, boolean skipCache) {
        return decodeSampled(path, reqWidth, reqHeight, cache, skipCache);
    }

    public static Bitmap decodeFile(String path) {
        // Requested size 0x0 and no cache: the whole file at full resolution on every call.
        return decodeSampled(path, 0, 0, null, true);
    }

    /** 下载一张图片；失败时返回null */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            // No sampling and no cache here; the URL passes through LibConfig.rewriteUrl first,
            // and once opened the connection is disconnected in finally.
            conn = (HttpURLConnection) new URL(LibConfig.rewriteUrl(url)).openConnection();
            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
