/*
 * Runs a photo upload step. The user picks an image from the gallery or the camera, the screen
 * shows a downsampled copy, and the upload button sends the saved file to the file-upload
 * endpoint. A successful upload opens Protocol2Activity with the returned url and the from value,
 * under request code 100. What that screen returns is handed to this screen's caller under result
 * code 1000. The skip button either returns to a role-select caller or opens MainActivity, and
 * both ways store doctor_finish as false.
 */
package cn.valrara.tangbang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ImageUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.UploadListener;

import java.io.File;

public class Protocol1Activity extends BaseActivity {
	/* 请求码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final int SELECT_PIC_KITKAT = 3;
	private static final String IMAGE_FILE_NAME = "face.jpg";
	/**
	 * The camera writes into this fixed file, and the camera result is read back from this path
	 * rather than from the returned intent.
	 */
	private static final String CAMERA_PATH = AppConfig.tempDir + "tmp.jpg";

	private ImageView mImage;
	private Button mBtnUpload;

	private String mFrom;
	/**
	 * Path of the last pick that was saved successfully; upload is refused while it is empty.
	 */
	private String mImagePath;

	/**
	 * Used as a result code, not a request code, when results are handed back to the caller.
	 */
	private static final int ACTION_REQUEST_GALLERY = 1000;

	@Override
	protected void clickRightButton() {
		super.clickRightButton();
		// When opened from role selection, returns finish=false to that screen; otherwise goes to
		// the main screen.
		if (TextUtils.equals(mFrom, "role_select")) {
			Intent i = new Intent();
			i.putExtra("finish", false);
			PrefHelper.putBoolean2(this, "doctor_finish", false);
			setResult(ACTION_REQUEST_GALLERY, i);
			finish();
		} else {
			changeToMainActivity(false);
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.regist_prodocol_page1_layout;
	}

	@Override
	protected CharSequence getRightButtonText() {
		return getString(R.string.login_skip);
	}

	private String[] items = { "图库", "拍照" };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed child results are ignored, except from the next step (100), whose
		// data is passed on before this screen closes.
		if (resultCode != RESULT_OK) {
			if (requestCode == 100) {
				setResult(ACTION_REQUEST_GALLERY, data);
				finish();
			}
			return;
		}
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
		case CAMERA_REQUEST_CODE:
		case SELECT_PIC_KITKAT:
			String path = null;
			if (requestCode == CAMERA_REQUEST_CODE) {
				try {
					path = CAMERA_PATH;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Gallery picks arrive as a uri that is resolved to a file path.
				path = BitmapFileUtil
						.getRealPath(this, data.getData());
			}
			if (!TextUtils.isEmpty(path))
				try {
					// The decoded image is saved again under a new timestamped name in the temp
					// directory, so each pick gets its own file. A copy decoded for 300 by 300
					// through the app image cache is what gets shown.
					Bitmap bitmap = ImageUtils.decodeFile(path);
					if (bitmap == null || bitmap.isRecycled()) {
						ToastUtils.show(Protocol1Activity.this, "获取图片失败!");
						return;
					}

					final String picPath = AppConfig.tempDir
							+ System.currentTimeMillis()
							+ ".jpg";

					CommonUtils.saveBitmap(picPath, bitmap);

					Bitmap tagetBitmap = BitmapDecoder.decodeSampled(
							picPath, 300, 300, TangApp.instance.getImageCache());
					mImage.setImageBitmap(tagetBitmap);
					mImagePath = picPath;
				} catch (Throwable e) {
					e.printStackTrace();
					ToastUtils.show(Protocol1Activity.this, "获取图片失败!");
				}
			break;
		// A successful result from the next step is passed on, but this screen stays open, unlike
		// the cancel path above.
		case 100:
			setResult(ACTION_REQUEST_GALLERY, data);
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_pic:
			showSettingFaceDialog();
			break;
		case R.id.upload_btn:
			if (!TextUtils.isEmpty(mImagePath)) {
				TangApi.uploadImage(Protocol1Activity.this,
						"https://api.prod.example/im/api/v1/others/file_upload.json",
						UserManager.getUserToken(),
						"2", mImagePath, mUploadListener);
			} else {
				ToastUtils.show(this, "请先选择照片");
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setupView() {
		PrefHelper.putBoolean2(this, "doctor_start", true);
		mFrom = getIntent().getStringExtra("from");
		initView();
	}

	private void changeToMainActivity(boolean isFinished) {
		Intent mIntent = new Intent(Protocol1Activity.this, MainActivity.class);
		// CLEAR_TOP brings an existing main screen forward and closes the screens above it.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("isFinished", isFinished);
		PrefHelper.putBoolean2(this, "doctor_finish", isFinished);
		startActivity(mIntent);
		finish();
	}

	private void initView() {
		mImage = (ImageView) findViewById(R.id.upload_pic);
		mImage.setOnClickListener(this);
		mBtnUpload = (Button) findViewById(R.id.upload_btn);
		mBtnUpload.setOnClickListener(this);
	}

	private void showSettingFaceDialog() {

		new AlertDialog.Builder(this).setTitle("图片来源")
				.setCancelable(true)
				.setItems(items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent it = new Intent(
											Intent.ACTION_GET_CONTENT);
									it.addCategory(Intent.CATEGORY_OPENABLE);
									it.setType("image/*");
									// From API 19 the pick uses its own request code, and
									// onActivityResult handles both codes the same way.
									if (Build.VERSION.SDK_INT >= 19) {
										startActivityForResult(it,
												SELECT_PIC_KITKAT);
									} else {
										startActivityForResult(it, 0);
									}
									break;
								case 1:
									Intent mIntent1 = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									try {
										// A failure to create the directory is ignored, and the
										// camera is started anyway.
										File filePath = new File(
												AppConfig.picDir);
										if (!filePath.exists()) {
											filePath.mkdirs();
										}
									} catch (Exception e) {
									}
									// 指定调用相机拍照后照片的储存路径
									mIntent1.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(CAMERA_PATH)));
									startActivityForResult(mIntent1,
											CAMERA_REQUEST_CODE);
									break;
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private UploadListener mUploadListener = new UploadListener() {
		@Override
		public void onSuccess(String path, String response) {
			try {
				Intent intent = new Intent();
				// The path returned by the upload is forwarded to the next step together with
				// mFrom.
				intent.putExtra("url", path);
				intent.putExtra("from", mFrom);
				intent.setClass(Protocol1Activity.this, Protocol2Activity.class);
				startActivityForResult(intent, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFail(String message, String response) {
			ToastUtils.show(Protocol1Activity.this, "上传失败：" + message);
		}
	};
}
