package cn.valrara.tangbang.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Banner;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class MainFragment$GetBannersTask extends AsyncTask<Void, Void, List> {
    private final WeakReference mFragmentRef;
    private final ArrayList mBanners = new ArrayList();

    public MainFragment$GetBannersTask(MainFragment fragment) {
        mFragmentRef = new WeakReference(fragment);
    }

    private ArrayList getBannerList() {
        Object cursor = null;
        try {
            cursor = ((MainFragment)mFragmentRef.get()).mContext.getContentResolver().query(ProviderContract.Banner.contentUri, null, "place=?", new String[] {
                String.valueOf(((MainFragment)mFragmentRef.get()).mPlace)
            }, null);
            if (cursor != null && ((Cursor) (cursor)).getCount() > 0) {
                ArrayList list = new ArrayList();

                while (((Cursor) (cursor)).moveToNext()) {
                    Banner banner = new Banner();
                    banner.imageUrl = ((Cursor) (cursor)).getString(((Cursor) (cursor)).getColumnIndex("image"));
                    banner.type = ((Cursor) (cursor)).getInt(((Cursor) (cursor)).getColumnIndex("type"));
                    banner.data = ((Cursor) (cursor)).getString(((Cursor) (cursor)).getColumnIndex("data"));
                    list.add(banner);
                }
                return list;
            }
        } catch (Exception e) {
            return null;
        }finally {
            if (cursor != null) {
                ((Cursor) (cursor)).close();
            }
        }
        return null;

    }

    protected List doInBackground(Void params[]) {
        if (mFragmentRef == null || mFragmentRef.get() == null) {
            return null;
        }
        mBanners.clear();
        try {
            ArrayList bannerList = getBannerList();
            int size;
            if (bannerList != null) {
                size = bannerList.size();
            } else {
                size = 0;
            }
            if (size <= 0) {
                return null;
            }
            ArrayList imageList = new ArrayList();
            Banner b;
            for (Iterator iterator = bannerList.iterator(); iterator.hasNext();) {
                b = (Banner) iterator.next();

                if ((new File(AppConfig.picDir + CommonUtils.extractHeadIconName(b.imageUrl))).exists()
                        || HttpUtils.downloadFile(((MainFragment)mFragmentRef.get()).mContext, b.imageUrl, AppConfig.picDir + CommonUtils.extractHeadIconName(b.imageUrl))) {
                    imageList.add(Uri.parse("file://" + AppConfig.picDir + CommonUtils.extractHeadIconName(b.imageUrl)));
                    mBanners.add(b);
                }
            }
            return imageList;
        }catch (NullPointerException e) {
            return null;
        }
    }

    protected void onPostExecute(List list) {
        if (!isCancelled() && mFragmentRef.get() != null) {
            try {
                ((MainFragment)mFragmentRef.get()).mBannerList.clear();
                ((MainFragment)mFragmentRef.get()).mBannerList.addAll(mBanners);
                if (list != null && list.size() != 0) {
                    ((MainFragment)mFragmentRef.get()).mSwitcher.setVisibility(View.VISIBLE);
                    ((MainFragment)mFragmentRef.get()).mSwitcher.setImages(list);
                    ((MainFragment)mFragmentRef.get()).mDotLayout.removeAllViews();
                    ((MainFragment)mFragmentRef.get()).mDotLayout.setVisibility(View.VISIBLE);
                    int size = list.size();
                    if (size > 1) {
                        for (int i = 0; i < size; i++) {
                            View view = new View(((MainFragment)mFragmentRef.get()).mContext);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
                            layoutParams.rightMargin = 10;
                            view.setLayoutParams(layoutParams);
                            view.setBackgroundResource(R.drawable.dot_seletor);
                            view.setEnabled(i != 0);
                            ((MainFragment)mFragmentRef.get()).mDotLayout.addView(view);
                            view.setTag(i);
                        }

                        return;
                    }
                } else {
                    ((MainFragment)mFragmentRef.get()).mSwitcher.setVisibility(View.GONE);
                    ((MainFragment)mFragmentRef.get()).mDotLayout.setVisibility(View.GONE);
                }
                return;
            }catch (NullPointerException e) {
                return;
            }
        }
    }
}
