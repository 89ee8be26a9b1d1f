/*
 * One screen serves two sections, chosen by the "data" extra: "1" shows the expert question list,
 * and any other value shows the article list. The extra is read in getLayoutResource, the only
 * place mdata is assigned, and the title, right button and fragment are all chosen from it.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ArticleItemFragment;
import cn.valrara.tangbang.fragment.ExpertQuestionFragment;

import com.support.libs.activity.BaseActivity;

/**
 *
 * 问专家  涨知识
 *
 */

public class ExpertActivity extends BaseActivity {

	
	private String mdata; // 1 问专家，其他 涨知识


	@Override
	protected void clickRightButton() {
		// The right button opens ExpertGroupActivity in the question section and SearchActivity
		// with type 2 in the article section.
		if (mdata.equals("1")) {
			Intent intent = new Intent(ExpertActivity.this, ExpertGroupActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(ExpertActivity.this, SearchActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected Fragment createFragment() {

		if (mdata.equals("1")) {
			return ExpertQuestionFragment.newInstance();
		} else {
			return ArticleItemFragment.newInstance("0");
		}
	}

	@Override
	public int getLayoutResource() {
		// This is the only assignment of mdata, and every other method here assumes it has already
		// run.
		mdata = getIntent().getStringExtra("data");
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected CharSequence getRightButtonText() {

		if (mdata.equals("1")) {
			return "推荐专家 ";
		} else {
			return super.getRightButtonText();
		}
	}

	@Override
	protected int getRightButtonResId() {

		if (!mdata.equals("1")) {
			return R.drawable.search02;
		} else {
			return super.getRightButtonResId();
		}
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected void setupView() {
		setTitleText(getTitleText());
	}

	public String getTitleText() {
		return mdata.equals("1") ? "问专家" : "涨知识";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 is forwarded, and only when the hosted fragment is the question list.
		if (requestCode == 100 && mFragment != null) {
			if (mFragment instanceof ExpertQuestionFragment) {
				mFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
