package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.z;
import android.text.TextUtils;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.c.k;
import cn.valrara.tangbang.d.a.i;
import cn.valrara.tangbang.f;
import cn.valrara.tangbang.fragment.RefRangeFragment;
import cn.valrara.tangbang.fragment.SelfTestFragment;
import cn.valrara.tangbang.util.r;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * 唐测试
 *
 *
 */
public class TangeTestActivity extends BaseFragmentActivity {

	private SelfTestFragment mSelfTestFragment;
	private RefRangeFragment mRefRangeFragment;

	/**
	 * Result 202 and finish happen only on a successful reply; otherwise the screen stays open.
	 */
	final void doCommandSyncEvaluateData() {
		i.a(this, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (isSuccess(response)) {
					setResult(202);
					finish();
				}
			}
		});
	}

	/**
	 * 隐藏自测页面
	 */
	final void hideSelfFragment() {
		z ft = getSupportFragmentManager().a();
		if (mSelfTestFragment != null) {
			ft.a(mSelfTestFragment);
		}
		// Cleared even when nothing was removed, so onBackPressed stops showing the
		// unfinished-test dialog.
		mSelfTestFragment = null;
		ft.a();
		r.a(this, "has_test", "1");
	}

	/**
	 * 显示检测结果
	 */
	final void showTangReference(JSONObject response) {
		z ft = getSupportFragmentManager().a();
		// Built once; a response given on later calls never reaches the existing fragment.
		if(mRefRangeFragment == null) {
			mRefRangeFragment = new RefRangeFragment();
			mRefRangeFragment.setResponse(response);
			mRefRangeFragment
					.setOnBegainManagerClickListener(new RefRangeFragment.OnBegainManagerClickListener() {
						@Override
						public void OnBegainManagerClick() {
							// With a non-empty k.e() the screen waits for the sync before closing;
							// otherwise it closes at once with 202.
							if (!TextUtils.isEmpty(k.e())) {
								doCommandSyncEvaluateData();
							} else {
								setResult(202);
								finish();
							}
						}

						@Override
						public void onBackClick() {

						}
					});
		}
		ft.a(R.id.fragment_self_container, mRefRangeFragment);
		ft.a();
	}

	@Override
	public String getTitleText() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// super is never called, so back alone never closes this screen; with neither fragment set
		// it does nothing.
		if (mSelfTestFragment != null) {
			DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
			f.a(this, "提示", getString(R.string.tip_evaluate_not_complete),
					getString(R.string.continue_eva), confirmClickListener);
		}
		if (mRefRangeFragment != null) {
			if (!TextUtils.isEmpty(k.e())) {
				doCommandSyncEvaluateData();
			} else {
				setResult(202);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ref_range);
	}

	@Override
	protected Fragment createFragment() {
		if (mSelfTestFragment == null) {
			mSelfTestFragment = new SelfTestFragment();
			mSelfTestFragment.setOnSubmitClickListener(new SelfTestFragment.SubmitClickListener() {
				@Override
				public void OnSubmitClickListener(JSONObject response) {
					// Order matters: the self-test fragment is removed and its field cleared
					// before the reference appears.
					hideSelfFragment();
					showTangReference(response);
				}
			});
		}
		return null;
	}
}
