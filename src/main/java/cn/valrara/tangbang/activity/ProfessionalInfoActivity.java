/*
 * Edits the signed-in user's profile. The screen fills its rows from the cached user in
 * UserManager, lets each row be changed through a dialog or a child screen, and sends all values
 * in one request to the set-user-info endpoint. Every edit sets needSave, and while it is set,
 * back navigation asks whether to save first. A successful save copies the values back into the
 * cached user and closes with RESULT_OK. Gender and birthday travel in view tags rather than
 * display text, so the tags are what get sent. The avatar has its own chain: picker (201), then
 * crop (2), upload, a profile update, and finally local content-provider rows rewritten with the
 * new head path.
 */
package cn.valrara.tangbang.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract.Topic;
import cn.valrara.tangbang.common.provider.ProviderContract.User2;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.UserBirthdayDialog;
import cn.valrara.tangbang.widget.UserInfoEditDialog;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.listener.UploadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfessionalInfoActivity extends BaseActivity {

	private ImageView headView;

	/**
	 * Set by every editor and cleared by a successful save; while true, back navigation shows the
	 * save prompt instead of leaving.
	 */
	private boolean needSave = false;
	/**
	 * Filled by the birthday dialog from the chosen year alone, through CommonUtils.getAge.
	 */
	private int age;
	private int illAge;

	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;
	private TextView tv_0;

	private TextView tv_6;
	private TextView tv_7;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_professional_info;
	}

	@Override
	protected void clickLeftButton() {
		// 返回
		onBackPressed();
	}

	@Override
	protected CharSequence getRightButtonText() {
		// 保存
		return "保存";
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected void clickRightButton() {
		// 保存
		doCommandSetUserInfo();
	}

	@Override
	protected void setupView() {

		initViews();
	}

	@Override
	public void onBackPressed() {

		// Yes in the prompt starts a save, and the save listener closes the screen only if the
		// server accepts it. No finishes at once and drops the edits, without setting a result.
		if (needSave) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						doCommandSetUserInfo();
					} else {
						finish();
					}
				}
			};
			DialogHelper.createAlertDialogWithButtons(
					ProfessionalInfoActivity.this, "提示",
					getString(R.string.need_save), getString(R.string.yes),
					getString(R.string.no), onClickListener);
		} else {
			// With nothing pending, the caller still gets RESULT_OK.
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	/**
	 * On a passing result, copies the shown values into the cached user, then closes. Gender and
	 * birthday are read from the view tags, not the displayed text. onFail shows the message.
	 */
	ApiResponseListener onSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject result,
				Map<String, String> requestParams) {
			// On a failing check nothing is copied, the screen stays open and needSave stays true.
			if (TangApi.checkResult(result)) {
				NewUser user = UserManager.getCurrentUser();
				needSave = false;// 是否保存个人信息标志
				user.nick_name = tv_1.getText().toString().trim();
				if (tv_3.getTag() != null) {
					user.gender = (String) tv_3.getTag();
				}

				if (tv_4.getTag() != null) {
					user.birthday = (String) tv_4.getTag();
				}
				user.description = tv_6.getText().toString().trim(); //描述
				user.areas_of_expertise = tv_7.getText().toString().trim(); //擅长

				ToastUtils.show(ProfessionalInfoActivity.this, "保存成功");
				if (null != alertDialog && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

				setResult(RESULT_OK);
				finish();
			}
		}

		@Override
		public void onFail(String message) {
			ToastUtils.show(ProfessionalInfoActivity.this, "保存失败：" + message);
		}
	};

	private void initViews() {
		if (null != mCenterTitleView) {
			mCenterTitleView.setText("个人信息");
		}

		// 性别单选按钮
		RadioGroup group = (RadioGroup) this.findViewById(R.id.choose_sex);
		// The first button means male and is tagged "1"; any other checked id means female and is
		// tagged "2". The tag, not the text, is what a save sends.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.choose_sex_0) {
					tv_3.setText("男");
					tv_3.setTag("1");
				} else {
					tv_3.setText("女");
					tv_3.setTag("2");
				}
				needSave = true;
			}
		});

		// 头像
		headView = (ImageView) findViewById(R.id.person_icon);
		setHeadView();
		headView.setOnClickListener(this);

		NewUser user = UserManager.getCurrentUser();

		tv_0 = (TextView) findViewById(R.id.tv_0);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_4 = (TextView) findViewById(R.id.tv_4);
		tv_6 = (TextView) findViewById(R.id.tv_6);
		tv_7 = (TextView) findViewById(R.id.tv_7);

		tv_0.setText(user.no);
		tv_1.setText(user.nick_name);
		tv_2.setText(user.phone);
		// An empty gender leaves the text blank, no tag set and no button checked, so no gender is
		// sent until the user picks one.
		if (TextUtils.isEmpty(user.gender)) {
			tv_3.setText("");
		} else {
			tv_3.setText(TextUtils.equals(user.gender, "1") ? "男" : "女");
			tv_3.setTag(user.gender);

			group.check(TextUtils.equals("1", user.gender) ? R.id.choose_sex_0
					: R.id.choose_sex_1);

			// group.check above fires the change listener, which sets needSave; this reset keeps
			// the loading of an existing gender from counting as an edit.
			needSave = false;
		}

		// Only the first ten characters are shown, and a shorter value leaves the text unset. The
		// full string is kept in the tag and sent back unchanged unless the birthday dialog
		// replaces it.
		if (user.birthday.length() >= 10) {
			tv_4.setText(user.birthday.substring(0, 10));
		}

		tv_4.setTag(user.birthday);

		tv_6.setText(user.description); //描述
		tv_7.setText(user.areas_of_expertise); //擅长

		findViewById(R.id.layout_1).setOnClickListener(this);
		findViewById(R.id.layout_3).setOnClickListener(this);
		findViewById(R.id.layout_4).setOnClickListener(this);

		findViewById(R.id.layout_6).setOnClickListener(this);
		findViewById(R.id.layout_7).setOnClickListener(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 300 is the nickname screen; a non-empty returned nickname replaces the row and marks the
		// profile as changed. An empty one is ignored.
		if (requestCode == 300) {
			if (null != data) {
				String tName = data.getStringExtra("nickname");
				if (!TextUtils.isEmpty(tName) && null != tv_1) {
					tv_1.setText(tName);
					needSave = true;
				}
			}
		} else {
			// A non-zero result code means the child finished. 201 is the image picker, whose
			// first selected path goes on to the crop screen; 2 is the crop result, whose bitmap
			// setData uploads.
			if (resultCode != 0) {
				if (201 == requestCode) {
					ArrayList<String> select_result = data
							.getStringArrayListExtra("select_result");
					//传入startPhotoZoom
					this.startPhotoZoom(Uri.fromFile(new File(select_result
							.get(0))));
				} else if (2 == requestCode) {
					if (data != null) {
						this.setData(data);
					}
				}
			}
		}
	}

	/**
	 * Takes the cropped bitmap from the "data" extra, which is there because startPhotoZoom asks
	 * for return-data. It writes the bitmap to face.jpg in the picture directory and uploads that
	 * file, and mUploadListener gets the outcome. Missing extras or a missing bitmap end without
	 * any message.
	 */
	private void setData(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo != null) {
				// 保存更新后的图片

				String path = AppConfig.picDir + "face.jpg";
				CommonUtils.saveBitmap(path, photo);
				TangApi.uploadImage(ProfessionalInfoActivity.this,
						"https://api.prod.example/im/api/v1/others/file_upload.json",
						UserManager.getUserToken(),
						"2", path, mUploadListener);
			}
		}
	}

	/**
	 * Builds the request from what is on screen, not from the cached user. Gender and birthday are
	 * added only when their tags are set. The reply goes to onSuccessListener.
	 */
	private void doCommandSetUserInfo() {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("user_session_key", UserManager.getUserToken());
		requestMap.put("nick_name", tv_1.getText().toString().trim());

		if (tv_3.getTag() != null) {
			requestMap.put("gender", (String) tv_3.getTag());
		}
		if (tv_4.getTag() != null) {
			requestMap.put("birthday", (String) tv_4.getTag());
		}

		requestMap.put("description", tv_6.getText().toString().trim()); //描述
		requestMap.put("areas_of_expertise", tv_7.getText().toString().trim()); //擅长

		TangApi.sendRequest(ProfessionalInfoActivity.this,
				"https://api.prod.example/im/api/v1/users/set_user_info.json",
				requestMap, onSuccessListener,
				false);
	}

	/**
	 * On upload success the returned path becomes the cached user's head and is stored in
	 * preferences under prefs_head_icon. Then the whole cached user is sent as a profile update.
	 */
	private UploadListener mUploadListener = new UploadListener() {
		@Override
		public void onSuccess(String path, String response) {
			try {
				UserManager.getCurrentUser().head = path;
				PrefHelper.putString2(ProfessionalInfoActivity.this,
						"prefs_head_icon", path);
				TangApi.setUserInfo(ProfessionalInfoActivity.this,
						UserManager.getCurrentUser(), new ApiResponseListener() {

							@Override
							public void onResponse(JSONObject result,
									Map<String, String> requestParams) {
								// Local rows change only after the server accepts the update:
								// user_head in the topic rows and head_icon in the User2 rows,
								// both matched on the current user id. The one ContentValues is
								// cleared between the two updates because the column names differ.
								if (TangApi.checkResult(result)) {
									ContentResolver cr = TangApp.instance
											.getContentResolver();
									ContentValues updateValues = new ContentValues(
											1);
									updateValues.put("user_head",
											UserManager.getCurrentUser().head);
									cr.update(Topic.contentUri, updateValues,
											"user_id=?",
											new String[] { UserManager
													.getUserId() });
									updateValues.clear();
									updateValues
											.put("head_icon",
													UserManager
															.getCurrentUser().head);
									cr.update(User2.contentUri, updateValues,
											"user_id=?",
											new String[] { UserManager
													.getUserId() });

									ToastUtils
											.show2(
													ProfessionalInfoActivity.this,
													R.string.update_success);

									// Redraws the avatar from the new head path.
									setHeadView();

								}
							}

							@Override
							public void onFail(String message) {
								ToastUtils.show(ProfessionalInfoActivity.this,
										"上传失败：" + message);
							}
						});
			} catch (Exception e) {
				// An exception while starting this chain is only printed, and the user sees no
				// message.
				e.printStackTrace();
			}
		}

		@Override
		public void onFail(String message, String response) {
			ToastUtils.show(ProfessionalInfoActivity.this, "上传失败：" + message);
			Log.d("devlog", "UploadListener onFail:" + message);
		}
	};

	@Override
	public void onClick(View v) {
		// Each editor changes only the screen and needSave; nothing reaches the server until a
		// save.
		switch (v.getId()) {
		case R.id.layout_1: {
			Intent intent = new Intent();
			intent.setClass(this, NicknameActivity.class);
			intent.putExtra("nickname", tv_1.getText().toString());
			intent.putExtra("modify", true);
			this.startActivityForResult(intent, 300);
			break;
		}
		case R.id.layout_2: {
			UserInfoEditDialog dialog = new UserInfoEditDialog(this, 1, tv_2
					.getText().toString());
			dialog.setOnOKClickListener(new UserInfoEditDialog.OnOKClickListener() {

				@Override
				public void onOKClick(View v, String content) {
					// A value that fails the phone check is refused with a toast, and the row
					// keeps its old text.
					if (!CommonUtils.isPhoneNumber(content)) {// 手机号码格式不对
						ToastUtils.show2(ProfessionalInfoActivity.this,
								R.string.at_least_1_character);
					} else {
						tv_2.setText(content);
						needSave = true;
					}
				}
			});
			dialog.show();
			break;
		}
		case R.id.layout_4: {
			String patient_birthday = "";
			// The dialog starts from the tagged birthday, or from an empty string when none is
			// set.
			if (tv_4.getTag() != null) {
				patient_birthday = (String) tv_4.getTag();
			}
			UserBirthdayDialog dialog = new UserBirthdayDialog(this,
					patient_birthday);
			dialog.setOnOKClickListener(new UserBirthdayDialog.OnOKClickListener() {

				@Override
				public void onOKClick(View v, String year, String month,
						String day) {
					// Only a result of -1 from compareDates against the current date-time is
					// accepted; any other result shows the toast and keeps the old birthday.
					if (CommonUtils.compareDates(year + "-" + month + "-" + day,
							CommonUtils.getCurrentDateTime()) != -1) {
						ToastUtils.show2(ProfessionalInfoActivity.this,
								"出生时间不能超过今天");
					} else {
						ProfessionalInfoActivity.this.age = Integer
								.parseInt(CommonUtils.getAge(year));
						// The parts are joined as year-month-day exactly as the dialog gives them,
						// and the joined value becomes both the shown text and the tag that a save
						// sends.
						String content = year + "-" + month + "-" + day;

						tv_4.setText(content);
						tv_4.setTag(content);
						needSave = true;
					}
				}
			});
			dialog.show();
			break;
		}
		case R.id.layout_6: {
			UserInfoEditDialog dialog = new UserInfoEditDialog(this, 0, tv_6
					.getText().toString());
			dialog.setOnOKClickListener(new UserInfoEditDialog.OnOKClickListener() {

				@Override
				public void onOKClick(View v, String content) {
					tv_6.setText(content); //描述
					needSave = true;
				}
			});
			dialog.show();
			break;
		}
		case R.id.layout_7: {
			UserInfoEditDialog dialog = new UserInfoEditDialog(this, 0, tv_7
					.getText().toString());
			dialog.setOnOKClickListener(new UserInfoEditDialog.OnOKClickListener() {

				@Override
				public void onOKClick(View v, String content) {
					tv_7.setText(content); //擅长
					needSave = true;
				}
			});
			dialog.show();
			break;
		}
		case R.id.person_icon: // 头像
			// The picker runs with select_count_mode 0, and its result comes back under request
			// code 201 in onActivityResult.
			startActivityForResult(new Intent(this,
					MultiImageSelectorActivity.class)
					.putExtra("select_count_mode", 0)
					.putExtra("center_title",
							getString(R.string.picture)),
					201);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the system crop action for a 1:1 crop scaled to 200 by 200, returned inline as a bitmap
	 * under request code 2. From API 19 the uri is first resolved to a real file path and passed
	 * as a file uri.
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
			return;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= 19) {
			String realPath = BitmapFileUtil.getRealPath(this, uri);
			intent.setDataAndType(Uri.fromFile(new File(realPath)), "image/*");
		} else {
			intent.setDataAndType(uri, "image/*");
		}
		intent.putExtra("crop", "true");
		// 设置宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// 设置裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);

		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	private Dialog alertDialog = null;

	/**
	 * Does nothing until the head view exists and the user is logged in. The fallback image is the
	 * male one for gender "1" and the female one for anything else. An empty head or the literal
	 * text "null" shows the fallback at once; otherwise Glide loads the head and shows the
	 * fallback on error.
	 */
	public void setHeadView() {
		if (null != headView
				&& UserManager.getCurrentUser().isLogin()) {
			int defaultHead = TextUtils.equals(
					UserManager.getCurrentUser().gender, "1") ? R.drawable.user_default_head_man
					: R.drawable.user_default_head_woman;
			String head = UserManager.getCurrentUser().head;
			if (TextUtils.isEmpty(head) || head.equals("null")) {
				headView.setImageResource(defaultHead);
			} else {
				Glide.with(TangApp.instance).load(head).centerCrop().error(defaultHead).into(headView);
			}
		}
	}

}
