package cn.valrara.tangbang.fragment;

import android.view.View;

import cn.valrara.tangbang.model.Banner;

class HomeFragment2$4 implements View.OnClickListener {
	final HomeFragment2 fragment;

	HomeFragment2$4(HomeFragment2 fragment) {
		this.fragment = fragment;
	}

	/**
	 * mBannerList is filled in the same order as the switcher's images, so the position picks the
	 * tapped banner. Out-of-range positions are ignored.
	 */
	public void onClick(View view) {
		try {
			int position = fragment.mSwitcher.getPosition();
			if (position >= 0 && position < fragment.mBannerList.size()) {
				Banner banner = (Banner) fragment.mBannerList.get(position);
				Banner.doAction(fragment.mContext, banner);
			}
		} catch (NullPointerException e) {
		}
	}
}
