/*
 * Keeps a list of at most two picked image paths, shown in a grid inside a panel whose height
 * comes from the arguments. Either input button opens the multi-image picker. The first path it
 * returns is decoded and re-saved as a new timestamped JPEG in the temp directory, and that copy's
 * path is appended. Tapping a grid cell removes that path. Every change goes through
 * notifyChanged, which refreshes the adapter and passes the same live list to the listener.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.PhotoSelectAdapter;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ImageUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.fragment.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final int ACTION_REQUEST_GALLERY = 1000;//通过相册上传图片
    private static final int ACTION_REQUEST_CAMERA = 1001;//使用相机拍照
    public static final String EXTRA_RESULT = "select_result";
    private static final String CAMERA_PATH = AppConfig.tempDir + "tmp.jpg";//拍照图片的临时文件名称
    private static final int REQUEST_GET_IMAGE = 202;
    private ArrayList<String> mImages;
    private GridView mGridView;
    private PhotoSelectAdapter mAdapter;
    private OnPhotoChangeListener mChangeListener;
    private RelativeLayout layout;
    /**
     * Panel height in pixels, applied as the layout height in onCreateView.
     */
    private int height;

    /**
     * emogiVisiable is stored under "height" and becomes the panel height; the layout id travels
     * in the same bundle.
     */
    public static PhotoFragment newInstance(ArrayList<String> images, int emogiVisiable) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle bundle = new Bundle(3);
        bundle.putStringArrayList("images", images);
        bundle.putInt("height", emogiVisiable);
        bundle.putInt("layoutResId", R.layout.fragment_chat_pic);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImages = getArguments().getStringArrayList("images");
        height = getArguments().getInt("height");
        // Guarantees a list so later add, remove and clear calls work when no images were passed.
        if (mImages == null) {
            mImages = new ArrayList<String>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mGridView = (GridView) view.findViewById(R.id.img_grid);
        layout = (RelativeLayout) view.findViewById(R.id.photo_layout);
        // Replaces the panel's layout params so it fills the width at the requested height.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));

        // The adapter gets the same list instance, so removals and additions show once
        // notifyChanged runs.
        mAdapter = new PhotoSelectAdapter(getActivity(), mImages);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        view.findViewById(R.id.ib_input_pic).setOnClickListener(this);
        view.findViewById(R.id.ib_input_camera).setOnClickListener(this);
        // On devices flagged as Samsung the camera button is hidden, leaving only the gallery
        // button.
        if (AppConfig.isSamsung) {
            view.findViewById(R.id.ib_input_camera).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list are ignored, so only a cell that holds a path can remove one.
        if (position >= 0 && position < mImages.size()) {
            mImages.remove(position);
            notifyChanged();
        }
    }

    public void clearPicturePaths() {
        mImages.clear();
        notifyChanged();
    }

    private void notifyChanged() {
        // The adapter is null until onCreateView runs, so changes made earlier only reach the
        // listener.
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
        if (mChangeListener != null) {
            mChangeListener.onPicChange(mImages);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ib_input_camera:
            case R.id.ib_input_pic:
                // Both buttons share one limit: with two paths already held, a toast is shown and
                // no picker opens.
                if (mImages.size() >= 2) {
                    String be_home_page = getString(R.string.too_pictures, 2);
                    ToastUtils.showToast(getActivity(), be_home_page);
                    return;
                }
                // Both buttons open the same picker under request code 202.
                startActivityForResult(new Intent(mContext, MultiImageSelectorActivity.class).putExtra("select_count_mode", 0).putExtra("center_title", getString(R.string.picture)), REQUEST_GET_IMAGE);
                break;
            default:
                break;
        }
    }

    private void saveImage(String path, Bitmap bitmap) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            BitmapFileUtil.saveBitmap(path, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected path is used.
        if (resultCode == Activity.RESULT_OK) {
            // The request code is not checked, so any OK result is read as a picker result.
            ArrayList<String> imagePathList = data.getStringArrayListExtra("select_result");
            String imagePath = imagePathList.get(0);
            if (!TextUtils.isEmpty(imagePath)) {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageUtils.decodeFile(imagePath);
                    if (null != bitmap && !bitmap.isRecycled()) {
                        // A timestamped name gives each pick its own file, and the user's original
                        // image is left untouched.
                        String imagePath1 = AppConfig.tempDir + System.currentTimeMillis() + ".jpg";
                        CommonUtils.saveBitmap(imagePath1, bitmap);
                        mImages.add(imagePath1);
                        notifyChanged();
                    } else {
                        ToastUtils.show(getActivity(), "获取图片失败!");
                    }
                } catch (Throwable e) {
                    // Throwable also covers an OutOfMemoryError while decoding, which ends in the
                    // same failure toast.
                    e.printStackTrace();
                    ToastUtils.show(getActivity(), "获取图片失败!");
                } finally {
                    if (bitmap != null) {
                        // The decoded bitmap is released after saving and on failure alike, since
                        // only the saved file is kept.
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    public interface OnPhotoChangeListener {
        public void onPicChange(ArrayList<String> images);
    }

    /**
     * Returns the live list, so callers see, and can alter, the fragment's own paths.
     */
    public List<String> getPicturePaths() {
        return mImages;
    }

    public void setOnPhotoChangeListener(OnPhotoChangeListener changeListener) {
        this.mChangeListener = changeListener;
    }
}
