package com.support.libs.utils.graphics;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * Loads list pictures: from the memory cache if it holds the URL, else from the local copy when one
 * was saved, else from the network (Glide), scaled to the requested size.
 */
public class ImageFetcher {
    private final Context mContext;
    private ImageCache mImageCache;
    private boolean mExitTasksEarly;
    private int mLoadingResId;

    public ImageFetcher(Context context) {
        mContext = context;
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    /** While true, no new picture is loaded. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /** At the picture's own size. */
    public void loadImage(String url, ImageView imageView, String localPath) {
        loadImage(url, imageView, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL, localPath, 0);
    }

    /** Shown while a picture loads, and where it fails. */
    public void setLoadingImage(int resId) {
        mLoadingResId = resId;
    }

    public void loadImage(String url, ImageView imageView, int width, int height, String localPath, int type) {
        loadImage(url, imageView, width, height, localPath, mLoadingResId, type);
    }

    public void loadImage(String url, ImageView imageView, int width, int height, String localPath, int defaultResId, int type) {
        BitmapDrawable cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
        if (cached != null) {
            if (imageView.getTag() instanceof Request) {
                Glide.clear(imageView);
            }
            imageView.setImageDrawable(cached);
        } else if (!mExitTasksEarly) {
            File local = localPath == null ? null : new File(localPath);
            Glide.with(mContext).load(local != null && local.exists() ? (Object) local : url).override(width, height).placeholder(defaultResId).error(defaultResId).into(imageView);
        }
    }
}
