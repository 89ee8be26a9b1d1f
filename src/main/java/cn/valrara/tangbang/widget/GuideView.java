/*
 * Shows one of four full-view guide images over a tinted background, fading it in, waiting for a
 * tap, then fading it out and reporting to a listener. showGuide loads and scales the image,
 * positions it, and sets the fade-in state; each onDraw then calls onUpdate, which changes the
 * paint alpha and calls invalidate again, so the fade runs one step per frame. onTouchEvent moves
 * a fully shown guide into the fade-out state, and the final fade-out step hides the view,
 * recycles the bitmap and calls the listener.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.valrara.tangbang.R;

public class GuideView extends View {
    /**
     * Indexed by tip id, so SHOW_MAIN_GUIDE..SHOW_ASK_GUIDE (0 to 3) pick entries in this order.
     */
    private final static int[] GUIDES = new int[]{R.drawable.guide_view_1, R.drawable.guide_view_2, R.drawable.guide_view_3, R.drawable.guide_view_4};
    public final static int SHOW_MAIN_GUIDE = 0,
                            SHOW_POINT_GUIDE = 1,
                            SHOW_CASE_GUIDE = 2,
                            SHOW_ASK_GUIDE = 3;
    /**
     * Lifecycle: STATE_SHOW_TEXT fades in, STATE_NORMAL waits fully opaque for a tap,
     * STATE_DISPLAY fades out.
     */
    public final static int STATE_SHOW_TEXT = 3, STATE_NORMAL = 4, STATE_DISPLAY = 5;
    private static final String TAG = "TB.guide";
    private Paint mGuidePaint;
    private float mScaleX;

    private int mState;
    private int mTipIndex;
    private int mAlpha;
    private int mBgColor;
    private int mLeftX;
    private int mTopY;
    private int mBgPadding;

    private Bitmap mGuide;
    private GuideViewListener mListener;

    public GuideView(Context context) {
        super(context);
        init();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes are laid out for a 640-pixel-wide screen; on a 1080-pixel-wide display the factor
        // is 1.6875, so an 8-unit offset becomes 13 pixels after int truncation.
        mScaleX = (float)dm.widthPixels / 640f;
        mBgPadding = (int)(8f * mScaleX);
        mGuidePaint = new Paint();
        mBgColor = getResources().getColor(R.color.guide_bg);
    }

    public void showGuide(int tipId, int x, int y) {
        // Only the upper bound is checked, so a negative id still reaches the array access.
        if (tipId >= GUIDES.length) {
            Log.e(TAG, "tip id must be < " + GUIDES.length);
            return;
        }
        mTipIndex = tipId;
        mLeftX = x;
        mTopY = y;
        // Starting from zero makes the first frame invisible and begins the fade-in.
        mAlpha = 0;
        mGuidePaint.setAlpha(mAlpha);
        try {
            mGuide = BitmapFactory.decodeResource(getResources(), GUIDES[tipId]);
            if (mScaleX != 1f) {
                Bitmap ori = mGuide;
                mGuide = Bitmap.createScaledBitmap(ori, (int)(ori.getWidth() * mScaleX), (int)(ori.getHeight() * mScaleX), true);// 缩放
                // The unscaled bitmap is no longer referenced once the scaled copy exists, so its
                // pixels are released right away.
                ori.recycle();
            }
        } catch (OutOfMemoryError e) {
            // On an out-of-memory error the bitmap is released and the method returns before the
            // state or visibility changes, so nothing is shown.
            onDestroy(); // 内存溢出，销毁
            return;
        }
        // Shifts the top-left corner from the given anchor point; for SHOW_ASK_GUIDE with scale 1
        // and a 200-pixel-wide image, x becomes x - 108 and the image's bottom edge sits at y.
        switch (tipId) {
            case SHOW_ASK_GUIDE:
                mLeftX = (int) (mLeftX - (mGuide.getWidth()/2 + 8f * mScaleX));
                mTopY -= mGuide.getHeight();
                break;
            case SHOW_MAIN_GUIDE:
                mLeftX = (int) (mLeftX + 14f * mScaleX);
                mTopY = (int) (mTopY + 17f * mScaleX);
                break;
            case SHOW_CASE_GUIDE:
                mLeftX = (int) (mLeftX + 17f * mScaleX);
                mTopY = (int) (mTopY + 13f * mScaleX);
                break;
            case SHOW_POINT_GUIDE:
                mLeftX = (int) (mLeftX + 17f * mScaleX);
                mTopY = (int) (mTopY + 12f * mScaleX);
                break;
        }
        mState = STATE_SHOW_TEXT;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    private int scale(int x, float scale) {
        return (int)(x * scale);
    }

    public boolean isShow() {
        return mState != STATE_DISPLAY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBgColor);
        // Turns on anti-aliasing and bitmap filtering for this canvas so the scaled image is drawn
        // smoothly.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (mGuide != null && !mGuide.isRecycled()) {
            canvas.drawBitmap(mGuide, mLeftX, mTopY, mGuidePaint);
        }
        // Drawing drives the animation: onUpdate advances the alpha and requests the next frame.
        onUpdate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down is what makes the view receive the later up or cancel
                // event.
                if (mState != STATE_NORMAL) invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A tap only dismisses the guide after the fade-in has finished; during the fade
                // the release falls through to the default handling.
                if (mState == STATE_NORMAL) {
                    mState = STATE_DISPLAY;
                    invalidate();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void onUpdate() {
        if (mState == STATE_NORMAL) return ;
        switch (mState) {
            case STATE_SHOW_TEXT:
                // Steps of 15 take alpha from 0 to 255 in 17 frames; the next frame sees 255 and
                // switches to STATE_NORMAL.
                if (mAlpha < 255) mAlpha += 15;
                else {
                    mGuidePaint.setAlpha(255);
                    mAlpha = 255;
                    mState = STATE_NORMAL;
                    // This single redraw shows the opaque image, and from then on onUpdate returns
                    // early, so frames stop until a touch arrives.
                    invalidate();
                    return ;
                }
                mGuidePaint.setAlpha(mAlpha);
                break;
            case STATE_DISPLAY:
                // Fading out takes the same 17 frames from 255 down to 0, and one more frame then
                // finishes.
                if (mAlpha > 0) mAlpha -= 15;
                else {
                    mAlpha = 0;
                    // The view is hidden and the bitmap released before the listener runs, so the
                    // listener may call showGuide again for the next tip.
                    setVisibility(View.GONE);
                    onDestroy(); // 销毁
                    if (mListener != null) mListener.onGuideViewFinish(mTipIndex);
                    return ;
                }
                mGuidePaint.setAlpha(mAlpha);
                break;
        }
        invalidate();
    }

    public void setGuideFinishListener(GuideViewListener listener) {
        this.mListener = listener;
    }

    public interface GuideViewListener {
        void onGuideViewFinish(int tipIndex);
    }

    /**
     * Safe to call more than once, because the field is cleared after the recycle.
     */
    public void onDestroy() {
        if (mGuide != null) {
            mGuide.recycle();
            mGuide = null;
        }
    }
}
