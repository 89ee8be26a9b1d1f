package cn.valrara.tangbang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;

/**
 * One step of the home screen's guide over the screen: its hint at the given point. A tap closes
 * it and marks the step as seen, so it shows only once.
 */
public class GuideViewActivity extends Activity implements View.OnClickListener {

	public static void start(Context context, int index, int x, int y) {
		context.startActivity(new Intent(context, GuideViewActivity.class).putExtra("index", index)
				.putExtra("x", x).putExtra("y", y));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_view);
		int index = getIntent().getIntExtra("index", 0);
		TextView hint = (TextView) findViewById(R.id.guide_hint);
		hint.setText(getResources().getStringArray(R.array.home_guide_hints)[index]);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hint.getLayoutParams();
		params.leftMargin = getIntent().getIntExtra("x", 0);
		params.topMargin = getIntent().getIntExtra("y", 0);
		findViewById(R.id.guide_root).setOnClickListener(this);
		PrefHelper.setGuideShown(this, index);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
