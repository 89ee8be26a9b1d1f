/*
 * Runs a two-stage self-test. The screen starts with the SelfTestFragment from createFragment, and
 * its submit callback removes that fragment, records "has_test" in preferences and adds a
 * RefRangeFragment built from the submit reply. Leaving the result stage, by its button or by
 * Back, finishes with result code 202, syncing evaluation data first when a user token exists. On
 * that sync path the screen closes only if the server reports success, and the two fields record
 * which stage is showing.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.fragment.RefRangeFragment;
import cn.valrara.tangbang.fragment.SelfTestFragment;
import cn.valrara.tangbang.update.UserManager;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * 唐测试
 *
 *
 */
public class TangeTestActivity extends BaseFragmentActivity {

	/**
	 * Non-null while the self-test stage is showing; cleared once it is removed.
	 */
	private SelfTestFragment mSelfTestFragment;
	private RefRangeFragment mRefRangeFragment;

	/**
	 * Finishes with 202 only on a successful reply; otherwise the screen stays open.
	 */
	final void doCommandSyncEvaluateData() {
		TangApi.syncEvaluateData(this, new Response.Listener<JSONObject>() {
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
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mSelfTestFragment != null) {
			ft.remove(mSelfTestFragment);
		}
		// Cleared so onBackPressed stops showing the unfinished-test dialog.
		mSelfTestFragment = null;
		ft.commit();
		// The "has_test" flag is written as soon as the self-test has been submitted and removed.
		PrefHelper.putString(this, "has_test", "1");
	}

	/**
	 * 显示检测结果
	 */
	final void showTangReference(JSONObject response) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The reply is attached only when the fragment is first created; a later call re-adds the
		// same instance.
		if(mRefRangeFragment == null) {
			mRefRangeFragment = new RefRangeFragment();
			mRefRangeFragment.setResponse(response);
			mRefRangeFragment
					.setOnBegainManagerClickListener(new RefRangeFragment.OnBegainManagerClickListener() {
						@Override
						public void OnBegainManagerClick() {
							// With a session key the screen waits for the sync before closing;
							// otherwise it closes at once with 202.
							if (!TextUtils.isEmpty(UserManager.getUserToken())) {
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
		ft.add(R.id.fragment_self_container, mRefRangeFragment);
		ft.commit();
	}

	@Override
	public String getTitleText() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// During the self-test, Back only shows a dialog whose button dismisses it; the base Back
		// handling is never called, so Back alone does not leave the screen.
		if (mSelfTestFragment != null) {
			DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
			DialogHelper.createAlertDialog(this, "提示", getString(R.string.tip_evaluate_not_complete),
					getString(R.string.continue_eva), confirmClickListener);
		}
		// Same exit rule as the result fragment's button: sync first with a token, close at once
		// with 202 without one.
		if (mRefRangeFragment != null) {
			if (!TextUtils.isEmpty(UserManager.getUserToken())) {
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

	/**
	 * Builds the self-test fragment once and links its submit event to switching to the result
	 * stage.
	 */
	@Override
	protected Fragment createFragment() {
		if (mSelfTestFragment == null) {
			mSelfTestFragment = new SelfTestFragment();
			mSelfTestFragment.setOnSubmitClickListener(new SelfTestFragment.SubmitClickListener() {
				@Override
				public void OnSubmitClickListener(JSONObject response) {
					hideSelfFragment();
					showTangReference(response);
				}
			});
		}
		return mSelfTestFragment;
	}
}
