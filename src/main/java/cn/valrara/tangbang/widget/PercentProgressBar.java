/*
 * A progress bar built from an inflated layout. A fill image's width is set to a percentage of the
 * background drawable's intrinsic width, and a label shows the percentage. Two circle views stay
 * pinned to the fill's right edge. setProgress drives all of these, and isProgressFinish compares
 * the fill's laid-out width with the full background width.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;

public class PercentProgressBar extends RelativeLayout {
	
	private int mProgressBkWidth;
	private ImageView mProgress;
	private TextView mProgressText;
	private int mProgressWidth;
	private View mCircleTop;
	private View mCircleBottom;
	private Resources mResources;
	public int mPercent;
	
	public PercentProgressBar(Context context) {
		super(context);
		init(context);
	}

	public PercentProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PercentProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.percent_progressbar, this);
		// The background drawable's intrinsic width is the pixel width taken as 100%.
		mProgressBkWidth = context.getResources().getDrawable(R.drawable.progress_bk).getIntrinsicWidth();
		mProgress = (ImageView) findViewById(R.id.progress);
		mProgressText = (TextView) findViewById(R.id.progress_percent);
		mCircleTop = findViewById(R.id.circle_top);
		mCircleBottom = findViewById(R.id.circle_bottom);
		mResources = context.getResources();
	}
	
	public boolean isProgressFinish(){
		boolean isFinish = false;
		// getWidth reflects the last layout pass, so this turns true only after setProgress(100)
		// has been laid out.
		if(mProgress.getWidth() == mProgressBkWidth){
			isFinish = true;
		}
		return isFinish;
	}
	
	public void setProgress(int progress){
		mPercent = progress;
		// Integer maths truncates: with a 300px background, 33 gives 99px and 100 gives 300px.
		// Values outside 0-100 are used as given.
		mProgressWidth = mProgressBkWidth*progress/100;
		LayoutParams layoutParams = (LayoutParams) mProgress.getLayoutParams();
		layoutParams.width = mProgressWidth;
		mProgress.setLayoutParams(layoutParams);
		String percent = String.valueOf(progress);
		percent = percent + "%";
		mProgressText.setText(percent);
		layoutParams = (LayoutParams) mCircleTop.getLayoutParams();
		// Aligning the circles' right edges with the fill makes them move along as its width
		// changes.
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.progress);
		layoutParams.leftMargin = 2;
		mCircleTop.setLayoutParams(layoutParams);
		layoutParams = (LayoutParams) mCircleBottom.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.progress);
		layoutParams.leftMargin = 2;
		mCircleBottom.setLayoutParams(layoutParams);
	}

}
