package cn.valrara.tangbang.fragment;

import com.support.libs.widgets.MyImageSwitcher;

class HomeFragment2$5 implements MyImageSwitcher.OnChangeListener {
	final HomeFragment2 fragment;

	HomeFragment2$5(HomeFragment2 fragment) {
		this.fragment = fragment;
	}

	/**
	 * Disables the dot at the selected page and enables all others. This matches GetBannersTask,
	 * which starts with dot 0 disabled.
	 */
	public void OnPageSelected(int position) {
		try {
			int count = fragment.mDotLayout.getChildCount();
			for (int i = 0; i < count; i++)
				fragment.mDotLayout.getChildAt(i).setEnabled(i != position);
		} catch (Exception e) {
		}
	}
}
