/*
 * Shows the logged-in user's profile and lets the user edit it, save it to the server and replace
 * the avatar. setupView builds the option lists, loads the cached user and calls initViews, which
 * fills each row's text and, for coded fields, stores the server code in the view's tag. Row
 * clicks open dialogs or activities whose callbacks rewrite that text and tag and set needSave;
 * nothing is sent until doCommandSetUserInfo runs from the save button or the back prompt. On
 * success, onSuccessListener copies the view values back into the cached user and finishes. Avatar
 * changes run from capture or picker, through crop in onActivityResult, to setData and
 * mUploadListener.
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Complication;
import cn.valrara.tangbang.model.KeyValue;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.model.SymptomsOfOnset;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.CommonUtils;
import com.support.libs.utils.NetworkUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.UserBirthdayDialog;
import cn.valrara.tangbang.widget.UserComplicationDialog;
import cn.valrara.tangbang.widget.UserInfoEditDialog;
import cn.valrara.tangbang.widget.UserInfoHeadDialog;
import cn.valrara.tangbang.widget.UserInfoSelectRoleDialog;
import cn.valrara.tangbang.widget.UserInfoSelectionDialog;
import cn.valrara.tangbang.widget.UserSymptomsOfOnsetDialog;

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

public class PersonalInfo2Activity extends BaseActivity {

	/**
	 * Set to true by every edit callback and cleared by a successful save; onBackPressed reads it
	 * to decide whether to ask before leaving.
	 */
	private boolean needSave = false;
	/**
	 * In each option list, position i holds code i+1, so a stored code minus one is its index:
	 * disease type "3" maps to index 2.
	 */
	private ArrayList<KeyValue> disease_type = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> mode_of_onset = new ArrayList<KeyValue>();
	/**
	 * Eighteen entries with codes "1" to "18"; the multi-select dialog receives this same list,
	 * and its selected flags are reset before each opening.
	 */
	private ArrayList<SymptomsOfOnset> symptoms_of_onset = new ArrayList<SymptomsOfOnset>();
	private ArrayList<Complication> complications = new ArrayList<Complication>();
	/**
	 * Filled in setupView. The role dialog's positions 0 to 4 become role ids "1", "2", "14", "33"
	 * (only if the user is already a doctor) and "4".
	 */
	private ArrayList<String> mRoleType = new ArrayList<String>();
	/**
	 * For tv_3, tv_4, tv_6, tv_8, tv_9 and tv_10 the text is only for display and the tag holds
	 * the value that is sent; tv_1 and tv_7 are sent from their text.
	 */
	private TextView tv_0;
	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;
	private TextView tv_6;
	private TextView tv_7;
	private TextView tv_8;
	private TextView tv_9;
	private TextView tv_10;
	private TextView tv_11;
	/**
	 * Role id sent on save. It starts as the stored role and changes through the role dialog or
	 * the doctor result; mCategory holds the matching display name.
	 */
	private String mId;
	private String mCategory;
	private NewUser mUser;
	private ImageView headView;
	/**
	 * The cropped avatar is written to AppConfig.picDir under this fixed name before upload, so
	 * each new crop overwrites the previous file.
	 */
	private static final String IMAGE_FILE_NAME = "face.jpg";
	/**
	 * The camera intent is told to write here; onActivityResult falls back to this path when no
	 * picker list comes back.
	 */
	private static final String CAMERA_PATH = AppConfig.tempDir + "tmp.jpg";
	/**
	 * Years since the birth year, from CommonUtils.getAge; doCommandSetUserInfo compares it with
	 * illAge.
	 */
	private int age;
	private int illAge;

	/**
	 * Extra key under which the image picker returns its list of selected paths.
	 */
	public static final String EXTRA_RESULT = "select_result"; // 返回结果,List<String>类型
	public static final int RESULT_REQUEST_CODE = 2;
	public static final int REQUEST_GET_IMAGE = 201;

	/**
	 * Runs after the save request returns. Only a result accepted by TangApi.checkResult updates
	 * the cached user; tag-based fields are copied only when a tag was set, so fields never filled
	 * keep their earlier values.
	 */
	ApiResponseListener onSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			if (TangApi.checkResult(response)) {
				needSave = false;
				mUser.nick_name = tv_1.getText().toString().trim();
				if (tv_3.getTag() != null) {
					mUser.gender = (String) tv_3.getTag();
				}
				if (tv_4.getTag() != null) {
					mUser.birthday = (String) tv_4.getTag();
				}
				if (tv_6.getTag() != null) {
					mUser.disease_type = (String) tv_6.getTag();
				}
				mUser.confirmed_at = tv_7.getText().toString().trim();
				if (tv_8.getTag() != null) {
					mUser.mode_of_onset = (String) tv_8.getTag();
				}
				if (tv_9.getTag() != null) {
					mUser.symptoms_of_onset = (String) tv_9.getTag();
				}
				if (tv_10.getTag() != null) {
					mUser.complications = (String) tv_10.getTag();
				}

				// The stored role is compared before it is overwritten, so the request prefs are
				// cleared only when the saved role really differs.
				if (mId != null) {
					// role changed
					if (!TextUtils.equals(mUser.role, mId)) PrefHelper.clearRequestPrefsSafely(PersonalInfo2Activity.this);
					mUser.role = mId;
					mUser.roleName = mCategory;
				}

				ToastUtils.show(PersonalInfo2Activity.this, "保存成功");

				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				// RESULT_OK lets the caller refresh its view of the profile.
				setResult(RESULT_OK);
				finish();
			}
		}

		@Override
		public void onFail(String errorMsg) {
			// Only a message is shown; needSave stays true, so leaving still asks about saving.
			ToastUtils.show(PersonalInfo2Activity.this, "保存失败：" + errorMsg);
		}
	};

	@Override
	protected CharSequence getRightButtonText() {
		return "保存";
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected void clickLeftButton() {
		onBackPressed();
	}

	/**
	 * The save button sends at once, whether or not needSave is set.
	 */
	@Override
	protected void clickRightButton() {
		doCommandSetUserInfo();
	}

	/**
	 * The lists and mUser must be ready before initViews, because initViews indexes the lists with
	 * stored codes and reads mId and mCategory.
	 */
	@Override
	protected void setupView() {
		if (mCenterTitleView != null) mCenterTitleView.setText("个人信息");
		mRoleType.add("1型糖友");
		mRoleType.add("2型糖友");
		mRoleType.add("糖友亲友");
		mRoleType.add("医生");
		mRoleType.add("其他");
		mUser = UserManager.getCurrentUser();
		mId = mUser.role;
		mCategory = mUser.roleName;
		// The older label is rewritten to the current one so the role dialog can match it to index
		// 2 in mRoleType.
		if (TextUtils.equals(mCategory, "糖友亲属")) {
			mCategory = "糖友亲友";
		}
		disease_type.add(new KeyValue("1", "1型糖尿病"));
		disease_type.add(new KeyValue("2", "2型糖尿病"));
		disease_type.add(new KeyValue("3", "妊娠糖尿病"));
		disease_type.add(new KeyValue("4", "特殊糖尿病"));
		mode_of_onset.add(new KeyValue("1", "急性"));
		mode_of_onset.add(new KeyValue("2", "慢性"));
		symptoms_of_onset.add(new SymptomsOfOnset("1", "多饮", false));
		symptoms_of_onset.add(new SymptomsOfOnset("2", "多食", false));
		symptoms_of_onset.add(new SymptomsOfOnset("3", "多尿", false));
		symptoms_of_onset.add(new SymptomsOfOnset("4", "体重减轻", false));
		symptoms_of_onset.add(new SymptomsOfOnset("5", "疲劳乏力", false));
		symptoms_of_onset.add(new SymptomsOfOnset("6", "视力减退", false));
		symptoms_of_onset.add(new SymptomsOfOnset("7", "酮症酸中毒", false));
		symptoms_of_onset.add(new SymptomsOfOnset("8", "胃肠道反应", false));
		symptoms_of_onset.add(new SymptomsOfOnset("9", "脱水征", false));
		symptoms_of_onset.add(new SymptomsOfOnset("10", "泡沫尿", false));
		symptoms_of_onset.add(new SymptomsOfOnset("11", "口干", false));
		symptoms_of_onset.add(new SymptomsOfOnset("12", "饥饿", false));
		symptoms_of_onset.add(new SymptomsOfOnset("13", "皮肤感染", false));
		symptoms_of_onset.add(new SymptomsOfOnset("14", "浮肿", false));
		symptoms_of_onset.add(new SymptomsOfOnset("15", "手足麻木", false));
		symptoms_of_onset.add(new SymptomsOfOnset("16", "手抖", false));
		symptoms_of_onset.add(new SymptomsOfOnset("17", "低血糖昏迷", false));
		symptoms_of_onset.add(new SymptomsOfOnset("18", "体检发现", false));
		complications.add(new Complication("1", "无其他并发症", false));
		complications.add(new Complication("2", "糖尿病足病", false));
		complications.add(new Complication("3", "糖尿病肾病", false));
		complications.add(new Complication("4", "糖尿病视网膜病变", false));
		complications.add(new Complication("5", "糖尿病心脑血管病", false));
		complications.add(new Complication("6", "下肢静脉栓塞", false));
		complications.add(new Complication("7", "高尿酸血症", false));
		complications.add(new Complication("8", "脂肪肝", false));
		complications.add(new Complication("9", "急性并发症", false));

		initViews();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_personal_info;
	}

	/**
	 * Binds every row, shows the cached user's values, keeps their codes in tags and registers
	 * this activity as the click handler for the editable rows.
	 */
	private void initViews() {

		RadioGroup choose_sex = (RadioGroup) findViewById(R.id.choose_sex);
		// choose_sex_0 yields code "1"; any other checked id yields "2". Because the listener is
		// attached before check() runs below, the programmatic check fires it, which is why
		// needSave is reset afterwards.
		choose_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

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

		/* 头像 */
		headView = (ImageView) findViewById(R.id.person_icon);

		// Loads the avatar from the current user before the text rows are bound; it only needs
		// headView.
		setHeadView();
		headView.setOnClickListener(this);

		tv_0 = (TextView) findViewById(R.id.tv_0); // 编号
		tv_1 = (TextView) findViewById(R.id.tv_1); // 昵称
		tv_2 = (TextView) findViewById(R.id.tv_2); // 电话 
		tv_3 = (TextView) findViewById(R.id.tv_3); // 性别
		tv_4 = (TextView) findViewById(R.id.tv_4); // 出生日期
		tv_6 = (TextView) findViewById(R.id.tv_6); // 糖尿病类型
		tv_7 = (TextView) findViewById(R.id.tv_7); // 患病时间
		tv_8 = (TextView) findViewById(R.id.tv_8); // 发病方式
		tv_9 = (TextView) findViewById(R.id.tv_9); // 首发症状
		tv_10 = (TextView) findViewById(R.id.tv_10); // 并发症
		tv_11 = (TextView) findViewById(R.id.tv_11); // 身份

		// Applied before filling the rows so rows that do not apply to the stored role are hidden
		// from the start.
		changeOptionsShow(mId);

		tv_0.setText(mUser.no); // 编号
		tv_1.setText(mUser.nick_name); // 昵称
		tv_2.setText(mUser.phone); // 电话
		if (TextUtils.isEmpty(mUser.roleName)) {
			tv_11.setText("");
		} else {
			tv_11.setText(mCategory); // 身份
		}
		if (TextUtils.isEmpty(mUser.gender)) {
			tv_3.setText("");
		} else {
			tv_3.setText((TextUtils.equals(mUser.gender, "1")) ? "男" : "女"); // 性别
			tv_3.setTag(mUser.gender);
			choose_sex.check((TextUtils.equals("1", mUser.gender)) ? R.id.choose_sex_0 : R.id.choose_sex_1);
			needSave = false;
		}
		// The stored birthday is read as date text: the first 10 characters are shown and the
		// first 4 give the year for age. A shorter value leaves tv_4's text empty and age at 0,
		// while the tag still gets the full stored string.
		if (mUser.birthday.length() >= 10) {
			tv_4.setText(mUser.birthday.substring(0, 10)); // 出生日期
			age = CommonUtils.toInt(CommonUtils.getAge(mUser.birthday.substring(0, 4)));
		}
		tv_4.setTag(mUser.birthday);
		if (TextUtils.isEmpty(mUser.disease_type)) {
			tv_6.setText("");
		} else {
			// Code "2" gives index 1, the second disease type entry; its code goes back into the
			// tag unchanged.
			KeyValue temp = disease_type.get(CommonUtils.toInt(mUser.disease_type) - 1);
			tv_6.setText(temp.getSecond()); // 糖尿病类型
			tv_6.setTag(mUser.disease_type);
		}

		if (TextUtils.isEmpty(mUser.confirmed_at)) {
			tv_7.setText("");
		} else {
			if (mUser.confirmed_at.length() >= 10) {
				tv_7.setText(mUser.confirmed_at.substring(0, 10));
			} else {
				tv_7.setText(mUser.confirmed_at);
			} // 患病时间
		}

		// Only codes "1" and "2" are looked up; any other value shows nothing and leaves the tag
		// null, so mode_of_onset is left out of the save.
		if (TextUtils.isEmpty(mUser.mode_of_onset)) {
			tv_8.setText("");
		} else if ("1".equals(mUser.mode_of_onset) || "2".equals(mUser.mode_of_onset)) {
			KeyValue temp = mode_of_onset.get(CommonUtils.toInt(mUser.mode_of_onset) - 1);
			tv_8.setText(temp.getSecond()); // 发病方式
			tv_8.setTag(mUser.mode_of_onset);
		} else {
			tv_8.setText("");
		}

		if (TextUtils.isEmpty(mUser.symptoms_of_onset)) {
			tv_9.setText("");
		} else {
			// Symptoms are stored as comma-separated codes, for example "1,4,18", which shows
			// three names on separate lines; the tag keeps the stored string as it is.
			String[] temp = mUser.symptoms_of_onset.split(",");
			for (int i = 0; i < temp.length; i++) {
				if (!TextUtils.isEmpty(temp[i]) && !"null".equals(temp[i])) {
					tv_9.append(symptoms_of_onset.get(CommonUtils.toInt(temp[i]) - 1).getName());
					if (i != temp.length - 1) {
						tv_9.append("\n");
					}
				} else {
					tv_9.setText("");
				}

			}
			tv_9.setTag(mUser.symptoms_of_onset);
		}
		if (TextUtils.isEmpty(mUser.complications)) {
			tv_10.setText("");
		} else {
			// Same format as symptoms, except that a newline follows every name, including the
			// last.
			String[] temp = mUser.complications.split(",");
			for (int i = 0; i < temp.length; i++) {
				if (!TextUtils.isEmpty(temp[i]) && !"null".equals(temp[i])) {
					tv_10.append(complications.get(CommonUtils.toInt(temp[i]) - 1).getName());
					tv_10.append("\n");
				} else {
					tv_10.setText("");
				}
			}
			tv_10.setTag(mUser.complications);
		}

		// map older role names to the current display names
		if (TextUtils.equals("亲友是糖尿病", mUser.roleName)) {
			tv_11.setText("糖友亲友");
			mCategory = "糖友亲友";
		} else if (TextUtils.equals("我只是了解一下", mUser.roleName)) {
			tv_11.setText("其他");
			mCategory = "其他";
		} else if (TextUtils.equals("一型糖尿病", mUser.roleName)) {
			tv_11.setText("1型糖友");
			mCategory = "1型糖友";
		} else if (TextUtils.equals("二型糖尿病", mUser.roleName)) {
			tv_11.setText("2型糖友");
			mCategory = "2型糖友";
		} else if (TextUtils.equals("33", mId)) {
			tv_11.setText("医生");
			mCategory = "医生";
		} else {
			// Otherwise the name normalised in setupView is kept.
			tv_11.setText(mCategory);
		}

		findViewById(R.id.layout_1).setOnClickListener(this);
		findViewById(R.id.layout_4).setOnClickListener(this);
		findViewById(R.id.layout_6).setOnClickListener(this);
		findViewById(R.id.layout_7).setOnClickListener(this);
		findViewById(R.id.layout_8).setOnClickListener(this);
		findViewById(R.id.layout_9).setOnClickListener(this);
		findViewById(R.id.layout_10).setOnClickListener(this);
		findViewById(R.id.bottom_layout).setOnClickListener(this);
		findViewById(R.id.layout_11).setOnClickListener(this);
		findViewById(R.id.layout_password).setOnClickListener(this);
		findViewById(R.id.head_layout).setOnClickListener(this);
	}

	/**
	 * Only role ids "1" and "2" show the diabetes rows; every other id, null included, hides them.
	 * Hiding leaves their tags in place, so doCommandSetUserInfo still sends those values.
	 */
	private void changeOptionsShow(String curRoleId) {
		if (!TextUtils.equals(curRoleId, "1") && !TextUtils.equals(curRoleId, "2")) {
			findViewById(R.id.layout_6).setVisibility(View.GONE);
			findViewById(R.id.layout_7).setVisibility(View.GONE);
			findViewById(R.id.layout_8).setVisibility(View.GONE);
			findViewById(R.id.layout_9).setVisibility(View.GONE);
			findViewById(R.id.layout_10).setVisibility(View.GONE);
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_6).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_7).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_8).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_9).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_10).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Routes row clicks by view id. Each branch opens a dialog or activity, and its callback
	 * changes only the views and needSave.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
			case R.id.head_layout:
				UserInfoHeadDialog headDialog = new UserInfoHeadDialog(PersonalInfo2Activity.this);
				headDialog.setOnOKClickListener(new UserInfoHeadDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, String type) {
						// Type "0" starts the camera; any other type opens the picker in
						// single-selection mode with its own camera entry turned off.
						if (TextUtils.equals("0", type)) {
							Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// Assigned before launch so onActivityResult can find the captured
							// file.
							mCameraFile = new File(CAMERA_PATH);
							try {
								// Makes sure the temp directory exists so the capture path has a
								// parent directory; a failure to create it is ignored.
								File f = new File(AppConfig.tempDir);
								if (!f.exists()) {
									f.mkdirs();
								}
							} catch (Exception e) {

							}
							camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
							startActivityForResult(camera, REQUEST_GET_IMAGE); 
						} else {
							startActivityForResult(new Intent(PersonalInfo2Activity.this, MultiImageSelectorActivity.class)
											.putExtra("select_count_mode", 0)
											.putExtra("show_camera", false)
											.putExtra("center_title", getString(R.string.picture)),
									REQUEST_GET_IMAGE);
						}
					}
				});
				headDialog.show();
				break;
			case R.id.layout_1:
				intent = new Intent();
				intent.setClass(PersonalInfo2Activity.this, NicknameActivity.class);
				intent.putExtra("nickname", tv_1.getText().toString());
				intent.putExtra("modify", true);
				// Request code 300 is handled in onActivityResult, which reads the "nickname"
				// extra.
				startActivityForResult(intent, 300);
				break;
			case R.id.layout_2:
				UserInfoEditDialog nicknameDialog = new UserInfoEditDialog(PersonalInfo2Activity.this, 1, tv_2.getText().toString());
				nicknameDialog.setOnOKClickListener(new UserInfoEditDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, String content) {
						tv_2.setText(content);
						needSave = true;
					}
				});
				nicknameDialog.show();
				break;
			case R.id.layout_4:
				// The current tag is passed so the dialog can open on the stored date; it is empty
				// when none is set.
				String birthday = "";
				if (tv_4.getTag() != null) {
					birthday = (String) tv_4.getTag();
				}
				UserBirthdayDialog userBirthdayDialog = new UserBirthdayDialog(PersonalInfo2Activity.this, birthday);
				userBirthdayDialog.setOnOKClickListener(new UserBirthdayDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, String year, String month, String date) {
						String today = CommonUtils.getCurrentDateTime();
						String birthday = year + "-" + month + "-" + date;
						// Only a result of -1 is accepted; any other result shows the toast and
						// leaves the birthday and age unchanged.
						if (CommonUtils.compareDates(birthday, today) != -1) {
							ToastUtils.show2(PersonalInfo2Activity.this, "出生时间不能超过今天");
							return;
						}

						// age and illAge both come from CommonUtils.getAge on the chosen year.
						// age starts from the stored birthday; illAge stays 0 until its dialog is
						// confirmed in this session.
						age = Integer.parseInt(CommonUtils.getAge(year));

						String birth = year + "-" + month + "-" + date;
						tv_4.setText(birth); // 出生日期
						tv_4.setTag(birth);
						needSave = true;

					}
				});
				userBirthdayDialog.show();

				break;
			case R.id.layout_6:
				// The stored code minus one becomes the dialog's preselected index; with no tag,
				// index 0 is preselected.
				int selectedID = 0;
				if (tv_6.getTag() != null) {
					selectedID = Integer.parseInt((String) tv_6.getTag()) - 1;
				}
				UserInfoSelectionDialog mdt = new UserInfoSelectionDialog(PersonalInfo2Activity.this, selectedID, disease_type);
				mdt.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, KeyValue kv) {
						tv_6.setText(kv.getSecond());
						tv_6.setTag(kv.getFirst());
						needSave = true;
					}
				});
				mdt.show();
				break;
			case R.id.layout_7:
				// This row has no tag, so its text is both the dialog's starting value and the
				// confirmed_at value that is sent.
				String date = tv_7.getText().toString();
				UserBirthdayDialog bd = new UserBirthdayDialog(PersonalInfo2Activity.this, date);
				bd.setOnOKClickListener(new UserBirthdayDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, String year, String month, String date) {
						tv_7.setText(year + "-" + month + "-" + date);
						// Years since the diagnosis year. Born in 1990 and diagnosed in 1985 makes
						// illAge larger than age, and saving is refused.
						illAge = Integer.parseInt(CommonUtils.getAge(year));
						needSave = true;
					}
				});
				bd.show();
				break;
			case R.id.layout_8:
				int selectedID1 = 0;
				if (tv_8.getTag() != null) {
					selectedID1 = Integer.parseInt((String) tv_8.getTag()) - 1;
				}
				UserInfoSelectionDialog mdt1 = new UserInfoSelectionDialog(PersonalInfo2Activity.this, selectedID1, mode_of_onset);
				mdt1.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, KeyValue kv) {
						tv_8.setText(kv.getSecond());
						tv_8.setTag(kv.getFirst());
						needSave = true;
					}
				});
				mdt1.show();
				break;
			case R.id.layout_9:
				// Flags are cleared so the dialog builds its selection only from the ids string,
				// not from an earlier opening.
				for (SymptomsOfOnset kv : symptoms_of_onset) {
					kv.setSelected(false);
				}
				String selectedIds = "";
				if (tv_9.getTag() != null) {
					selectedIds = (String) tv_9.getTag();
				}
				UserSymptomsOfOnsetDialog scDialog = new UserSymptomsOfOnsetDialog(PersonalInfo2Activity.this, selectedIds, symptoms_of_onset);
				scDialog.setOnOKClickListener(new UserSymptomsOfOnsetDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, ArrayList<SymptomsOfOnset> list) {
						tv_9.setText("");
						// Each id gets a leading comma that is cut once at the end: picking codes
						// 2 and 5 gives ",2,5" and then "2,5". An empty pick leaves an empty tag,
						// which is still sent.
						StringBuffer sb = new StringBuffer();
						int size = list.size();
						for (int i = 0; i < size; i++) {
							SymptomsOfOnset item = list.get(i);
							sb.append(",");
							sb.append(item.getId());
							tv_9.append(item.getName());
							if (i != size - 1) tv_9.append("\n");
						}
						String ids = "";
						if (sb.length() > 1) ids = sb.toString().substring(1);
						tv_9.setTag(ids);
						needSave = true;
					}
				});
				scDialog.show();
				break;
			case R.id.layout_10:

				for (Complication kv : complications) {
					kv.setSelected(false);
				}
				String selectIds = "";
				if (tv_10.getTag() != null) {
					selectIds = (String) tv_10.getTag();
				}
				UserComplicationDialog cDialog = new UserComplicationDialog(PersonalInfo2Activity.this, selectIds, complications);

				cDialog.setOnOKClickListener(new UserComplicationDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, ArrayList<Complication> list) {
						// Builds the same comma-separated id format as the symptoms row, stored in
						// tv_10's tag.
						tv_10.setText("");
						StringBuffer sb = new StringBuffer();
						int size = list.size();
						for (int i = 0; i < size; i++) {
							Complication item = list.get(i);
							sb.append(",");
							sb.append(item.getId());
							tv_10.append(item.getName());
							if (i != size - 1) tv_10.append("\n");
						}
						String ids = "";
						if (sb.length() > 1) ids = sb.toString().substring(1);
						tv_10.setTag(ids);
						needSave = true;
					}
				});
				cDialog.show();
				break;
			case R.id.layout_11:
				// 4 is the position of "其他", used when the shown text matches no role. Once set,
				// the tag holds the chosen index; the doctor application path clears it.
				int selected = 4;
				if (tv_11.getTag() == null) {
					for (int i = 0; i < mRoleType.size(); i++) {
						if (tv_11 != null && StringUtils.isEqual(tv_11.getText().toString(), mRoleType.get(i))) {
							selected = i;
							break;
						}
					}
				} else {
					// This tag holds an Integer index, unlike the String codes in the other rows.
					selected = (Integer) tv_11.getTag();
				}
				UserInfoSelectRoleDialog rDialog = new UserInfoSelectRoleDialog(PersonalInfo2Activity.this, selected, mRoleType);

				rDialog.setOnOKClickListener(new UserInfoSelectRoleDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, int l) {
						tv_11.setText(mRoleType.get(l));
						tv_11.setTag(l);
						// l is zero-based, so id follows mRoleType's order: 1 and 2 for the
						// diabetes types, 3 for relatives, 4 for doctor, 5 for other.
						int id = l + 1;
						if (id == 3) { // 糖友亲友
							mId = "14";
							mCategory = mRoleType.get(l);
						} else if (id == 4) { // 医生，需要加判断
							// Reads the role of the saved user rather than mId, so only a role
							// already stored as "33" is taken directly.
							if (TextUtils.equals("33", UserManager.getCurrentUser().role)) {
								// 已经是医生了，直接赋值
								mId = "33";
								tv_11.setTag(l);
							} else {
								// 还不是医生需要提交资料进行申请
								tv_11.setTag(null);
								Intent intent;
								intent = new Intent(PersonalInfo2Activity.this, Protocol1Activity.class);
								intent.putExtra("from", "role_select");
								// Request code 100 is resolved in onActivityResult from the
								// doctor_* preference flags.
								startActivityForResult(intent, 100);
							}
						} else if (id == 5) { // 其他
							mId = "4";
							mCategory = mRoleType.get(l);
						} else { // 1型、2型糖友
							mId = String.valueOf(id);
							mCategory = mRoleType.get(l);
						}
						// On the doctor application path mId is unchanged, so the rows keep
						// matching the previous role.
						changeOptionsShow(mId);
					}
				});

				rDialog.show();
				break;
			case R.id.bottom_layout:

				break;
			case R.id.layout_password:
				intent = new Intent();
				intent.setClass(this, ModifyPasswordActivity.class);
				startActivity(intent);
				break;
		}
	}

	private File mCameraFile;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Cases: not started restores the previous label; started but unfinished, or finished
			// without success, restores it and calls showIdentityDialog with false; finished with
			// success switches to role "4" and calls it with true.
			boolean doctor_finish = PrefHelper.getBoolean2(this, "doctor_finish", false);
			boolean doctor_success = PrefHelper.getBoolean2(this, "doctor_success", false);
			boolean doctor_start = PrefHelper.getBoolean2(this, "doctor_start", false) ;

			if (doctor_start) {
				if (!doctor_finish) {
					tv_11.setText(mCategory); // 医生认证信息未提交完成且未提交成功则仍处于之前选定的role状态
					CommonUtils.showIdentityDialog(this, false);
				} else {
					if (doctor_success) {
						tv_11.setText("其他"); // 认证成功则跳回“其他”状态
						mId = "4";
						mCategory = "其他";
						CommonUtils.showIdentityDialog(this, true);
					} else {
						tv_11.setText(mCategory); // 医生认证信息未提交完成且未提交成功则仍处于之前选定的role状态
						CommonUtils.showIdentityDialog(this, false);
					}
				}

			} else {
				tv_11.setText(mCategory); // 无论如何返回，当前都应该处于之前选定的role状态
			}
			// The start flag is reset so a later return does not reuse this application's state.
			PrefHelper.putBoolean2(this, "doctor_start", false);
		} else if (requestCode == 300) {
			if (data != null) {
				String nickname = data.getStringExtra("nickname");
				if (!TextUtils.isEmpty(nickname) && tv_1 != null) {
					tv_1.setText(nickname);
					needSave = true;
				}
			}
		} else if (resultCode == RESULT_CANCELED) {

		} else {
			if (REQUEST_GET_IMAGE == requestCode) {
				String uri = "";
				// A camera started with EXTRA_OUTPUT returns no list, so the path comes from
				// mCameraFile. The picker returns a list under EXTRA_RESULT, and only its first
				// entry is used.
				ArrayList<String> result = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT);
				// The captured file is used only when the result carries no picker list.
				if (result == null && mCameraFile != null) {
					uri = mCameraFile.getAbsolutePath();
				} else {
					uri = result.get(0);
				}
				// Both image sources go through the same crop step, which returns under
				// RESULT_REQUEST_CODE.
				startPhotoZoom(Uri.fromFile(new File(uri)));
			} else if (RESULT_REQUEST_CODE == requestCode) {// 返回的结果
				if (data != null) {
					setData(data);
				}
			}
		}
	}

	/**
	 * 提交用户昵称，年龄等
	 */
	private void doCommandSetUserInfo() {
		// Checks the network and the ages, updates the nickname in the local provider tables,
		// builds the parameters from the views and sends them; the outcome is handled in
		// onSuccessListener.
		Map<String, String> params;
		// Network type 0 is treated as having no connection: nothing is sent and needSave stays
		// set.
		if (NetworkUtils.getNetworkType(this) == 0) {
			ToastUtils.show(PersonalInfo2Activity.this, "没有网络");
			return;
		}
		// If the diagnosis date dialog was not used, illAge is 0 and this check passes.
		if (illAge > age) {
			ToastUtils.show(PersonalInfo2Activity.this, "亲，年龄不能小于病程，是不是填错了");
			return;
		}
		params = new HashMap<String, String>();
		params.put("user_session_key", mUser.userToken);

		String newName = tv_1.getText().toString().trim(); // 昵称

		// A changed, non-empty nickname is written to the Topic and User2 provider rows for this
		// user before the request is sent, so those rows change even if the server then rejects
		// the save.
		if (!TextUtils.isEmpty(newName) && !newName.equals(mUser.nick_name)) {
			ContentResolver contentResolver = TangApp.context.getContentResolver();
			ContentValues values = new ContentValues(1);
			values.put("user_nickname", newName);
			contentResolver.update(ProviderContract.Topic.contentUri, values, "user_id=?", new String[] { mUser.userId });
			values.clear();
			values.put("nick_name", newName);
			contentResolver.update(ProviderContract.User2.contentUri, values, "user_id=?", new String[] { mUser.userId });
		}

		// The cached nickname is updated here as well, before the server answers.
		mUser.nick_name = newName;
		params.put("nick_name", tv_1.getText().toString().trim()); // 昵称
		if (tv_3.getTag() != null) {
			params.put("gender", (String) tv_3.getTag()); // 性别 1男性，2女性
		}
		if (tv_4.getTag() != null) {
			params.put("birthday", (String) tv_4.getTag()); // 生日
		}
		if (tv_6.getTag() != null) {
			params.put("disease_type", (String) tv_6.getTag()); // 糖尿病类型 1：1型
																			// 2：2型
																			// 3：妊娠糖尿病
																			// 4：特殊糖尿病
		}
		// Always sent, as an empty string when no diagnosis date is set.
		params.put("confirmed_at", tv_7.getText().toString()); // 确诊时间
		if (tv_8.getTag() != null) {
			params.put("mode_of_onset", (String)tv_8.getTag());
		}
		if (tv_9.getTag() != null) {
			params.put("symptoms_of_onset", (String)tv_9.getTag());
		}
		if (tv_10.getTag() != null) {
			params.put("complications", (String)tv_10.getTag()); // 常见并发症。
																				// 1.
																				// 无其他并发症
																				// 2.
																				// 糖尿病足病
																				// 3.
																				// 糖尿病肾病
																				// 4.
																				// 糖尿病视网膜病变
																				// 5.
																				// 糖尿病心脑血管病
																				// 6.
																				// 下肢静脉栓塞
																				// 7.
																				// 高尿酸血症
																				// 8.
																				// 脂肪肝
																				// 9.
																				// 急性并发症
		}

		// With no role id the role field is omitted.
		if (mId != null) {
			params.put("role", mId);
		}

		TangApi.sendRequest(this, "https://api.prod.sugarcare.example/im/api/v1/users/set_user_info.json", params, onSuccessListener, false);
	}

	/**
	 * With unsaved edits the user is asked first: the positive button saves, and the activity then
	 * finishes only if the save succeeds; the other button finishes without saving. Without edits
	 * it returns RESULT_OK.
	 */
	public void onBackPressed() {
		if (needSave) {
			DialogInterface.OnClickListener alertOK = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					dialog.cancel();
					if (index == DialogInterface.BUTTON_POSITIVE) {
						doCommandSetUserInfo();
					} else {
						finish();
					}
				}
			};

			DialogHelper.createAlertDialogWithButtons(this, "提示", getString(R.string.need_save),
					getString(R.string.yes), getString(R.string.no), alertOK);
		} else {
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 设置头像
	 */
	public void setHeadView() {
		// Does nothing before the view is bound or when no user is logged in.
		if (headView == null || !UserManager.getCurrentUser().isLogin()) {
			return;
		}

		// Gender "1" picks the male default image; every other value, empty included, picks the
		// female one. Glide also uses it as the error image.
		int res = R.drawable.user_default_head_man;
		if (TextUtils.equals(UserManager.getCurrentUser().gender, "1")) {
			res = R.drawable.user_default_head_man;// 男
		} else {
			res = R.drawable.user_default_head_woman;// 女
		}
		String head = UserManager.getCurrentUser().head;
		// The literal text "null" is treated as no avatar.
		if (!TextUtils.isEmpty(head) && !head.equals("null")) {
			Glide.with(TangApp.context)
					.load(head)
					.centerCrop()
					.error(res)
					.into(headView);
		} else {
			headView.setImageResource(res);
		}
	}

	/**
	 * 裁剪图片
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
			return;
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		// On API 19 and later the uri is resolved to a file path through BitmapFileUtil and
		// rebuilt as a file uri; older versions pass the uri unchanged.
		if (Build.VERSION.SDK_INT >= 19) {
			String imageAbsolutePath = BitmapFileUtil.getRealPath(this, uri);
			intent.setDataAndType(Uri.fromFile(new File(imageAbsolutePath)), "image/*");
		} else {
			intent.setDataAndType(uri, "image/*");
		}

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * Saves the cropped bitmap to the avatar file and uploads it with type "2" and the user token;
	 * nothing happens if the extras or the bitmap are missing.
	 */
	private void setData(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = (Bitmap) extras.getParcelable("data");

			if (photo != null) {
				String imagePath = AppConfig.picDir + IMAGE_FILE_NAME;
				CommonUtils.saveBitmap(imagePath, photo);

				TangApi.uploadImage(this, "https://api.prod.sugarcare.example/im/api/v1/others/file_upload.json", UserManager.getUserToken(), "2", imagePath, mUploadListener);
			}
		}
	}

	/**
	 * On a successful upload the returned string becomes the user's head value, cached and kept in
	 * prefs. TangApi.setUserInfo then sends the user, and when that is accepted, the Topic and
	 * User2 provider rows are updated and the avatar is reloaded.
	 */
	private UploadListener mUploadListener = new UploadListener() {
		@Override
		public void onFail(String res, String params) {
			ToastUtils.show(PersonalInfo2Activity.this, "上传失败：" + res);
			Log.d("dev", "IResponseUploadListener onFail:" + res);
		}

		@Override
		public void onSuccess(final String res, String params) {
			try {
				// Set before the server confirms it, so setHeadView later loads this value.
				UserManager.getCurrentUser().head = res;
				PrefHelper.putString2(PersonalInfo2Activity.this, "prefs_head_icon", res);

				ApiResponseListener l = new ApiResponseListener() {
					@Override
					public void onResponse(JSONObject response, Map<String, String> params) {
						if (TangApi.checkResult(response)) {

							ContentResolver contentResolver = TangApp.context.getContentResolver();
							ContentValues values = new ContentValues(1);
							values.put("user_head", UserManager.getCurrentUser().head);
							contentResolver.update(ProviderContract.Topic.contentUri, values, "user_id=?",
									new String[] { UserManager.getUserId() });

							values.clear();
							values.put("head_icon", UserManager.getCurrentUser().head);
							contentResolver.update(ProviderContract.User2.contentUri, values, "user_id=?",
									new String[] { UserManager.getUserId() });

							ToastUtils.show2(PersonalInfo2Activity.this, R.string.update_success);
							setHeadView();
						}
					}

					@Override
					public void onFail(String errorMsg) {
						ToastUtils.show(PersonalInfo2Activity.this, "上传失败：" + errorMsg);
					}
				};
				TangApi.setUserInfo(PersonalInfo2Activity.this, UserManager.getCurrentUser(), l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismissed in onSuccessListener when it is showing.
	 */
	private Dialog alertDialog = null;
}
