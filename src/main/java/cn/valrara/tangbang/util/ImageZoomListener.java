/*
 * Lets a user drag and pinch-zoom an ImageView by editing its image matrix, and closes the host
 * activity on a tap. Each gesture keeps its starting matrix in savedMatrix. Every move resets
 * matrix to that copy and then applies the full translation or scale since the gesture began, so
 * changes do not pile up from one event to the next.
 */
package cn.valrara.tangbang.util;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

// 图片缩放
public class ImageZoomListener implements View.OnTouchListener {
	public ImageView imageView;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// 模式
	final static int NONE = 0;
	final static int DRAG = 1;
	final static int ZOOM = 2;

	int mode = NONE;

	// 初始坐标
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();

	float oldDist = 1f;
	private float scale = 1.0f;

	private Activity activity;
	
	private float downX;
	private float downY;
	private float upX;
	private float upY;

	public ImageZoomListener(Activity activity, ImageView view) {
		this.imageView = view;
		this.activity = activity;
	}

	// 计算两点间距离
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 计算两点间中点
	private void calculateMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// setImageMatrix at the end only takes effect under the MATRIX scale type.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		ImageView view = (ImageView) v;
		// Masking strips the pointer index bits, so second-finger events match ACTION_POINTER_DOWN
		// and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 单点下落
		case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			downX = event.getX();
			downY = event.getY();
			startPoint.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		// 多点下落
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// If the fingers are 10 pixels apart or less, no zoom starts and the activity is
			// closed instead.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				calculateMidPoint(midPoint, event);
				mode = ZOOM;
			} else {
				this.activity.finish();
			}
			break;
		// 单点、多点抬起
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			upX = event.getX();
			upY = event.getY();
			// 当单点抬起时，判断单击事件
			if (downX == upX && downY == upY) {
				this.activity.finish();
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The ratio is measured against the spacing when the second finger landed;
					// going from 100 to 150 pixels scales by 1.5 about midPoint.
					float tScale = newDist / oldDist;
					Log.i("----->>", "onTouch " + scale);
					matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
				}
			}
			break;
		default:
			break;
		}
		view.setImageMatrix(matrix);
		// Returning false leaves the event unconsumed.
		return false;
	}
}
