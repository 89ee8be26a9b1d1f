/*
 * Hosts MultiImageSelectorFragment set up from intent extras and gathers the picked paths in
 * mResultList, returning them under EXTRA_RESULT with RESULT_OK. In single mode the first pick or
 * camera shot ends the screen at once. In multi mode a right "done" button shows the count against
 * the maximum and returns the list. The back button returns RESULT_CANCELED with no data.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import com.support.libs.fragment.MultiImageSelectorFragment;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends BaseFragmentActivity implements
		MultiImageSelectorFragment.OnImageSelectedListener {

	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_RESULT = "select_result";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	/**
	 * In multi mode this may be replaced by the caller's default list; in single mode it starts
	 * empty, so a single pick returns exactly one path.
	 */
	private ArrayList<String> mResultList = new ArrayList<String>();
	private int mDefaultCount;
	private int mChooseMode;

	private TextView mSubmitButton;

	@Override
	protected Fragment createFragment() {		
		// Defaults are a maximum of 9, multi mode and camera shown. onCreate reads mChooseMode, so
		// it relies on these fields having been set here.
		Intent intent = getIntent();
		mDefaultCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
		mChooseMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
		boolean isShow = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);

		if (mChooseMode == MODE_MULTI
				&& intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
			mResultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		}
		Bundle bundle = new Bundle();
		// The fragment's argument keys match the EXTRA values above, plus "default_result" for
		// preselected paths and the layout to inflate.
		bundle.putInt("max_select_count",mDefaultCount);
		bundle.putInt("select_count_mode", mChooseMode);
		bundle.putBoolean("show_camera", isShow);
		bundle.putStringArrayList("default_result",mResultList);
		bundle.putInt("layoutResId", R.layout.multi_image_selector_fragment);	
		MultiImageSelectorFragment multiImageSelectorFragment = new MultiImageSelectorFragment();
		multiImageSelectorFragment.setArguments(bundle);
		return multiImageSelectorFragment;
	}
	
	@Override
	protected int getLayoutRes() {
		return super.getLayoutRes();
	}	
		
	@Override
	public String getTitleText() {
		return getString(R.string.multi_image_selector);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLeftButton(R.drawable.arrow_white);
		// Only multi mode gets a done button.
		if (mChooseMode == MODE_MULTI) {
			setRightButton(getString(R.string.activity_photowall_done));
			mSubmitButton = getRightTextView();
			checkImageSize();
		}
	}

	private void checkImageSize() {
		if (mSubmitButton != null) {
			// Two of nine picked shows the done label with "(2/9)" and enables it; an empty list
			// shows the plain label, disabled.
			if (mResultList == null || mResultList.size() == 0) {
				mSubmitButton.setText(getString(R.string.activity_photowall_done));
				mSubmitButton.setEnabled(false);
			} else {
				mSubmitButton.setText(getString(R.string.activity_photowall_done) + "("+ mResultList.size() + "/" + mDefaultCount+ ")");
				mSubmitButton.setEnabled(true);
			}
		}
	} 

	@Override
	public void onSingleImageSelected(String path) {
		Intent data = new Intent();
		// Returns at once, whatever was already in the list is returned with the new path.
		mResultList.add(path);
		data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onImageSelected(String path) {
		// The contains check keeps a path from being added twice.
		if (!mResultList.contains(path)) {
			mResultList.add(path);
		}
		checkImageSize();
	}

	@Override
	public void onImageUnselected(String path) {
		if (mResultList.contains(path)) {
			mResultList.remove(path);
		}
		checkImageSize();
	}

	@Override
	public void onCameraShot(File imageFile) {
		// A null file is ignored; otherwise the shot is added and returned at once in either mode,
		// along with earlier picks.
		if (imageFile != null) {
			Intent data = new Intent();
			mResultList.add(imageFile.getAbsolutePath());
			data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void clickRightButton(View view) {
		// Does nothing with an empty list, matching the disabled button.
		if (mResultList != null && mResultList.size() > 0) {
			// 返回已选择的图片数据
			Intent data = new Intent();
			data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void clickLeftButton(View view) {
	    // Back discards all picks and returns no data.
	    setResult(RESULT_CANCELED);
       	finish();
	}
}
