package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.support.libs.widgets.XListView;

public class HomeFragment2$HomeXListView extends XListView {

	private float mLastX;
	private float mLastY;

	public HomeFragment2$HomeXListView(Context context) {
		super(context);
		init();
	}

	public HomeFragment2$HomeXListView(Context context, AttributeSet a) {
		super(context, a);
		init();
	}

	public HomeFragment2$HomeXListView(Context context, AttributeSet a, int defStyle) {
		super(context, a, defStyle);
		init();
	}

	/**
	 * Turns off over-scroll and uses a transparent cache color hint.
	 */
	private void init() {
		setVerticalScrollBarEnabled(true);
		setCacheColorHint(0);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = ev.getX();
				mLastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				int delX = (int) Math.abs(ev.getX() - mLastX);
				int delY = (int) Math.abs(ev.getY() - mLastY);
				return delX < delY && delY > 10;
		}
		return super.onInterceptTouchEvent(ev);
	}

}
