/*
 * Draws a rounded frame over whatever lies beneath it: four white corner patches cover everything
 * outside a quarter circle of radius mFilletRadius, then a thin rounded rectangle is stroked in
 * the stroke colour. init fixes the sizes from screen density, and onSizeChanged builds the corner
 * and border rectangles from the view size. onDraw uses those rectangles, so it depends on a size
 * change having happened before the first draw.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.valrara.tangbang.R;

class HomeFragment2$HomeBannerView extends View {
	private RectF mRectF5;
	private RectF mRectF4;
	private RectF mRectF3;
	private RectF mRectF2;
	private RectF mRectF1;
	private Path mPath;
	private int mFilletRadius;
	private Paint mPaint;
	private int mStrokeWidth;

	public HomeFragment2$HomeBannerView(Context context) {
		super(context);
		init(context);
	}

	public HomeFragment2$HomeBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeFragment2$HomeBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mPaint = new Paint();
		float density = context.getResources().getDisplayMetrics().density;
		mPath = new Path();
		// Radius 10 dp and stroke 1.5 dp, truncated to whole pixels: at density 2.0 that is 20 and
		// 3, and at 1.5 it is 15 and 2.
		mFilletRadius = (int) (10 * density);
		mStrokeWidth = (int) (1.5 * density);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.reset();
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPath.reset();

		// Top-left patch: starting at (r, 0), the arc sweeps -90 degrees from the top of the
		// circle to its left side at (0, r). Lines then run to the corner and back, enclosing the
		// area between the corner and the curve.
		mPath.moveTo(mFilletRadius, 0);
		mPath.arcTo(mRectF1, 270, -90, true);
		mPath.lineTo(0f, 0f);
		mPath.lineTo(mFilletRadius, 0);
		mPath.close();
		canvas.drawPath(mPath, mPaint);

		mPath.moveTo(getWidth() - mFilletRadius, 0);
		mPath.arcTo(mRectF2, 270, 90, true);
		mPath.lineTo(getWidth(), 0f);
		mPath.close();
		canvas.drawPath(mPath, mPaint);

		mPath.moveTo(getWidth(), getHeight() - mFilletRadius);
		mPath.arcTo(mRectF3, 0, 90, true);
		mPath.lineTo(getWidth(), getHeight());
		mPath.close();
		canvas.drawPath(mPath, mPaint);

		mPath.moveTo(0, getHeight() - mFilletRadius);
		mPath.arcTo(mRectF4, 90, 90, true);
		mPath.lineTo(0, getHeight());
		mPath.close();
		canvas.drawPath(mPath, mPaint);

		mPaint.reset();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setColor(getResources().getColor(R.color.stroke));
		mPaint.setAntiAlias(true);
		// The border radius is the fillet radius minus the stroke width, so the line stays inside
		// the white corners: with r 20 and stroke 3 it is 17.
		canvas.drawRoundRect(mRectF5, mFilletRadius - mStrokeWidth, mFilletRadius - mStrokeWidth, mPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRectF1 = new RectF(0, 0, 2 * mFilletRadius, 2 * mFilletRadius);
		mRectF2 = new RectF(w - 2 * mFilletRadius, 0, w, 2 * mFilletRadius);
		mRectF3 = new RectF(w - 2 * mFilletRadius, h - 2 * mFilletRadius, w, h);
		mRectF4 = new RectF(0, h - 2 * mFilletRadius, 2 * mFilletRadius, h);
		// Inset by half the stroke so the line is not clipped at the view edge; integer division
		// makes a 3 px stroke inset by 1 px.
		mRectF5 = new RectF(mStrokeWidth / 2, mStrokeWidth / 2, w - mStrokeWidth / 2, h - mStrokeWidth / 2);
	}

}
