/*
 * Keeps bitmaps in a memory LRU sized in KB and, when the config enables it, also as PNG files in
 * a folder under the app cache dir. addBitmap fills both layers. getBitmapDrawable tries memory
 * first, then decodes the disk file and puts the result back into memory. Both methods name the
 * file by the key's hashCode, so the two must stay in step. getBitmapFromMemCache and getDrawable
 * are the same lookup, disk layer included.
 */
package com.support.libs.utils.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap cache: memory, plus an optional disk folder.
 */
public class ImageCache {

    /**
     * Keyed by the caller's key, such as an image URL. Capacity and entry sizes are both in KB.
     */
    private final LruCache<String, BitmapDrawable> memoryCache;
    private final File diskDir;
    private final Resources resources;

    public ImageCache(ImageCacheConfig config) {
        // Capacity is the given share of the heap limit in KB, with 1024 as the floor. Example:
        // maxMemory 64 MB is 65536 KB, and at 0.1 that gives 6553 KB.
        int size = Math.max(1024, (int) (Runtime.getRuntime().maxMemory() / 1024 * config.memoryCacheRatio));
        memoryCache = new LruCache<String, BitmapDrawable>(size) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Counts each bitmap by its bytes in KB, rounded down but at least 1. A 100x100
                // ARGB_8888 bitmap is 40000 bytes, so it counts as 39.
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        // Null disables the disk layer, and both add and get then skip it.
        diskDir = config.diskCacheEnabled ? new File(config.context.getCacheDir(), config.uniqueName) : null;
        resources = config.context.getResources();
    }

    public BitmapDrawable addBitmap(String key, Bitmap bitmap, Resources res) {
        if (key == null || bitmap == null) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        memoryCache.put(key, drawable);
        // The folder is made the first time it is needed. If it can't be made, only the memory
        // entry is kept.
        if (diskDir != null && (diskDir.exists() || diskDir.mkdirs())) {
            FileOutputStream out = null;
            try {
                // The file name is the key's hashCode in decimal. Key "a" becomes "97", and
                // negative hashes keep their minus sign.
                out = new FileOutputStream(new File(diskDir, String.valueOf(key.hashCode())));
                // Written on the caller's thread. A failed write is ignored, and the memory entry
                // stays in place.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return drawable;
    }

    public void addBitmapToCache(String key, Bitmap bitmap, Resources res) {
        addBitmap(key, bitmap, res);
    }

    public BitmapDrawable getBitmapDrawable(String key) {
        if (key == null) {
            return null;
        }
        BitmapDrawable drawable = memoryCache.get(key);
        // Disk is only read on a memory miss.
        if (drawable == null && diskDir != null) {
            File file = new File(diskDir, String.valueOf(key.hashCode()));
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
                // Decoded bitmaps go back into memory, so the next get for that key skips the
                // disk.
                memoryCache.put(key, drawable);
            }
        }
        return drawable;
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return getBitmapDrawable(key);
    }

    public BitmapDrawable getDrawable(String key) {
        return getBitmapDrawable(key);
    }

    /**
     * Settings read once by the ImageCache constructor. Changing them later has no effect on a
     * cache that already exists.
     */
    public static class ImageCacheConfig {
        final Context context;
        final String uniqueName;
        /**
         * Share of maxMemory used for the memory cache. The default of 0.1 is a tenth.
         */
        float memoryCacheRatio = 0.1f;
        public boolean diskCacheEnabled = true;

        public ImageCacheConfig(Context context, String uniqueName) {
            this.context = context.getApplicationContext();
            this.uniqueName = uniqueName;
        }

        public void setMemoryCacheRatio(float ratio) {
            memoryCacheRatio = ratio;
        }
    }
}
