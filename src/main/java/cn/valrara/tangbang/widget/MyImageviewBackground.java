/*
 * An image view that ignores the size its parent offers and always measures itself to the full
 * display width and height in pixels, whatever layout holds it.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class MyImageviewBackground extends ImageView {
	private Context context;
	public MyImageviewBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.setMeasuredDimension(dm.widthPixels, dm.heightPixels);
	}
}
