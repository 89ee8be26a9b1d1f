/*
 * Shows device images from MediaStore in a grid, where the user can pick one or several, filter by
 * folder or take a photo; each pick is reported to the host activity through
 * OnImageSelectedListener. setupViews reads the arguments and builds both adapters.
 * onActivityCreated starts the loader, and onLoadFinished fills allImages and groups it into
 * folders. The folder popup swaps the grid's contents. A grid tap opens the camera, reports a
 * single pick, or toggles a name in resultList; resultList is kept across folder switches and
 * reapplied each time the grid's list is replaced.
 */
package com.support.libs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.adapter.FolderAdapter;
import com.support.libs.adapter.ImageGridAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.model.FileItem;
import com.support.libs.model.Group;
import com.support.libs.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片选择：相册图片的网格，可按文件夹筛选，可拍照。选择结果报告给宿主 Activity。
 */
public class MultiImageSelectorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private static final int REQUEST_CAMERA = 100;

    public interface OnImageSelectedListener {
        void onSingleImageSelected(String path);

        void onImageSelected(String path);

        void onImageUnselected(String path);

        void onCameraShot(File imageFile);
    }

    /**
     * Set from the host activity in onAttach; a host that does not implement the interface fails
     * there with ClassCastException.
     */
    private OnImageSelectedListener listener;
    private ImageGridAdapter imageAdapter;
    private FolderAdapter folderAdapter;
    private TextView categoryButton;
    /**
     * Every loaded image, newest first. The adapter only ever receives copies, so filtering by
     * folder leaves this list unchanged.
     */
    private final List<FileItem> allImages = new ArrayList<FileItem>();
    /**
     * Selected names in the order they were picked; seeded from default_result only in mode 1.
     */
    private ArrayList<String> resultList = new ArrayList<String>();
    private int maxCount;
    /**
     * In mode 0 a tap reports one image at once; in mode 1 taps toggle a multi-selection capped at
     * maxCount.
     */
    private int mode;
    private boolean showCamera;
    /**
     * The file the camera was told to write to, held until onActivityResult handles it.
     */
    private File cameraFile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnImageSelectedListener) activity;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.multi_image_selector_fragment;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        Bundle args = getArguments();
        // Defaults when an argument is absent: at most 9 images, mode 1, camera cell shown.
        maxCount = args.getInt("max_select_count", 9);
        mode = args.getInt("select_count_mode", 1);
        showCamera = args.getBoolean("show_camera", true);
        if (mode == 1 && args.getStringArrayList("default_result") != null) {
            resultList = new ArrayList<String>(args.getStringArrayList("default_result"));
        }

        imageAdapter = new ImageGridAdapter(mContext, new ArrayList<FileItem>(), showCamera);
        imageAdapter.setShowSelectMark(mode == 1);
        GridView grid = (GridView) rootView.findViewById(R.id.lib_image_grid);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(this);

        folderAdapter = new FolderAdapter(mContext, new ArrayList<Group>(), R.layout.lib_folder_item_layout);
        categoryButton = (TextView) rootView.findViewById(R.id.lib_category_btn);
        categoryButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        if (v == categoryButton) {
            final ListPopupWindow popup = new ListPopupWindow(mContext);
            popup.setAdapter(folderAdapter);
            popup.setAnchorView(categoryButton);
            popup.setModal(true);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popup.dismiss();
                    folderAdapter.setSelectedIndex(position);
                    Group folder = folderAdapter.getFolder(position);
                    categoryButton.setText(folder == null ? getString(R.string.folder_all) : folder.name);
                    // A null folder stands for the all-images view, and only that view gets the
                    // camera cell.
                    imageAdapter.setShowCamera(folder == null && showCamera);
                    imageAdapter.setImages(new ArrayList<FileItem>(folder == null ? allImages : folder.items));
                    // Marks the current picks again on the newly set list.
                    imageAdapter.selectImages(resultList);
                }
            });
            popup.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item is treated as the camera cell.
        FileItem item = imageAdapter.getItemAt(position);
        if (item == null) {
            openCamera();
        } else if (mode == 0) {
            listener.onSingleImageSelected(item.name);
        } else if (resultList.contains(item.name)) {
            resultList.remove(item.name);
            imageAdapter.toggleSelection(item);
            listener.onImageUnselected(item.name);
        } else if (resultList.size() >= maxCount) {
            ToastUtils.show(mContext, "最多只能选择" + maxCount + "张图片");
        } else {
            resultList.add(item.name);
            imageAdapter.toggleSelection(item);
            listener.onImageSelected(item.name);
        }
    }

    private void openCamera() {
        File dir = new File(StoragePaths.picDir);
        dir.mkdirs();
        // A timestamped name gives each shot its own file in the pictures directory.
        cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        // If no app can handle the capture intent, nothing is started and a toast is shown
        // instead.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            ToastUtils.show(mContext, "没有可用的相机");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && cameraFile != null) {
            // A cancelled shot or a missing file leads to deleting the reserved file instead of
            // reporting it.
            if (resultCode == Activity.RESULT_OK && cameraFile.exists()) {
                listener.onCameraShot(cameraFile);
            } else {
                cameraFile.delete();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows with a positive size, newest first. Column 0 is the file path and column 1 the
        // size, which is how onLoadFinished reads them.
        return new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE},
                MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // Cleared first because the loader can deliver a new cursor more than once, for example
        // when the media store changes.
        allImages.clear();
        Map<String, Group> folders = new LinkedHashMap<String, Group>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            File file = new File(path);
            // Rows whose file is no longer on disk are skipped.
            if (!file.exists()) {
                continue;
            }
            File dir = file.getParentFile();
            FileItem item = new FileItem(path, dir.getAbsolutePath(), cursor.getLong(1));
            allImages.add(item);
            // Groups are keyed by item.path and kept in first-seen order. Because rows come newest
            // first, folders are ordered by their newest image, and that image becomes the group's
            // item.
            Group group = folders.get(item.path);
            if (group == null) {
                group = new Group();
                group.key = item.path;
                group.name = dir.getName();
                group.item = item;
                group.items = new ArrayList<FileItem>();
                folders.put(item.path, group);
            }
            group.items.add(item);
        }
        imageAdapter.setImages(new ArrayList<FileItem>(allImages));
        imageAdapter.selectImages(resultList);
        folderAdapter.setFolders(new ArrayList<Group>(folders.values()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
