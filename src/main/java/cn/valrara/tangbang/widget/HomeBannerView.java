/*
 * Draws rounded corners for a banner by painting white fills into the four corner areas outside
 * quarter-circle arcs, then strokes a rounded-rectangle border with the same radius. The corner
 * and border rectangles are built in onSizeChanged from the view's size, and onDraw traces the
 * corner shapes from them.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.valrara.tangbang.R;

public class HomeBannerView extends View {
    private Paint mPaint;
    private Path mPath;
    private RectF mRectF1, mRectF2, mRectF3, mRectF4, mRectF5;
    private int mFilletRadius;
    private int mStrokeWidth;
    public HomeBannerView(Context context) {
        super(context);
        init(context);
    }

    public HomeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        float density = context.getResources().getDisplayMetrics().density;
        mPath = new Path();
        // A 10 dp corner radius and a 1.5 dp border width, truncated to whole pixels; at density 2
        // these are 20 and 3.
        mFilletRadius = (int)(10f * density);
        mStrokeWidth = (int)(1.5 * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRectF1 = new RectF(0, 0, mFilletRadius * 2, mFilletRadius * 2);
        mRectF2 = new RectF(w - mFilletRadius * 2, 0, w, mFilletRadius * 2);
        mRectF3 = new RectF(w - mFilletRadius * 2, h - mFilletRadius * 2, w, h);// 底部
        mRectF4 = new RectF(0, h - mFilletRadius * 2, mFilletRadius * 2, h);// 底部
        // Inset by half the stroke width (integer division, 3 / 2 = 1) so the border's stroke
        // stays inside the view's bounds.
        mRectF5 = new RectF(mStrokeWidth / 2, mStrokeWidth / 2, w - mStrokeWidth / 2, h - mStrokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.reset();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);//实心
        mPaint.setAntiAlias(true);

        mPath.reset();
        mPath.moveTo(mFilletRadius, 0);
        // The arc runs from the top of the corner oval at (r, 0) counter-clockwise to its left
        // side at (0, r); the lines through (0, 0) then close the white area between the arc and
        // the corner.
        mPath.arcTo(mRectF1, 270, -90, true);//左上角 270：开始的角度 -90：划过角度 true：移到圆弧起点开始新轮廓
        mPath.lineTo(0, 0);
        mPath.lineTo(mFilletRadius, 0);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        // The path is not reset between corners, so each later drawPath also fills the corner
        // contours added before it.
        mPath.moveTo(getWidth() - mFilletRadius, 0);
        mPath.arcTo(mRectF2, 270, 90, true);//右上角
        mPath.lineTo(getWidth(), 0);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        mPath.moveTo(getWidth(), getHeight() - mFilletRadius);
        mPath.arcTo(mRectF3, 0, 90, true);//右下角
        mPath.lineTo(getWidth(), getHeight());
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        mPath.moveTo(0, getHeight() - mFilletRadius);
        mPath.arcTo(mRectF4, 90, 90, true);//左下角
        mPath.lineTo(0, getHeight());
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        /**画线*/
        mPaint.reset();//重置
        mPaint.setStyle(Paint.Style.STROKE);//线
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(getResources().getColor(R.color.transparent));
        mPaint.setAntiAlias(true);
        // The border's corner radius is reduced by the stroke width, giving 17 at density 2 where
        // the corner arcs use 20.
        canvas.drawRoundRect(mRectF5, mFilletRadius - mStrokeWidth, mFilletRadius - mStrokeWidth, mPaint);
    }
}
