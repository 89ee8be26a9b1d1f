/*
 * Draws the scanner's framing overlay: four translucent dark rectangles cover the view around the
 * camera manager's framing rectangle, and a green 4 px outline marks the frame itself. Nothing is
 * drawn until setmCameraManager supplies a manager; drawViewfinder only requests a redraw.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.valrara.tangbang.zxing.camera.CameraManager;

/**
 * 扫描取景框：框外半透明遮罩，框上画边线
 */
public final class ViewfinderView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager mCameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCameraManager == null) {
            return;
        }
        Rect frame = mCameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x60000000);
        // The top and bottom strips span the full width and the side strips only the frame's
        // height, so no area is shaded twice.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(0xFF3DBB6E);
        canvas.drawRect(frame, mPaint);
    }
}
