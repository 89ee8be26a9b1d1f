/*
 * Loads the cached banners for one place from the banner content provider on a background thread,
 * ensures each image file exists on local storage by downloading any that are missing, and then on
 * the main thread hands banners and images to the fragment. The fragment is held weakly, and
 * nothing is shown if it is gone by then. A banner whose image cannot be had is dropped from both
 * lists, so the fragment's mBannerList and the switcher images keep the same indexes. With no
 * images at all, the switcher and dot row are hidden.
 */
package cn.valrara.tangbang.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Banner;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class GetBannersTask
        extends
            AsyncTask<Void, Void, List> {
    /**
     * Weak, so a running task does not keep a closed fragment alive; doInBackground returns null
     * if it has been cleared.
     */
    private final WeakReference mFragmentRef;
    private final WeakReference mPlace;
    /**
     * Filled in the background and copied into the fragment's mBannerList on the main thread;
     * cleared at the start of each run.
     */
    private final ArrayList mBanners = new ArrayList();
    public GetBannersTask(BaseItemFragment fragment, String place) {
        mFragmentRef = new WeakReference(
                fragment);
        mPlace = new WeakReference(place);
    }
    /**
     * Reads image, type and data for each row with the given place; no rows or any exception gives
     * null, and the cursor is closed in every case.
     */
    private ArrayList getBannerList() {
        Cursor c = null;
        try {
        	c = ((BaseItemFragment) mFragmentRef
    				.get()).mContext
    				.getContentResolver().query(
    						ProviderContract.Banner.contentUri,
    						null,
    						"place=?",
    						new String[] { (String) mPlace
    								.get() }, null);
            if (c == null || c.getCount() <= 0) {
                return null;
            }
            ArrayList list = new ArrayList();
            while (c.moveToNext()) {
                Banner banner = new Banner();
                banner.imageUrl = c.getString(c
                        .getColumnIndex("image"));
                banner.type = c.getInt(c
                        .getColumnIndex("type"));
                banner.data = c.getString(c
                        .getColumnIndex("data"));
                list.add(banner);
            }
            return list;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    @Override
    protected List doInBackground(Void... params) {
        if (mFragmentRef == null
                || ((BaseItemFragment) mFragmentRef
                        .get()) == null) {
            return null;
        }
        List bitmaps = null;
        try {
            mBanners.clear();
            ArrayList list = getBannerList();
            // A null list counts as zero banners, so the result stays null.
            int count = list != null ? list.size() : 0;
            if (count > 0) {
                bitmaps = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    Banner banner = (Banner) list
                            .get(i);
                    String path = AppConfig
                            .picDir
                            + CommonUtils.extractHeadIconName(banner.imageUrl);
                    File file = new File(path);
                    // An image file that already exists is reused; otherwise it is downloaded, and
                    // the banner is kept only if that succeeds.
                    if (file.exists()
                            || HttpUtils
                                    .downloadFile(((BaseItemFragment) mFragmentRef
                                            .get()).mContext,
                                            banner.imageUrl,
                                            path)) {
                        // A banner is kept with each image, so mBannerList and the images keep
                        // the same indexes for banner clicks.
                        bitmaps.add(Uri
                                .parse("file://"
                                        + path));
                        mBanners.add(banner);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null fragment or context met during the loop drops every result, and onPostExecute
            // then hides the banner.
            bitmaps = null;
        }
        return bitmaps;
    }
    @Override
    protected void onPostExecute(List bitmaps) {
        if (!isCancelled()
                && (mFragmentRef.get()) != null) {
            try {
                ((BaseItemFragment) mFragmentRef
                        .get()).mBannerList.clear();
                ((BaseItemFragment) mFragmentRef
                        .get()).mBannerList.addAll(mBanners);
                // Null and empty results both hide the switcher and dot row.
                if (bitmaps == null
                        || bitmaps.size() == 0) {
                    ((BaseItemFragment) mFragmentRef
                            .get()).mSwitcher
                            .setVisibility(View.GONE);
                    ((BaseItemFragment) mFragmentRef
                            .get()).mDotLayout
                            .setVisibility(View.GONE);
                } else {
                    ((BaseItemFragment) mFragmentRef
                            .get()).mSwitcher
                            .setImages(bitmaps);
                    ((BaseItemFragment) mFragmentRef
                            .get()).mSwitcher
                            .setVisibility(View.VISIBLE);
                    ((BaseItemFragment) mFragmentRef
                            .get()).mDotLayout
                            .setVisibility(View.VISIBLE);
                    ((BaseItemFragment) mFragmentRef
                            .get()).mDotLayout
                            .removeAllViews();
                    // Dots are built only for two or more images; a single image leaves the dot
                    // row empty but visible.
                    int count = bitmaps.size();
                    if (count > 1) {
                        for (int i = 0; i < count; i++) {
                            View dot = new View(
                                    ((BaseItemFragment) mFragmentRef
                                            .get()).mContext);
                            // Each dot is 10 by 10 pixels with a 10-pixel right margin.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    10, 10);
                            params.gravity = Gravity.CENTER;
                            params.rightMargin = 10;
                            dot.setLayoutParams(params);
                            dot.setBackgroundResource(R.drawable.dot_select_bg_drawable);
                            // Dot 0 starts disabled, which the change listener in BaseItemFragment
                            // also uses to mark the current page.
                            dot.setEnabled(i != 0);
                            ((BaseItemFragment) mFragmentRef
                                    .get()).mDotLayout
                                    .addView(dot);
                            dot.setTag(Integer
                                    .valueOf(i));
                        }
                    }
                }
            } catch (NullPointerException e) {
            }
        }
    }
}
