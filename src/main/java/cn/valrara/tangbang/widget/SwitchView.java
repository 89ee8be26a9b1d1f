/*
 * A switch view sized 52 by 30 dp by default, drawn as a rounded track with a white knob at one
 * end. A click toggles the state, redraws and then notifies the listener of the new state, while
 * setState only changes and redraws it.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a track with a knob. A tap toggles it and tells the listener;
 * setState changes it silently.
 */
public class SwitchView extends View implements View.OnClickListener {

    public interface OnStateChangedListener {
        void toggleToOn();

        void toggleToOff();
    }

    private boolean mOn;
    private OnStateChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * No listener call here, so code can set the state without triggering its own callbacks.
     */
    public void setState(boolean on) {
        mOn = on;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // The state is flipped first, so the listener sees the new value.
        setState(!mOn);
        if (mListener != null) {
            if (mOn)
                mListener.toggleToOn();
            else
                mListener.toggleToOff();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize lets exact or smaller parent limits win over the default; at density 2 the
        // default is 104 by 60 px.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Track corners use half the height, so the ends are full semicircles.
        float h = getHeight(), w = getWidth(), r = h / 2;
        mRect.set(0, 0, w, h);
        mPaint.setColor(mOn ? Color.parseColor("#4CD964") : Color.parseColor("#DDDDDD"));
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // The knob sits at the right end when on and the left end when off, 2 px smaller than the
        // track radius; at h = 60 that is radius 28 centred at x = 30 or w - 30.
        canvas.drawCircle(mOn ? w - r : r, r, r - 2, mPaint);
    }
}
