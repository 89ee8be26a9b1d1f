/*
 * Lets the user pick an integer by dragging or flinging a horizontal ruler. Touch moves and
 * Scroller steps build up a pixel offset in mMove, which is turned into whole value steps of
 * mLineDivider times density and clamped to 0..mMaxValue. When the drag or fling ends, any
 * leftover offset is rounded into the value. onDraw draws the ticks around the centre, shifted by
 * mMove, labels every mModType-th tick and then draws the centre marker. initValues sets the mode.
 * In two mode the stored values are doubled and the labels are halved.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import cn.valrara.tangbang.R;

/**
 * 可左右滑动选择数值的刻度尺控件
 */
public class TuneWheel extends View {


    /**
     * 调谐轮内文字大小
     */
    private static final int TEXT_SIZE = 18;
    /**
     * 10模式下，两条刻度线的间距
     */
    private static final int ITEM_TEN_DIVIDER = 10;
    /**
     * 长刻度线的高度
     */
    private static final int ITEM_MAX_HEIGHT = 25;
    /**
     * This is the short tick height in dp, used for values that are not a multiple of mModType.
     */
    private static final int ITEM_MIN_HEIGHT = 15;
    /**
     * 2模式下，两条刻度线的间距，
     */
    private static final int ITEM_TWO_DIVIDER = 40;
    /**
     * 1模式下，两条刻度线的间距，
     */
    private static final int ITEM_ONE_DIVIDER = 40;
    /**
     * Each mode constant is also the label step: only values divisible by it get long, labelled
     * ticks.
     */
    public static final int MOD_TYPE_TEN = 10;
    public static final int MOD_TYPE_TWO = 2;
    public static final int MOD_TYPE_ONE = 1;
    /**
     * In two mode this holds twice the value shown on the label.
     */
    private int mValue = 50;
    private int mMaxValue = 100;
    private int mModType = MOD_TYPE_ONE;//类型
    private int mHeight;
    private int mWidth;
    /**
     * This is the pixel offset not yet turned into whole steps. It is positive when the finger
     * moves left, because it adds mLastX minus the new x.
     */
    private int mMove;//移动的距离，只是滑动的
    /**
     * This is in dp; multiplied by mDensity it gives the pixels for one value step.
     */
    private int mLineDivider = ITEM_ONE_DIVIDER;
    /**
     * 用于控制调谐轮移动动画
     */
    private Scroller mScroller = new Scroller(getContext());
    /**
     * 像素的密度
     */
    private float mDensity = getContext().getResources().getDisplayMetrics().density;
    private VelocityTracker mVelocityTracker;
    /**
     * This is in pixels per second, matching the velocity computed over 1000 ms.
     */
    private int mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    private OnValueChangeListener mListener;
    /**
     * During a fling this instead holds the Scroller's last x, which starts at 0.
     */
    private int mLastX;//每次手指最后按下的位置
    /**
     * numberModel用于10模式下判断显示方式，
     */
    public int numberModel = 0;//0，直接显示数值，其他值显示数值除以10

    /**
     * 根据移动距离更新数值
     */
    private void changeMoveAndValue() {
        // Example with density 2 and divider 40, so 80px per step: mMove 170 gives 2 steps and
        // leaves 10. mMove -90 truncates to -1 and leaves -10. Reaching 0 or going past the
        // maximum pins the value, drops the leftover and stops any fling.
        int tValue = (int) (mMove / (mLineDivider * mDensity));
        if (Math.abs(tValue) > 0) {
            mValue += tValue;
            mMove -= tValue * mLineDivider * mDensity;
            if (mValue <= 0 || mValue > mMaxValue) {
                mValue = mValue <= 0 ? 0 : mMaxValue;
                mMove = 0;
                mScroller.forceFinished(true);
            }
            notifyValueChange();
        }
        postInvalidate();
    }

