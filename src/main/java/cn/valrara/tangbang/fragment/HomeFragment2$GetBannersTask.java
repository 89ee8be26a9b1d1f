/*
 * Loads the cached banners for one place from the content provider, makes sure each banner image
 * is stored locally, and hands the result to the home fragment's banner header. doInBackground
 * reads rows through getBannerList and keeps only the banners whose file exists or downloads. It
 * records them in mLoadedBanners in the same order as the file URIs it returns. onPostExecute then
 * copies them into the fragment's mBannerList, gives the URIs to the switcher, and rebuilds the
 * overlay view and the page dots.
 */
package cn.valrara.tangbang.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Banner;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import cn.valrara.tangbang.widget.HomeBannerView;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class HomeFragment2$GetBannersTask extends AsyncTask<Void, Void, List<Uri>> {
	/**
	 * The place value used as the selection argument of the query in getBannerList.
	 */
	private final WeakReference mPlace;
	private final WeakReference mFragmentRef;
	/**
	 * Banners whose image is available, in the same order as the URIs doInBackground returns;
	 * filled on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground finishes.
	 */
	private final List<Banner> mLoadedBanners = new ArrayList<Banner>();

	public HomeFragment2$GetBannersTask(HomeFragment2 fragment, String place) {
		mFragmentRef = new WeakReference<HomeFragment2>(fragment);
		mPlace = new WeakReference<String>(place);
	}

	/**
	 * Returns the rows whose place column equals mPlace, or null when the cursor is null, has no
	 * rows, or any exception is thrown; the finally block closes the cursor on every path, the
	 * early returns included.
	 */
	private ArrayList getBannerList() {
		Cursor cursor = null;
		try {
			cursor = ((HomeFragment2) mFragmentRef.get()).mContext.getContentResolver().query(ProviderContract.Banner.contentUri, null, "place=?", new String[]{(String) mPlace.get()}, null);
			if (cursor == null)
				return null;
			if (cursor.getCount() <= 0)
				return null;
			ArrayList list = new ArrayList();
			while (cursor.moveToNext()) {
				Banner banner = new Banner();
				// Columns are looked up by name for each row; only image, type and data are read,
				// so a Banner built here carries nothing else.
				banner.imageUrl = cursor.getString(cursor.getColumnIndex("image"));
				banner.type = cursor.getInt(cursor.getColumnIndex("type"));
				banner.data = cursor.getString(cursor.getColumnIndex("data"));
				list.add(banner);
			}
			return list;
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Only the banners whose image file exists or downloads successfully are collected, and they
	 * are copied into mBannerList on the main thread. This keeps it index-aligned with the returned
	 * URIs, which the click handler relies on. If the fragment is released mid-run, the
	 * NullPointerException is caught and null
	 * is returned.
	 */
	protected List doInBackground(Void[] params) {
		if (mFragmentRef == null || mFragmentRef.get() == null) {
			return null;
		}
		try {
			mLoadedBanners.clear();
			ArrayList bannerList = getBannerList();
			int size = bannerList != null ? bannerList.size() : 0;
			if (size > 0) {
				List uris = new ArrayList();
				Iterator iterator = bannerList.iterator();
				while (iterator.hasNext()) {
					Banner banner = (Banner) iterator.next();
					// The local file name is derived from the image URL, so banners whose URLs
					// give the same name share one file, and a later one reuses the file already
					// on disk.
					String path = AppConfig.picDir + CommonUtils.extractHeadIconName(banner.imageUrl);
					File file = new File(path);
					// The check short-circuits, so an existing file skips the download. A failed
					// download drops the banner from both lists: three rows with the middle
					// download failing give two URIs and two banners, still index-aligned.
					if ((file.exists()) || (HttpUtils.downloadFile(((HomeFragment2) mFragmentRef.get()).mContext, banner.imageUrl, path))) {
						uris.add(Uri.parse("file://" + path));
						mLoadedBanners.add(banner);
					}
				}
				return uris;
			}

		} catch (NullPointerException npe) {

		}
		return null;
	}

	/**
	 * Runs on the main thread. Even a null or empty result clears and refills mBannerList, so
	 * banners from an earlier run are not left clickable.
	 */
	protected void onPostExecute(List list) {
		if ((isCancelled()) || (mFragmentRef.get() == null)) {
			return;
		}
		try {
			((HomeFragment2) mFragmentRef.get()).mBannerList.clear();
			((HomeFragment2) mFragmentRef.get()).mBannerList.addAll(mLoadedBanners);
			if ((list == null) || (list.size() == 0)) {
				((HomeFragment2) mFragmentRef.get()).mSwitcher.setVisibility(View.GONE);
				((HomeFragment2) mFragmentRef.get()).mDotLayout.setVisibility(View.GONE);
				return;
			}
			((HomeFragment2) mFragmentRef.get()).mSwitcher.setImages(list);
			((HomeFragment2) mFragmentRef.get()).mSwitcher.setVisibility(View.VISIBLE);
			((HomeFragment2) mFragmentRef.get()).mDotLayout.setVisibility(View.VISIBLE);
			// The padding values are in dp and are scaled here: at density 2.0 they become 30, 24,
			// 30 and 34 px for left, top, right and bottom.
			float density = ((HomeFragment2) mFragmentRef.get()).getActivity().getResources().getDisplayMetrics().density;
			((HomeFragment2) mFragmentRef.get()).mBannerContainer.setPadding((int) (density * 15.0F), (int) (density * 12.0F), (int) (density * 15.0F), (int) (density * 17.0F));
			RelativeLayout switcherLayout = (RelativeLayout) ((HomeFragment2) mFragmentRef.get()).mBannerContainer.findViewById(R.id.layout_image_switcher);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(((HomeFragment2) mFragmentRef.get()).mSwitcher.getCurrentWidth(), ((HomeFragment2) mFragmentRef.get()).mSwitcher.getCurrentHeight());
			// Walks backwards so that removing a child does not shift indices still to be visited;
			// any overlay from an earlier run is dropped before one new overlay is added at the
			// switcher's current size.
			for (int i = switcherLayout.getChildCount() - 1; i >= 0; i--) {
				if (switcherLayout.getChildAt(i) instanceof HomeBannerView)
					switcherLayout.removeViewAt(i);
			}
			switcherLayout.addView(new HomeBannerView(((HomeFragment2) mFragmentRef.get()).getActivity()), layoutParams);
			((HomeFragment2) mFragmentRef.get()).mDotLayout.removeAllViews();
			int size = list.size();
			// A single banner gets no dots. Each dot is 10 by 10 px with gravity 17 (center). Dot
			// 0 starts disabled to mark the first page, and BannerPageChangeListener later
			// disables whichever index is selected.
			if (size > 1)
				for (int i = 0; i < size; i++) {
					View dot = new View(((HomeFragment2) mFragmentRef.get()).mContext);
					LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(10, 10);
					dotParams.gravity = 17;
					dotParams.rightMargin = 10;
					dot.setLayoutParams(dotParams);
					dot.setBackgroundResource(R.drawable.home_banner_dot_bg);
					dot.setEnabled(i != 0);
					((HomeFragment2) mFragmentRef.get()).mDotLayout.addView(dot);
					dot.setTag(Integer.valueOf(i));
				}
		} catch (NullPointerException npe) {

		}

	}
}
