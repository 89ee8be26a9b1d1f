package cn.valrara.tangbang.fragment;

import com.support.libs.widgets.EmptyView;

class HomeFragment2$2 implements Runnable {
	final HomeFragment2 fragment;
	final EmptyView.State state;

	HomeFragment2$2(HomeFragment2 fragment, EmptyView.State state) {
		this.fragment = fragment;
		this.state = state;
	}

	/**
	 * Passes longDelay false, so this delayed call never posts another one.
	 */
	public void run() {
		fragment.setEmptyView(state, false);
	}
}
