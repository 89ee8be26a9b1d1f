/*
 * Spins a view one full turn about its vertical axis through the view's centre, easing out over
 * three seconds. initialize sets the pivot, duration and interpolator before any frame is drawn.
 */
package cn.valrara.tangbang.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class MyYAnimation extends Animation {
	int centerX, centerY;
	Camera camera = new Camera();

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		// Saving and restoring the shared camera stops rotations from piling up across frames.
		camera.save();
		camera.rotateY(360 * interpolatedTime);
		camera.getMatrix(matrix);
		// Shifting by minus the centre before the camera turn and back afterwards pivots on the
		// view's middle; a 200x100 view turns about (100, 50).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
		camera.restore();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2;
		centerY = height / 2;
		setDuration(3000L);
		setInterpolator(new DecelerateInterpolator());
	}
}
