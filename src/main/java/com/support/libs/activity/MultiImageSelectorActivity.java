/*
 * Hosts MultiImageSelectorFragment and collects the chosen image paths. The setup comes from
 * intent extras read in createFragment, which BaseActivity.onCreate calls before setupView and
 * before the menu is built, so those fields are ready when the hooks read them. Single selection
 * and camera shots finish at once. Multi selection accumulates through onImageSelected and
 * onImageUnselected and is returned by clickRight2Button. Every success returns the path list
 * under "select_result" with RESULT_OK. The back button returns RESULT_CANCELED.
 */
package com.support.libs.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.support.libs.R;
import com.support.libs.fragment.MultiImageSelectorFragment;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends BaseActivity implements MultiImageSelectorFragment.OnImageSelectedListener {
    private int maxSelectCount;
    private int selectCountMode;
    private ArrayList<String> selectedImages = new ArrayList<>();
    private String centerTitle;
    private boolean showRightText;

    protected int getLeftButtonResId() {
        return R.drawable.ic_back;
    }

    /**
     * 完成按钮
     */
    private void updateFinishItem() {
        // The menu may not exist yet when the fragment reports its first selection, so this
        // returns early.
        if (mToolbar.getMenu().size() == 0) {
            return;
        }
        // BaseActivity hides this first item because no second-button getter is overridden here. A
        // selection change makes it visible.
        MenuItem item = mToolbar.getMenu().getItem(0);
        item.setVisible(true);
        if (item != null) {
            if (selectedImages == null || selectedImages.size() == 0) {
                item.setTitle(R.string.finish);
            } else {
                // For example, 3 picks with a limit of 9 show the finish string followed by
                // "(3/9)".
                item.setTitle(getString(R.string.finish)+ "(" + selectedImages.size() + "/" + maxSelectCount + ")");
                item.setEnabled(true);
            }
        }
    }

    @Override
    public void onCameraShot(File imageFile) {
        if (imageFile != null) {
            Intent data = new Intent();
            // The camera file is appended to any paths already picked, so they are returned
            // together.
            selectedImages.add(imageFile.getAbsolutePath());
            data.putStringArrayListExtra("select_result", selectedImages);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onSingleImageSelected(String path) {
        Intent data = new Intent();
        selectedImages.add(path);
        data.putStringArrayListExtra("select_result", selectedImages);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageSelected(String path) {
        // Repeated selections of the same path are ignored, which keeps the count in the title
        // accurate.
        if (!selectedImages.contains(path)) {
            selectedImages.add(path);
        }
        updateFinishItem();
    }

    @Override
    public void onImageUnselected(String path) {
        if (selectedImages.contains(path)) {
            selectedImages.remove(path);
        }
        updateFinishItem();
    }

    @Override
    protected void clickLeftButton() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void clickRight2Button() {
        // With nothing selected the tap does nothing and the activity stays open.
        if (selectedImages != null && selectedImages.size() > 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra("select_result", selectedImages);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected Fragment createFragment(){
        boolean showCamera;
        Intent intent = getIntent();
        // Defaults to 9 images and mode 1 when the caller omits these extras.
        maxSelectCount = intent.getIntExtra("max_select_count", 9);
        selectCountMode = intent.getIntExtra("select_count_mode", 1);
        centerTitle = intent.getStringExtra("center_title");
        showRightText = intent.getBooleanExtra("right_text_or_button", false);
        showCamera = intent.getBooleanExtra("show_camera", true);
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            if (TextUtils.equals("SM-N9008", model)) {
                showCamera = false;// camera disabled on this model
            }
        }

        // Default selected images
        if (selectCountMode == 1 && intent.hasExtra("default_list")) {
            // Preselected paths are honoured only in mode 1. They become the working list that
            // later picks are added to.
            selectedImages = intent.getStringArrayListExtra("default_list");
        }

        Bundle bundle = new Bundle();
        bundle.putInt("max_select_count", maxSelectCount);
        bundle.putInt("select_count_mode", selectCountMode);
        bundle.putBoolean("show_camera", showCamera);
        // The fragment receives the same list as its initial selection.
        bundle.putStringArrayList("default_result", selectedImages);

        MultiImageSelectorFragment fragment = new MultiImageSelectorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupView() {
        if (!TextUtils.isEmpty(centerTitle)) {
            setTitleText(centerTitle);
        }
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected CharSequence getRightButtonText() {
        // BaseActivity.onCreateOptionsMenu reads this for the second menu item. The flag is
        // already set because createFragment ran earlier in onCreate.
        if (!showRightText) {
            return null;
        } else {
            return getString(R.string.finish);
        }
    }
}
