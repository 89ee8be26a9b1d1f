/*
 * Image picker fragment that shows chosen pictures as thumbnails in a grid and reports their saved
 * file paths. mList holds saved paths and mBitmapList holds the thumbnails. A gallery or camera
 * result decodes the picked image, adds a 200x200 thumbnail, saves the full bitmap under a
 * timestamped name in AppConfig.picDir and appends that path. Paths already in mList when the view
 * is created are downloaded in the background, and their bitmaps are appended as each download
 * finishes. Additions, removals and clears call notifyChanged, which refreshes GridImageAdapter
 * and hands the path list to the OnPicChangeListener.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicFragment extends BaseFragment {

    /**
     * Limit checked against mBitmapList before a picker opens: with 2 thumbnails held, a click
     * shows the too_many_pic message formatted with 2 instead.
     */
    private static final int MAX_IMG_COUNT = 2;

    /**
     * Request codes that onActivityResult uses to tell the gallery result from the camera result.
     */
    private static final int ACTION_REQUEST_GALLERY = 1000;
    private static final int ACTION_REQUEST_CAMERA = 1001;

    private GridView mGridView;
    Context mContext;
    private GridImageAdapter mAdapter;
    String mImgPath;
    String mBasePath;
    /**
     * Saved image paths; the delete button removes the same position from this list and from
     * mBitmapList.
     */
    List mList = new ArrayList();
    /**
     * Thumbnails shown by the grid; its size is both the adapter count and the value checked
     * against the limit.
     */
    ArrayList mBitmapList = new ArrayList();
    private OnPicChangeListener onPicChangeListener;
    ScaleAnimation animation;

    /**
     * Receives mList itself after each notifyChanged.
     */
    public interface OnPicChangeListener {

        void onPicChange(List picPaths);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pic, container, false);

        // Press feedback shared by both buttons: it shrinks the view from full size to 90% around
        // its bottom-right corner over 500 ms.
        animation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(500);

        mContext = getActivity();
        mBasePath = AppConfig.picDir;

        mGridView = (GridView) rootView.findViewById(R.id.gv_img);
        mAdapter = new GridImageAdapter(this);
        mGridView.setAdapter(mAdapter);
        // The thumbnails are rebuilt from mList each time the view is created, with one background
        // download per stored path.
        mBitmapList.clear();
        for (int i = 0; i < mList.size(); i++) {
            ImageDownloadTask task = new ImageDownloadTask(this, i);
            task.execute((String) mList.get(i));
        }

        TextView mCameraTv = (TextView) rootView.findViewById(R.id.tv_camera);
        TextView mImgTv = (TextView) rootView.findViewById(R.id.tv_img);

        // The tv_camera view opens a system chooser for image content, and the result is handled
        // as ACTION_REQUEST_GALLERY.
        mCameraTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                if (mBitmapList.size() >= MAX_IMG_COUNT) {
                    String msg = String.format(getResources().getString(R.string.too_many_pic), MAX_IMG_COUNT);
                    ToastUtils.showToast(mContext, msg);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                Intent chooser = Intent.createChooser(intent, "Choose a Picture");
                startActivityForResult(chooser, ACTION_REQUEST_GALLERY);
            }
        });

        // The tv_img view launches image capture, telling the camera app to write to tmp.jpg in
        // the picture directory, which is created first if missing.
        mImgTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                if (mBitmapList.size() >= MAX_IMG_COUNT) {
                    String msg = String.format(getResources().getString(R.string.too_many_pic), MAX_IMG_COUNT);
                    ToastUtils.showToast(mContext, msg);
                    return;
                }
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Every capture goes to the same tmp.jpg; onActivityResult re-saves it under a
                // timestamped name so each kept picture has its own file.
                mImgPath = mBasePath + "tmp.jpg";
                File file = new File(mImgPath);
                try {
                    File filePath = new File(AppConfig.picDir);
                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }
                } catch (Exception e) {

                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(cameraIntent, ACTION_REQUEST_CAMERA);
            }
        });

        return rootView;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    protected boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through to the superclass with no change to the lists.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTION_REQUEST_GALLERY) {
                Uri selectedImageUri = data.getData();
                Log.i("tag", "selectedImageUri=" + selectedImageUri.toString());
                // The content Uri is resolved to a file path so the full image can be decoded,
                // cropped and scaled to a 200x200 centre thumbnail, and copied into the picture
                // directory.
                String picPath = BitmapFileUtil.getRealPath(mContext, selectedImageUri);
                Bitmap bitmap = BitmapDecoder.decodeFile(picPath);
                mImgPath = mBasePath + System.currentTimeMillis() + ".jpg";

                Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200, 0);
                mBitmapList.add(newBitmap);
                saveImage(mBasePath, mImgPath, bitmap);

                notifyChanged();
            } else if (requestCode == ACTION_REQUEST_CAMERA) {
                // mImgPath still names tmp.jpg here, as set when the capture was launched; it is
                // replaced by a timestamped path only after decoding.
                Bitmap bitmap = BitmapDecoder.decodeFile(mImgPath);
                Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200, 0);
                mBitmapList.add(newBitmap);
                mImgPath = mBasePath + System.currentTimeMillis() + ".jpg";
                saveImage(mBasePath, mImgPath, bitmap);
                notifyChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates basepath if needed, writes the bitmap to picPath and appends picPath to mList; an
     * IOException while saving is only printed, and the path is appended either way.
     */
    private void saveImage(String basepath, String picPath, Bitmap bitmap) {
        try {
            File file = new File(basepath);
            if (!file.exists()) {
                file.mkdirs();
            }
            BitmapFileUtil.saveBitmap(picPath, bitmap);

        } catch (IOException e) {
            e.printStackTrace();
        }
        mList.add(picPath);

    }

    /**
     * Empties both lists, recycling each thumbnail first, then refreshes the grid and reports an
     * empty path list.
     */
    public void clearPicturePaths() {
        mList.clear();
        for (int i = 0; i < mBitmapList.size(); i++) {
            Bitmap bmp = (Bitmap) mBitmapList.get(i);
            if (bmp != null) {
                bmp.recycle();
            }
        }
        mBitmapList.clear();
        notifyChanged();
    }

    /**
     * @return Bitmap路径数组
     */
    public List getPicturePaths() {
        // Returns the field itself, so the caller sees later additions and removals.
        return mList;
    }

    /**
     * 图片加载器
     *
     *
     */
    class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
        private int position;

        ImageDownloadTask(PicFragment mContext, int index) {
            position = index;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }

        /**
         * Runs off the main thread; the bitmap from downloadBitmap is then passed to onPostExecute
         * on the main thread.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return BitmapDecoder.downloadBitmap(params[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Bitmaps are appended in completion order, and a null result is still added; getView
            // skips drawing it.
            mBitmapList.add(bitmap);
            notifyChanged();
        }

    }

    /**
     * Grid adapter that reads straight from the fragment's mBitmapList; getItem and getItemId both
     * return the position.
     */
    class GridImageAdapter extends BaseAdapter {

        final PicFragment fragment;

        GridImageAdapter(final PicFragment picFragment) {
            this.fragment = picFragment;
        }

        @Override
        public int getCount() {
            return fragment.mBitmapList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup paramViewGroup) {
            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView, so the delete
                // listener below is rebound on every call to point at the current position.
                convertView = LayoutInflater.from(fragment.mContext).inflate(R.layout.gridview_item_imageview, null);
            }
            ImageView mDrawImageView = (ImageView) convertView.findViewById(R.id.imageview);
            View mDelImageView = convertView.findViewById(R.id.delimgview);
            mDelImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting recycles the thumbnail, removes the same index from mList and
                    // mBitmapList, and refreshes the grid.
                    Bitmap bmp = (Bitmap) fragment.mBitmapList.get(position);
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    fragment.mList.remove(position);
                    fragment.mBitmapList.remove(position);
                    fragment.notifyChanged();
                }
            });

            Bitmap bitmap = (Bitmap) fragment.mBitmapList.get(position);
            if (bitmap != null) {
                mDrawImageView.setImageBitmap(bitmap);
            }
            return convertView;
        }
    }

    /**
     * Creates the adapter if none exists yet, otherwise redraws the grid, then passes the current
     * mList to the listener if one is set.
     */
    final void notifyChanged() {
        if (mAdapter == null) {
            mAdapter = new GridImageAdapter(this);
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if (onPicChangeListener != null) {
            onPicChangeListener.onPicChange(mList);
        }
    }

    @Override
    public void onDestroy() {
        // Frees all thumbnails and forgets the paths when the fragment is destroyed, without
        // notifying the listener.
        super.onDestroy();
        mList.clear();
        for (int i = 0; i < mBitmapList.size(); i++) {
            Bitmap bmp = (Bitmap) mBitmapList.get(i);
            if (bmp != null) {
                bmp.recycle();
            }
        }
        mBitmapList.clear();
    }

    public void setOnPicChangeListener(OnPicChangeListener changeListener) {
        onPicChangeListener = changeListener;
    }

}
