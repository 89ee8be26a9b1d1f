/*
 * A banner view that flips between images supplied as Uris, Drawables or resource ids, showing
 * each through a pair of reused MyGifImageView children. A Handler reposts a runnable that moves
 * to the next image at a set interval. Horizontal swipes step back or forward and restart that
 * timer, while a short tap goes to the click listener. Images load only once width and height are
 * known, from layout params or measuring, and are downsampled and kept in an optional ImageCache.
 * An optional dot layout marks the current position, and detaching from the window pauses cycling.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.support.libs.R;

import com.support.libs.utils.graphics.ImageCache;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class MyImageSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory {
	private static final String TAG = "TB.MyImageSwitcher";
	private int mLastX;
	private int mLastY;
	private float mMoveY;
	private float mMoveX;
	private int mWidth;
	private int mHeight;
	private int mPos;

	/**
	 * Chosen from the type of the element at the start position in setImages; every element is
	 * then cast to that type.
	 */
	private int mImageSourceType;
	
	/**
	 * Width-to-height ratio for full-width banners. Being static, setScale on any instance changes
	 * it for all. The default 720/400 = 1.8 gives a 600px height on a 1080px-wide screen.
	 */
	private static float SCALE = (float)720f/(float)400f; 
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.mOnChangeListener = onChangeListener;
	}
	private OnChangeListener mOnChangeListener;
	public static final int IMAGE_SWITCH_DELAY_MILLIS = 3000;

	public static final int IMAGE_SOURCE_TYPE_URI = 0;
	public static final int IMAGE_SOURCE_TYPE_DRAWABLE = 1;
	public static final int IMAGE_SOURCE_TYPE_RESOURCE = 2;

	public interface OnChangeListener {
		public void OnPageSelected(int position);
	}

	private List<?> mImages;
	private Handler mHandler;
	private Runnable mSwitchImageRunnable;

	/**
	 * A negative value stops the runnable, swipes and dispatchOnResume from scheduling further
	 * switches.
	 */
	private int mSwitchInterval = IMAGE_SWITCH_DELAY_MILLIS;
	private boolean mStop;
	/**
	 * Set on attach so the next measure reloads the current image even when the size is already
	 * known.
	 */
	private boolean mForceSetImage = true;
	private ImageCache mCache;
	private ImageView.ScaleType mScaleType;
	public MyImageSwitcher(Context context) {
		this(context, null);
	}

	public MyImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MyImageSwitcher, 0, 0);
		// The first styleable attribute is an index into ImageView.ScaleType's values; when it is
		// absent, FIT_XY is used.
		int index = attributes.getInt(0, -1);
		attributes.recycle();

		if (index >= 0)
			mScaleType = ImageView.ScaleType.values()[index];
		else
			mScaleType = ImageView.ScaleType.FIT_XY;

		setFactory(this);

		mHandler = new Handler();
		mSwitchImageRunnable = new Runnable() {
			@Override
			public void run() {
				// A single image never cycles. At the last index mPos wraps to -1, so the
				// pre-increment shows index 0; with 3 images the order is 0, 1, 2, 0.
				if (!mStop && mImages != null && mImages.size() != 1) {
					if (mPos >= mImages.size() - 1)
						mPos = -1;
					setImage(++mPos);

					if (mOnChangeListener != null){
						mOnChangeListener.OnPageSelected(mPos);
					}
						
					
					// Reposting itself keeps the loop going until paused or the interval turns
					// negative.
					if (mSwitchInterval >= 0)
						mHandler.postDelayed(mSwitchImageRunnable, mSwitchInterval);
				}
			}
		};
	}

	 public void dispatchOnPause() {
		mStop = true;
		mHandler.removeCallbacks(mSwitchImageRunnable);
	 }

	 public void dispatchOnResume() {
		// Restarts only when cycling is enabled, there is more than one image and the view is
		// attached. Removing the runnable first keeps a single pending switch.
		if (mSwitchInterval >= 0 && mImages != null && mImages.size() > 1 && getWindowToken() != null) {
			mStop = false;
			mHandler.removeCallbacks(mSwitchImageRunnable);
			mHandler.postDelayed(mSwitchImageRunnable, mSwitchInterval);
		}
	 }
	 
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Returning true keeps the rest of the gesture coming here even when no child consumes the
		// down event.
		super.dispatchTouchEvent(event);
		return true;
	}

	public int getCurrentHeight() {
		return mHeight;
	}

	public int getCurrentWidth() {
		return mWidth;
	}

	public ImageCache getImageCache() {
		return mCache;
	}
	
	public int getPosition(){
		return mPos;
	}
	
	@Override
	public View makeView() {
		MyGifImageView iv = new MyGifImageView(getContext());
		iv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		iv.setScaleType(mScaleType);
		return iv;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mForceSetImage = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		dispatchOnPause();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onMeasure(int i, int j) {
		super.onMeasure(i, j);

		// Once both sizes are known, a measure reloads only after an attach. Until then, any
		// missing size is taken from the measured size and the image is loaded.
		if (mWidth > 0 && mHeight > 0) {
			if (!mForceSetImage)
				return;
		} else {
			if (mWidth <= 0)
				mWidth = getMeasuredWidth();
			if (mHeight <= 0)
				mHeight = getMeasuredHeight();
		}

		mForceSetImage = false;
		setImage(mPos);
		dispatchOnResume();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean trigger = false;
		int action = ev.getAction();
		// Kept so a swipe that wraps back to the same index, as with one image, does not reload or
		// restart the timer.
		int old = mPos;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mMoveX = 0f;
			mMoveY = 0f;
			mLastX = (int) ev.getRawX();
			mLastY = (int) ev.getRawY();
			if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(false);
			if (mOnConflictListener != null) mOnConflictListener.onConflict(true);
			// In intercept mode the parent is asked not to take over the gesture; the catch covers
			// a view with no parent.
			if(mInterceptTouchEvent)
				try{
					getParent().requestDisallowInterceptTouchEvent(true); 
				}catch (NullPointerException e) {
				}
			else 			
				return super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(true);
			if (mOnConflictListener != null) mOnConflictListener.onConflict(false);
			// A move right of more than 30 raw pixels steps back with wraparound from 0 to the
			// last index. A move left of more than 30 steps forward from the last index to 0.
			if (mImages != null && ev.getRawX() - mLastX > 30) {
				if (--mPos < 0)
					mPos = mImages.size() - 1;
				if(mOnChangeListener != null){
					mOnChangeListener.OnPageSelected(mPos);
				}
				trigger = true;
			} else if (mImages != null && ev.getRawX() - mLastX < -30) {
				if (++mPos > (mImages.size() - 1))
					mPos = 0;
				if(mOnChangeListener != null){
					mOnChangeListener.OnPageSelected(mPos);
				}
				trigger = true;
			}

			if (!trigger) {
				// Counts as a tap only when the last move stayed under 5px on both axes; both
				// distances are reset on each down.
				if (mMoveY < 5 && mMoveX < 5 && mOnClickListener != null)
					mOnClickListener.onClick(this);
			} else if (mPos != old) {
				// A swipe restarts the timer, so the next automatic switch comes a full interval
				// after the manual one.
				mHandler.removeCallbacks(mSwitchImageRunnable);
				setImage(mPos);
				if (mSwitchInterval >= 0)
					mHandler.postDelayed(mSwitchImageRunnable, mSwitchInterval);
			}
			if (mInterceptTouchEvent)
				try{
					getParent().requestDisallowInterceptTouchEvent(false); 
				}catch (NullPointerException e) {
				}
			// UP and CANCEL fall through to this break.
			default:
			break;

		case  MotionEvent.ACTION_MOVE:
			mMoveX = Math.abs((ev.getRawX() - (float) mLastX));
			mMoveY = Math.abs((ev.getRawY() - (float) mLastY));
			// A mostly horizontal move is consumed here; a mostly vertical one drops to the final
			// return.
			if(mMoveX > mMoveY){
				return true;
			}
			
		}

		// Outside intercept mode, and when no swipe fired, the default handler decides; otherwise
		// the event is consumed.
		return !mInterceptTouchEvent && !trigger ? super.onTouchEvent(ev) : true;
	}
	
	public void setAnimations(int inAnimResId, int outAnimResId) {
		Context context = getContext();
		if (context == null)
			return;
		setInAnimation(AnimationUtils.loadAnimation(context, inAnimResId));
		setOutAnimation(AnimationUtils.loadAnimation(context, outAnimResId));
	}

	
	public void setImage(int position) {
		// Dots update even before the size is known, so the indicator tracks mPos on every call.
		if (mDotLayout != null)
			for (int i = 0; i < mDotLayout.getChildCount(); i++)
				mDotLayout.getChildAt(i).setSelected(i == position);
		// Nothing loads until both sizes are positive; onMeasure calls this again once they are.
		if (mWidth <= 0 || mHeight <= 0)
			return;
		try {
			switch (mImageSourceType) {
			case IMAGE_SOURCE_TYPE_URI:
				boolean gif = false;
				Uri u = (Uri) mImages.get(position);
				String url = u.toString();
				int index = url.lastIndexOf('.');
				// A Uri whose text ends in ".gif", in any case, is played through setGif instead
				// of being decoded to a bitmap.
				if (index > 0 && url.substring(index + 1, url.length()).toLowerCase().equals("gif"))
					gif = true;

				if (gif) {
					((MyGifImageView) getNextView()).setGif(u);

					showNext();

				} else {
					BitmapDrawable d = mCache == null ? null : mCache.getBitmapDrawable(url);

					if (d == null) {
						// The decode target is padded by 200 and 50 pixels, which keeps the sample
						// size at a resolution a little above the view's size.
						Bitmap b = decode(getContext(), u, mWidth + 200, mHeight + 50);
						d = b != null ? (mCache != null ? mCache.addBitmap(url, b, getResources()) : new BitmapDrawable(getResources(), b)) : null;
					}
					setImageDrawable(d);
				}

				break;
			case IMAGE_SOURCE_TYPE_DRAWABLE:
				setImageDrawable((Drawable) mImages.get(position));
				break;
			case IMAGE_SOURCE_TYPE_RESOURCE:
				int res = (Integer) mImages.get(position);
				// Resource ids are cached under their decimal string.
				String key = String.valueOf(res);
				BitmapDrawable d = mCache == null ? null : mCache.getBitmapDrawable(key);
				if (d == null) {
					Bitmap b = decode(getContext().getResources(), res, mWidth, mHeight);
					d = b != null ? (mCache != null ? mCache.addBitmap(key, b, getResources()) : new BitmapDrawable(getResources(), b)) : null;
				}
				setImageDrawable(d);
				break;
			}

		} catch (Exception e) {
		}

	}

	public void setImageCache(ImageCache cache) {
		mCache = cache;
	}
	
	public void setImageDrawable(BitmapDrawable drawable) {
		((ImageView) getNextView()).setImageDrawable(drawable);
		showNext();
	}
	
	public void setImages(List<?> images) {
		setImages(images, 0);	
	}
	
	public void setImages(List<?> images, int startPos) {
		// The position and list are stored before anything loads, so setImage and the runnable
		// both use the new pair.
		mPos = startPos;
		mImages = images;
		if (mDotLayout != null) {
			mDotLayout.removeAllViews();
			// Each dot is 8dp square with 4dp of margin on each side.
			int size = (int) (8 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < images.size(); i++) {
				View dot = new View(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.setMargins(size / 2, 0, size / 2, 0);
				dot.setBackgroundResource(R.drawable.widget_banner_dot);
				mDotLayout.addView(dot, lp);
			}
		}
		// The source type comes from the element at startPos alone; an empty list or an
		// out-of-range startPos throws here.
		Object obj = images.get(startPos);
		if (obj instanceof Uri) {
			mImageSourceType = IMAGE_SOURCE_TYPE_URI;
		} else if (obj instanceof Drawable) {
			mImageSourceType = IMAGE_SOURCE_TYPE_DRAWABLE;
		} else {
			mImageSourceType = IMAGE_SOURCE_TYPE_RESOURCE;
		}
		setImage(startPos);
		// Cycling resumes here only if it has not been paused.
		if (!mStop)
			dispatchOnResume();
	}
	
	public void setImages(Uri[] uris) {
		setImages(uris, 0);
	}
	
	public void setImages(Uri[] uris, int startPos) {
		setImages(Arrays.asList(uris), startPos);
	}
	private boolean mInterceptTouchEvent = true;
	public void setInterceptTouchEvent(boolean interceptTouchEvent){
		mInterceptTouchEvent = interceptTouchEvent;
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Full-width params get their height from the screen width: exactly 260 means width /
		// 2.05, and any other height means width / SCALE. A 1080px screen gives 526 or 600.
		if(params.width == LayoutParams.FILL_PARENT){
			if(params.height != 260){
				try {
					Log.d("TB.MyImageSwitcher","ImageSwitcher layout params.scale: "+SCALE + ", height: "+ mHeight);
					params.height = (int) ((getContext().getResources().getDisplayMetrics().widthPixels/SCALE) );
				} catch (Exception e) {
				}
			}else{
				try {
					Log.d("TB.MyImageSwitcher","ImageSwitcher layout params.scale: "+SCALE + ", height: "+ mHeight);
					params.height = (int) ((getContext().getResources().getDisplayMetrics().widthPixels/(2.05f) ));
				} catch (Exception e) {
				}
			}

		}
		super.setLayoutParams(params);
		// A FILL_PARENT width is stored as its negative constant, so onMeasure later replaces it
		// with the measured width.
		mWidth = params.width;
		mHeight = params.height;
	}

	private OnClickListener mOnClickListener;
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Kept here instead of passed to the base class, so clicks come only from the tap check in
		// onTouchEvent.
		mOnClickListener = listener;
	}
	
	public void setScale(float scale){
		// Takes a width on the same scale as 720: setScale(800) makes SCALE 2.0, halving the
		// screen width for the next full-width height.
		SCALE = (float)scale/(float)400f;
	}

	public void setSwitchInterval(int interval) {
		// A new value applies at the next post; a negative one stops reposting.
		if (interval != mSwitchInterval)
			mSwitchInterval = interval;
	}

	private LinearLayout mDotLayout;
	private OnConflictListener mOnConflictListener;
	private OnRefreshListener mOnRefreshListener;

	/** Told false when a touch on the banner starts and true when it ends. */
	public interface OnRefreshListener {
		void onRefresh(boolean enable);
	}

	/** Told true while a touch on the banner lasts. */
	public interface OnConflictListener {
		void onConflict(boolean conflict);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setOnConflictListener(OnConflictListener listener) {
		mOnConflictListener = listener;
	}

	/** The layout gets one dot per image; the current one is selected. */
	public void setDotLayout(LinearLayout dotLayout) {
		mDotLayout = dotLayout;
	}

	public void setShowIndicator(boolean show) {
		if (mDotLayout != null)
			mDotLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void startAutoSwitch() {
		// A disabled interval is reset to 3000 ms. Unlike dispatchOnResume, this posts whatever
		// the image count or attachment, though the runnable skips a null or single-image list.
		if (mSwitchInterval < 0)
			mSwitchInterval = IMAGE_SWITCH_DELAY_MILLIS;
		mStop = false;
		mHandler.removeCallbacks(mSwitchImageRunnable);
		mHandler.postDelayed(mSwitchImageRunnable, mSwitchInterval);
	}

	public void stopAutoSwitch() {
		dispatchOnPause();
	}

	private static Bitmap decode(Context context, Uri uri, int width, int height) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		// The first pass reads only the bounds to choose a sample size. The stream is then
		// reopened because the first read used it up.
		opts.inSampleSize = sampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private static Bitmap decode(android.content.res.Resources res, int id, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, opts);
		opts.inSampleSize = sampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, id, opts);
	}

	private static int sampleSize(BitmapFactory.Options opts, int width, int height) {
		int sample = 1;
		// Doubles while half the size still covers the target in both directions: a 4000x3000
		// image for a 1000x700 target gives 4, decoding at 1000x750.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
			sample *= 2;
		return sample;
	}
}
