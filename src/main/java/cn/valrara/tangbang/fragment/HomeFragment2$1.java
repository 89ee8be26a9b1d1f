package cn.valrara.tangbang.fragment;

import android.view.View;

import com.support.libs.utils.NetworkUtils;
import com.support.libs.widgets.EmptyView;

class HomeFragment2$1 implements View.OnClickListener {
	final HomeFragment2 fragment;

	HomeFragment2$1(HomeFragment2 fragment) {
		this.fragment = fragment;
	}

	public void onClick(View view) {
		// Ignores taps while already loading or when h.a(...) is false. Otherwise it shows loading
		// and reloads the plates.
		if (((fragment.mEmptyView != null) && (fragment.mEmptyView.getState() == EmptyView.State.LOADING)) || (!NetworkUtils.isNetworkAvailable(fragment.getActivity())))
			return;
		fragment.setEmptyView(EmptyView.State.LOADING, true);
		fragment.requestData();
	}
}
