/*
 * Lets the user attach an image in chat, either picked from the gallery or taken with the camera,
 * and passes the resulting file path to an OnImgChooseListener. For the camera, the target path is
 * kept in mImgPath and written to the saved-state bundle, so it survives if the fragment is
 * recreated while the camera is open. Touching either button also calls the OnIconClickListener,
 * and onDestroy calls the hide listener. init must run before setEmoSelectedListener, which
 * dereferences mEmoFragment.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.ImageUtils;

import com.support.libs.fragment.BaseFragment;

import java.io.File;
import java.io.IOException;

public class ChatAddTypeFragment extends BaseFragment implements View.OnClickListener {

	private static final int ACTION_REQUEST_GALLERY = 1000;
	private static final int ACTION_REQUEST_CAMERA = 1001;
	private static final String STATE_IMG_PATH = "img_path";
	private EmoFragment mEmoFragment;
	private String mImgPath;
	private OnImgChooseListener mOnImgChooseListener;
	OnIconClickListener mOnIconClickListener;
	private OnChatAddFragmentHideListener mOnChatAddFragmentHideListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle value is restored only when mImgPath is still unset, so a path already held
		// by this instance is not overwritten.
		if (savedInstanceState != null && mImgPath == null) {
			mImgPath = savedInstanceState.getString(STATE_IMG_PATH);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_IMG_PATH, mImgPath);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.chat_add_type;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View convertView) {
		convertView.findViewById(R.id.chat_capture).setOnClickListener(this);
		convertView.findViewById(R.id.chat_img).setOnClickListener(this);
		// The touch listener returns false, so the click listener still runs after it.
		convertView.findViewById(R.id.chat_capture).setOnTouchListener(mOnTouchListener);
		convertView.findViewById(R.id.chat_img).setOnTouchListener(mOnTouchListener);
		// On Samsung builds the capture button is hidden, leaving gallery picking as the only
		// option.
		if (AppConfig.isSamsung) {
			convertView.findViewById(R.id.chat_capture).setVisibility(View.GONE);			
		}
	}

	public void init(int id) {
		mEmoFragment = EmoFragment.newInstance(id);
	}

	public void setEmoSelectedListener(EmoFragment.OnEmoSelectedListener listener) {
		mEmoFragment.setOnEmoSelectedListener(listener);
	}
	
	public void setOnImgChooseListener(OnImgChooseListener onImgChooseListener) {
		mOnImgChooseListener = onImgChooseListener;
	}
	
	public void setOnIconClickListener(OnIconClickListener onIconClickListener){
		mOnIconClickListener = onIconClickListener;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.chat_img:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "Choose a Picture"), ACTION_REQUEST_GALLERY);
			break;
		case R.id.chat_capture:
			// 直接打开相机,将拍照的图片存在固定目录
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Each capture writes to the same tmp.jpg file; onActivityResult renames it
			// afterwards, so the next capture does not overwrite an image already handed out.
			mImgPath = AppConfig.tempDir + "tmp.jpg";
			File camFile = new File(mImgPath);
			try {
				// A failure to create the folder is swallowed, so the camera may then be unable to
				// write to EXTRA_OUTPUT.
				File folder = new File(AppConfig.tempDir);
				if (!folder.exists()) {
					folder.mkdirs();
				}
			} catch (Exception e) {
			}
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camFile));
			// The camera is started from the host activity, so its result goes to the activity's
			// onActivityResult; this fragment's handler sees ACTION_REQUEST_CAMERA only if the
			// activity forwards it.
			getActivity().startActivityForResult(intentFromCapture, ACTION_REQUEST_CAMERA);
			break;
		default:
			break;
		}
	}

	public void reset() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);

		// A cancelled or failed pick returns here without notifying the listener.
		if (resultCode != Activity.RESULT_OK)
			return;

		String path = null;
		if (dataIntent != null) {
			Uri originalUri = dataIntent.getData();
			path = BitmapFileUtil.getRealPath(getActivity(), originalUri);
		}

		// Because EXTRA_OUTPUT was set, the camera image is read from mImgPath, and any path taken
		// from the intent data is discarded.
		if (requestCode == ACTION_REQUEST_CAMERA) {
			path = mImgPath;
			File camFile = new File(path);
			if (camFile.exists()) {
				// The timestamp makes the name unique per capture, for example tempDir plus the
				// current milliseconds plus ".jpg".
				File imgFile = new File(AppConfig.tempDir + System.currentTimeMillis() + ".jpg");
				// The result of renameTo is not checked, so path points to the new name even if
				// the rename failed.
				camFile.renameTo(imgFile);
				path = imgFile.getAbsolutePath();
			}

            Bitmap bitmap = null ;

            // The image is decoded and written back to the same path. Any Throwable, including
            // running out of memory, is caught, and the finally block recycles the bitmap in
            // either case.
            try {
                //处理图片
                bitmap = ImageUtils.decodeFile(path);
                saveImage(path, bitmap);

            } catch (Throwable e) {

                e.printStackTrace();

            }finally {

                if(bitmap!=null){

                    bitmap.recycle();

                }
            }
		}
		// The listener is called only when a non-empty path was found.
		if (!TextUtils.isEmpty(path) && mOnImgChooseListener != null) {
			mOnImgChooseListener.onImgChoose(path);
		}
	}

    //保存图片
    private void saveImage(String path, Bitmap bitmap) {

        try {

            BitmapFileUtil.saveBitmap(path, bitmap);

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

	public interface OnImgChooseListener {
		void onImgChoose(String imgPath);
	}
	
	public void setOnChatAddFragmentHideListener(OnChatAddFragmentHideListener onChatAddFragmentHideListener){
		mOnChatAddFragmentHideListener = onChatAddFragmentHideListener;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mOnChatAddFragmentHideListener != null){
			mOnChatAddFragmentHideListener.OnChatAddFragmentHide();
		}
	}
	
	public interface OnChatAddFragmentHideListener{
		void OnChatAddFragmentHide();
	}
	/**
	 * onTouch runs for every touch event of a gesture (down, move, up), so OnIconClick can fire
	 * several times for a single tap.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(mOnIconClickListener != null){
				mOnIconClickListener.OnIconClick();
			}
			return false;
		}
	};
	
	public interface OnIconClickListener {
		  void OnIconClick();
	  }
}
