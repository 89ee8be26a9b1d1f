/*
 * A radio button that can draw a small dot above its normal look. The dot's paint starts
 * transparent. showDot fills it with the theme colour and hideDot makes it transparent again, and
 * each forces a redraw so the change shows at once.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import cn.valrara.tangbang.R;

public class NewMessageDot extends RadioButton {
	private Paint mPaint;
	private boolean mShow;
	private Context mContext;
	private float scale;
	public NewMessageDot(Context context){
		super(context);
		init(context);
	}
	
	public NewMessageDot(Context context,AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public NewMessageDot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	

	private void init(Context context){
		mPaint = new Paint();
		mContext = context;
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setAntiAlias(true);
		scale = context.getResources().getDisplayMetrics().density;
		
	}
	
	public void hideDot(){
		mPaint.setColor(Color.TRANSPARENT);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The centre is 6dp right of the horizontal middle and 12dp down, with radius 4dp. At
		// density 2 on a 100px-wide button that is (62, 24) with radius 8.
		canvas.drawCircle((getWidth())/2+6*scale, 12*scale, 4*scale, mPaint);
	}

	public void showDot(){
		mPaint.setColor(mContext.getResources().getColor(R.color.theme_color));
		invalidate();
	}

}