    /**
     * Used in two mode, where the label is value/2. Values under 20 give a one-digit label, so it
     * shifts left by half the width of "0". Larger values shift by a full digit width, so 18 is
     * labelled "9" and 20 is labelled "10".
     */
    private float countLeftStart(int currentValue, float currentStart, float txtHeight) {
        float left = 0;
        if (currentValue < 20) {
            left = currentStart - txtHeight * 1.0f / 2;
        } else {
            left = currentStart - txtHeight * 2.0f / 2;
        }
        return left;
    }

    /**
     * 计算当滑动停止
     */
    private void countMoveEnd() {
        // The leftover is rounded, not truncated: 50px at 80px per step adds 1. The offset and
        // mLastX are then cleared because the offset has been used up.
        mValue = mValue + Math.round(mMove / (mLineDivider * mDensity));
        mValue = mValue <= 0 ? 0 : mValue;
        mValue = mValue > mMaxValue ? mMaxValue : mValue;

        mLastX = 0;
        mMove = 0;
        notifyValueChange();
        postInvalidate();
    }

    /**
     * 根据手指的速度开始惯性滑动
     */
    private void countVelocityTracker(MotionEvent event) {
        mVelocityTracker.computeCurrentVelocity(1000);//计算当前速度
        float xVelocity = mVelocityTracker.getXVelocity();//获得手指的横向速度
        if (Math.abs(xVelocity) > mMinVelocity) {
            // The fling starts at x 0 with no x limit. Its sign matches dragging, because
            // computeScroll applies it the same way as a touch move.
            mScroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
    }

    /**
     * 背景
     */
    private GradientDrawable createBackground() {
        // 1dp is used both for the stroke width and for the left, top and right padding that keeps
        // ticks inside the border. The corner radius is 4dp, and the variable named strokeWidth
        // holds the stroke colour.
        float radius = 1.0f * mDensity;
        float src = 4.0f * mDensity;
        int strokeWidth = Color.parseColor("#bdbdbd");
        setPadding((int) radius, (int) radius, (int) radius, 0);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.WHITE, Color.WHITE});
        gradientDrawable.setCornerRadius(src);
        gradientDrawable.setStroke((int) radius, strokeWidth);
        return gradientDrawable;
    }

    /**
     * 画中间的线和线下的底座
     *
     * @param canvas
     */
    private void drawMiddleLine(Canvas canvas) {
        canvas.save();
        Paint paint2 = new Paint();
        paint2.setStrokeWidth(8);
        paint2.setColor(getResources().getColor(R.color.theme_color));
        // An 8px line runs down the full height at the centre, with 24px-wide caps 10px long at
        // the top and bottom.
        canvas.drawLine(mWidth / 2, 0, mWidth / 2, mHeight, paint2);
        Paint paint3 = new Paint();
        paint3.setColor(getResources().getColor(R.color.theme_color));
        paint3.setStrokeWidth(24);
        canvas.drawLine(mWidth / 2, 0, mWidth / 2, 10, paint3);
        canvas.drawLine(mWidth / 2, mHeight - 10, mWidth / 2, mHeight, paint3);

        Paint paint4 = new Paint();
        paint4.setStrokeWidth(6);

        canvas.restore();
    }

    /**
     * 画所有的线
     *
     * @param canvas
     */
    private void drawScaleLine(Canvas canvas) {
        canvas.save();
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(getResources().getColor(R.color.light_gray));

        TextPaint paint1 = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint1.setTextSize(TEXT_SIZE * mDensity);
        int count = mWidth;
        int index = 0;
        float drawTxtWidth = Layout.getDesiredWidth("0", paint1);
        // Each pass draws the tick index steps to the right and left of centre, less mMove. The
        // loop bound far exceeds half the width. With width 1080, density 3 and divider 40, the
        // loop step is 240, giving 19 passes that reach 2160px each side.
        for (int i = 0; i <= count * 4; i = (int) (i + mLineDivider * 2 * mDensity)) {
            int txtLength = String.valueOf(mValue + index).length();
            float rightLmit = mWidth / 2 - mMove + mLineDivider * index * mDensity;
            // A tick is drawn only while it stays inside the right padding; ticks further out are
            // skipped.
            if (rightLmit + getPaddingRight() < mWidth) {//判断平移到右面的那些线的距离，就是判断那些线，应该显示，那些应该消失了
                if ((mValue + index) % mModType == 0) {
                    canvas.drawLine(rightLmit, getPaddingTop(), rightLmit, ITEM_MAX_HEIGHT * mDensity, paint);
                    // Ticks past the maximum are still drawn but are not labelled.
                    if (mValue + index <= mMaxValue) {
                        switch (mModType) {
                            case MOD_TYPE_ONE:
                                // The label is centred by treating each digit as the width of "0".
                                // The baseline sits one digit width above the bottom.
                                canvas.drawText(String.valueOf(mValue + index), rightLmit - txtLength * drawTxtWidth / 2, getHeight() - drawTxtWidth, paint1);
                                break;
                            case MOD_TYPE_TWO:
                                canvas.drawText(String.valueOf((mValue + index) / 2), countLeftStart(mValue + index, rightLmit, drawTxtWidth), getHeight() - drawTxtWidth, paint1);
                                break;
                            case MOD_TYPE_TEN:
                                if (numberModel == 0)
                                    canvas.drawText(String.valueOf(mValue + index), rightLmit - txtLength * drawTxtWidth / 2, getHeight() - drawTxtWidth, paint1);
                                else
                                    canvas.drawText(String.valueOf((mValue + index) / 10), rightLmit - String.valueOf((mValue + index) / 10).length() * drawTxtWidth / 2, getHeight() - drawTxtWidth, paint1);

                                break;
                        }
                    }
                } else {
                    canvas.drawLine(rightLmit, getPaddingTop(), rightLmit, ITEM_MIN_HEIGHT * mDensity, paint);
                }
            }
            float leftLimit = mWidth / 2 - mMove - mLineDivider * index * mDensity;
            if (leftLimit > getPaddingLeft()) {
                if ((mValue - index) % mModType == 0) {
                    canvas.drawLine(leftLimit, getPaddingTop(), leftLimit, ITEM_MAX_HEIGHT * mDensity, paint);
                    // Ticks below 0 are still drawn, but only values of 0 or more are labelled.
                    if (mValue - index >= 0) {
                        switch (mModType) {
                            case MOD_TYPE_ONE:
                                canvas.drawText(String.valueOf(mValue - index), leftLimit - String.valueOf(mValue - index).length() * drawTxtWidth / 2, getHeight() - drawTxtWidth, paint1);
                                break;
                            case MOD_TYPE_TWO:
                                canvas.drawText(String.valueOf((mValue - index) / 2), countLeftStart(mValue - index, leftLimit, drawTxtWidth), getHeight() - drawTxtWidth, paint1);
                                break;
                            case MOD_TYPE_TEN:
                                if (numberModel == 0)
                                    canvas.drawText(String.valueOf(mValue - index), leftLimit - String.valueOf(mValue - index).length() * drawTxtWidth / 2, getHeight() - drawTxtWidth, paint1);
                                else
                                    canvas.drawText(String.valueOf((mValue - index) / 10), leftLimit - String.valueOf((mValue - index) / 10).length() * drawTxtWidth / 2, getHeight() - drawTxtWidth, paint1);
                                break;
                        }
                    }
                } else {
                    canvas.drawLine(leftLimit, getPaddingTop(), leftLimit, ITEM_MIN_HEIGHT * mDensity, paint);
                }
            }
            index++;
        }
        canvas.restore();
    }

    /**
     * 画底座球
     *
     * @param canvas
     */
    private void drawWheel(Canvas canvas) {
        Drawable drawable = getResources().getDrawable(R.drawable.bg_wheel);
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }


    private void notifyValueChange() {
        if (mListener != null) {
            // One and two modes pass mValue as stored. Ten mode with numberModel not 0 passes a
            // float, so 25 becomes 2.5.
            switch (mModType) {
                case MOD_TYPE_ONE:
                case MOD_TYPE_TWO:
                    mListener.onValueChange(mValue);
                    break;
                case MOD_TYPE_TEN:
                    if (numberModel == 0)
                        mListener.onValueChange(mValue);
                    else
                        mListener.onValueChange(mValue / 10.0f);
                    break;
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            // When the current x equals the final x, the fling is on its last frame, so the
            // leftover is rounded.
            if (mScroller.getCurrX() == mScroller.getFinalX()) {//相等，代表滑动停止
                countMoveEnd();
            } else {
                int xPosition = mScroller.getCurrX();
                mMove += (mLastX - xPosition);
                changeMoveAndValue();
                mLastX = xPosition;
            }
        }
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * An unknown modType leaves the mode and values as they were, but the offset is still reset
     * and the listener is still notified. In two mode, pValues 5 with pMax 30 stores 10 and 60,
     * and the centre label shows 5.
     */
    public void initValues(int pValues, int pMax, int modType, int numberModel) {
        switch (modType) {
            case MOD_TYPE_ONE:
                mModType = MOD_TYPE_ONE;
                mLineDivider = ITEM_ONE_DIVIDER;
                mValue = pValues;
                mMaxValue = pMax;

                break;
            case MOD_TYPE_TWO:
                mModType = MOD_TYPE_TWO;
                mLineDivider = ITEM_TWO_DIVIDER;
                mValue = pValues * 2;
                mMaxValue = pMax * 2;
                break;
            case MOD_TYPE_TEN:
                mModType = MOD_TYPE_TEN;
                mLineDivider = ITEM_TEN_DIVIDER;
                mValue = pValues;
                mMaxValue = pMax;
                this.numberModel = numberModel;
                break;
        }
        // Clearing the offset keeps an old drag remainder from moving the new value.
        invalidate();//重新绘画滑块
        mLastX = 0;
        mMove = 0;

        notifyValueChange();
    }

    /**
     * numberModel 0 means ten mode reports and labels raw values.
     */
    public void initValues(int pValues, int pMax, int modType) {
        initValues(pValues, pMax, modType, 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScaleLine(canvas);//构造的时候已经设置好背景
        drawMiddleLine(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The size is cached here because the drawing code reads mWidth and mHeight, not the
        // current view size.
        mWidth = getWidth();
        mHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This keeps scrolling parents from taking over horizontal drags.
        getParent().requestDisallowInterceptTouchEvent(true);
        int action = event.getAction();
        int xPosition = (int) event.getX();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touching down stops any running fling and starts a new offset from this x.
                mScroller.forceFinished(true);
                mLastX = xPosition;
                mMove = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                mMove += (mLastX - xPosition);
                changeMoveAndValue();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // countMoveEnd clears mLastX to 0 before the fling starts at x 0, so the first
                // computeScroll step measures from the right point. Returning false skips the
                // mLastX assignment below, which would otherwise put the finger's x back.
                countMoveEnd();
                countVelocityTracker(event);
                return false;
        }
        mLastX = xPosition;
        return true;
    }


    /**
     * The current value is not clamped and the listener is not notified. In two mode the argument
     * is taken in doubled units.
     */
    public void setMaxValue(int pMaxValue) {
        mMaxValue = pMaxValue;
        invalidate();//重新绘画滑块
    }

    public void setOnValueChangeListener(OnValueChangeListener pListener) {
        mListener = pListener;
    }

    /**
     * This does not clamp, double or notify; the value is stored as given.
     */
    public void setValue(int pValue) {
        mValue = pValue;
        invalidate();
    }

    public interface OnValueChangeListener {
        /**
         * The value is an Integer, or a Float in ten mode when numberModel is not 0.
         */
        void onValueChange(Number pValue);
    }

    /**
     * Until initValues is called, the ruler uses one mode with value 50 and maximum 100.
     */
    public TuneWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundDrawable(createBackground());
    }


}
