/*
 * Runs a fourteen-question diabetes self-assessment and submits the answers to get a
 * reference-range result. setupView loads the label arrays, builds the option lists and binds two
 * list adapters. Tapping row pos calls setGalleryData, which opens the dialog for that question.
 * Its OK listener writes a request code into mTangDataMap under sKeyArray[pos] and the display
 * text into sKeyArrayValue[pos], then calls updatePercent to redraw the progress bar and rows. Row
 * 13 instead uses an embedded checklist that is committed in onClick. Submit checks completion and
 * that course years do not exceed age, posts the map through TangApi.submitEvaluate, and shows
 * RefRangeFragment on success.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.fragment.RefRangeFragment;
import cn.valrara.tangbang.model.KeyValue;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.NoScrollListView;
import cn.valrara.tangbang.widget.PercentProgressBar;
import cn.valrara.tangbang.widget.PopupVerticalGallery;
import cn.valrara.tangbang.widget.PopupVerticalGallerySingle;
import cn.valrara.tangbang.widget.UserBirthdayDialog;
import cn.valrara.tangbang.widget.UserInfoSelectionDialog;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelfTestActivity extends BaseActivity {
	private PercentProgressBar mProgressbar;
	private SelfAdapter mSelfAdapter;
	private String[] mSelfTestArray;
	private String[] mSexArray;
	private String[] mTypeArray;
	private String[] mBornArray;
	private String[] mYesNoArray;
	private String[] mTangValueArray;
	private String[] mBloodFatArray;
	private String[] mBloodPressureArray;
	private String[] mWorkTypeArray;
	private String[] mWorkTypeMainArray;
	private String[] mOtherIllArray;
	private String[] mAgeArray;
	private static final String[] sNumSmall = new String[] { "0", "1", "2" };
	private static final String[] sNumMedia = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	/**
	 * Filled in setupView with "1".."250" and "1".."150"; being static, they are rewritten with
	 * the same contents by every new instance.
	 */
	private static final String[] sNum250 = new String[250];
	private static final String[] sNum150 = new String[150];
	/**
	 * Request keys in row order. Index i here, in sKeyArrayValue and in the question list all
	 * refer to the same question, and the case numbers in setGalleryData depend on this order.
	 */
	private static final String[] sKeyArray = new String[] { "gender", "age", "high", "weight", "type", "pregnancy", "sick_year", "sport", "history", "blood_sugar", "blood_fat", "blood_pressure", "work", "complication" };
	/**
	 * Denominator for the progress percentage; updatePercent lowers it by one only in its gender
	 * branch.
	 */
	private int mTotal = sKeyArray.length;
	/**
	 * Display text of each answer, shown in the row's value text and parsed by the submit checks;
	 * null until answered, which the row shows as empty text.
	 */
	private final String[] sKeyArrayValue = new String[sKeyArray.length];

	private Context mContext;

	private PopupVerticalGallery mPopupVerticalGallery;
	private PopupVerticalGallerySingle mPopupVerticalGallerySingle;
	private SubmitClickListener mSubmitClickListener;
	/**
	 * Request parameters for submitEvaluate: question key to stored code, plus user_session_key
	 * once a submit with a token has run. Its size drives updatePercent, so only answered
	 * questions and that one key may be present.
	 */
	private HashMap mTangDataMap = new HashMap();
	private RefRangeFragment mRefRangeFragment;

	public void setOnSubmitClickListener(SubmitClickListener mListener) {
		this.mSubmitClickListener = mListener;
	}

	public interface SubmitClickListener {
		void OnSubmitClickListener(JSONObject mJSONObject);
	}

	/**
	 * Option lists handed to UserInfoSelectionDialog; each KeyValue pairs a code with a label, and
	 * the OK handlers read only the label through getSecond.
	 */
	private ArrayList<KeyValue> genders = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> height = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> weight = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> disease_type = new ArrayList<KeyValue>();

	private ArrayList<KeyValue> bornArray = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> age_disease = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> booleans = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> lastIndex = new ArrayList<KeyValue>();

	private ArrayList<KeyValue> cholesterol = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> bloodPressure = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> workType = new ArrayList<KeyValue>();
	private ArrayList<KeyValue> complications = new ArrayList<KeyValue>();

	private CheckBox mNoneIllCheck;
	private SelfCheckAdapter mSelfCheckAdapter;
	/**
	 * Row positions, as strings, of the ticked entries in the illness checklist, kept in tick
	 * order and without duplicates.
	 */
	private List<String> mList = new ArrayList<String>();
	private View mSelfCheckLayout;

	/**
	 * Returns the 1-based position of the first element equal to mValue, or -1 when nothing
	 * matches; e.g. a match at index 0 gives 1. equals is called on mValue, so a null mValue
	 * throws.
	 */
	private int findIndexInArray(String[] mString, String mValue) {
		for (int i = 0; i < mString.length; i++) {
			if (mValue.equals(mString[i])) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Builds the stored code for the illness question: "1" when the none box is ticked, otherwise
	 * each ticked row position plus 2, comma separated in tick order, e.g. ["0","3"] gives "2,5".
	 * An empty list without the tick gives "", which onClick treats as unanswered.
	 */
	private String getFormatIllString(List mList, boolean check) {
		String saveValue = "";
		if (check) {
			saveValue = "1";
		} else {
			StringBuilder mBuilder = new StringBuilder();
			for (int i = 0; i < mList.size(); i++) {
				int mLastSave = Integer.parseInt((String) mList.get(i));
				mBuilder.append("" + (mLastSave + 2));
				if (i != mList.size() - 1) {
					mBuilder.append(",");
				}
			}
			saveValue = mBuilder.toString();
		}
		return saveValue;
	}

	/**
	 * Builds the display text that matches getFormatIllString: the none_ill string when ticked,
	 * else the other_ill labels of the ticked rows joined by newlines. Every entry of mList must
	 * be a valid index into mOtherIllArray.
	 */
	private String getSelectIllString(List mList, boolean check) {
		String saveValue = "";
		if (check) {
			saveValue = getResources().getString(R.string.none_ill);
		} else {
			StringBuilder mBuilder = new StringBuilder();
			for (int i = 0; i < mList.size(); i++) {
				int mLastSave = Integer.parseInt((String) mList.get(i));
				mBuilder.append(mOtherIllArray[mLastSave]);
				if (i != mList.size() - 1) {
					mBuilder.append("\n");
				}
			}
			saveValue = mBuilder.toString();
		}
		return saveValue;
	}

	@Override
	protected void setupView() {
		// The application context serves resources, toasts and inflation; the dialogs below are
		// given the activity itself.
		mContext = getApplicationContext();
		mSelfTestArray = mContext.getResources().getStringArray(R.array.self_test);
		mSexArray = mContext.getResources().getStringArray(R.array.sex);
		mTypeArray = mContext.getResources().getStringArray(R.array.tang_type);
		mBornArray = mContext.getResources().getStringArray(R.array.born);
		mYesNoArray = mContext.getResources().getStringArray(R.array.yeno);
		mTangValueArray = mContext.getResources().getStringArray(R.array.tangvalue);
		mBloodFatArray = mContext.getResources().getStringArray(R.array.blood_fat);
		mBloodPressureArray = mContext.getResources().getStringArray(R.array.blood_pressure);
		mWorkTypeArray = mContext.getResources().getStringArray(R.array.work_type);
		mWorkTypeMainArray = mContext.getResources().getStringArray(R.array.work_type_main);
		mOtherIllArray = mContext.getResources().getStringArray(R.array.other_ill);

		// Age labels "1".."100", filled in the loop below. findIndexInArray on this array maps an
		// age string to the same number, e.g. "35" sits at index 34 and gives 35.
		mAgeArray = new String[100];

		genders.add(new KeyValue("1", "男"));
		genders.add(new KeyValue("2", "女"));

		booleans.add(new KeyValue("1", "是"));
		booleans.add(new KeyValue("2", "否"));

		cholesterol.add(new KeyValue("1", "不清楚"));
		cholesterol.add(new KeyValue("2", "血脂正常"));
		cholesterol.add(new KeyValue("3", "血脂异常"));

		bloodPressure.add(new KeyValue("1", "不清楚"));
		bloodPressure.add(new KeyValue("2", "正常或偏低"));
		bloodPressure.add(new KeyValue("3", "高血压患者"));

		workType.add(new KeyValue("1", "卧床"));
		workType.add(new KeyValue("2", "轻体力劳动"));
		workType.add(new KeyValue("3", "中等力劳动"));
		workType.add(new KeyValue("4", "重体力劳动"));

		// 高
		for (int i = 0; i < 200; i++) {
			height.add(new KeyValue("" + i, "" + i));
		}

		// 病程年限
		for (int i = 0; i < 100; i++) {
			age_disease.add(new KeyValue("" + i, "" + i));
		}

		// 体重
		for (int i = 0; i < 200; i++) {
			weight.add(new KeyValue("" + i, "" + i));
		}

		// 糖尿病类型
		disease_type.add(new KeyValue("1", "1型糖尿病"));
		disease_type.add(new KeyValue("2", "2型糖尿病"));
		disease_type.add(new KeyValue("3", "妊娠糖尿病"));
		disease_type.add(new KeyValue("4", "特殊糖尿病"));

		bornArray.add(new KeyValue("1", "计划怀孕"));
		bornArray.add(new KeyValue("2", "处于怀孕期"));
		bornArray.add(new KeyValue("3", "都不是"));

		lastIndex.add(new KeyValue("1", "≤3.9mmoL/L"));
		lastIndex.add(new KeyValue("2", "3.9＜血糖值＜7.0mmoL/L"));
		lastIndex.add(new KeyValue("3", "7.0＜血糖值＜15mmoL/L"));
		lastIndex.add(new KeyValue("4", "≥15mmoL/L"));

		// 年龄
		for (int i = 0; i < mAgeArray.length; i++) {
			mAgeArray[i] = "" + (1 + i);
		}

		for (int i = 0; i < 250; i++) {
			sNum250[i] = "" + (1 + i);
		}
		for (int i = 0; i < 150; i++) {
			sNum150[i] = "" + (1 + i);
		}

		// check_no_layout forwards its click to the none box through onClick.
		findViewById(R.id.check_no_layout).setOnClickListener(this);

		NoScrollListView mListView = (NoScrollListView) findViewById(R.id.self_test_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {
				// Both galleries are created on the first row tap, before setGalleryData uses
				// them. They are used in every case except 0, 13 and case 5 for a male answer.
				if (mPopupVerticalGallery == null) {
					mPopupVerticalGallery = new PopupVerticalGallery(mContext);
				}
				if (mPopupVerticalGallerySingle == null) {
					mPopupVerticalGallerySingle = new PopupVerticalGallerySingle(mContext);
				}
				setGalleryData(pos, view);
			}
		});
		mSelfAdapter = new SelfAdapter();
		mListView.setAdapter(mSelfAdapter);

		mProgressbar = (PercentProgressBar) findViewById(R.id.percent_progressbar);
		// Starts at 0 of 100; updatePercent sets every later value.
		mProgressbar.setProgress(0);
		findViewById(R.id.test_submit_btn).setOnClickListener(this);

		// The illness checklist overlay; tapping its background commits the ticks in onClick.
		mSelfCheckLayout = findViewById(R.id.self_test_check_layout);
		mSelfCheckLayout.setOnClickListener(this);
		mNoneIllCheck = (CheckBox) mSelfCheckLayout.findViewById(R.id.self_checkbox_none_ill);

		ListView checkListView = (ListView) findViewById(R.id.self_test_check_listview);
		mSelfCheckAdapter = new SelfCheckAdapter();
		checkListView.setAdapter(mSelfCheckAdapter);

	}

	/**
	 * pos is the tapped row and selects the question. Each dialog case primes the single gallery
	 * with the stored code, or with no selection, then shows a dialog. The dialog's OK listener
	 * stores a code under sKeyArray[pos], puts the chosen label in sKeyArrayValue[pos] and calls
	 * updatePercent. For most questions the code is the label's 1-based index in the matching
	 * resource array. Height, weight and course years store the raw label instead.
	 */
	private void setGalleryData(final int pos, View view) {
		switch (pos) {
		case 0:// 性别
			UserInfoSelectionDialog mDialog0 = new UserInfoSelectionDialog(this, 0, genders);
			mDialog0.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					// Either branch leaves the key mapped to the label's 1-based index in
					// mSexArray, or to -1 when the label is not in that array.
					if (mTangDataMap.containsKey(sKeyArray[0])) {
						mTangDataMap.remove(sKeyArray[0]);
						mTangDataMap.put(sKeyArray[0], "" + findIndexInArray(mSexArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[0], "" + findIndexInArray(mSexArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[0] = mKeyValue.getSecond();
					// A male answer also fills question 5 with the text "都不是", so the pregnancy
					// row counts as answered. Choosing the other gender afterwards leaves that
					// entry in place.
					if (TextUtils.equals("男", sKeyArrayValue[0])) {
						mTangDataMap.put(sKeyArray[5], "都不是");
						sKeyArrayValue[5] = "都不是";
					}
					updatePercent();
				}
			});
			mDialog0.show();
			break;
		case 1:// 年龄
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mAgeArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mAgeArray, null, null);
			}

			// Age is collected through a birthday dialog built with "1980-01-01". Only the year is
			// used, through CommonUtils.getAge. The resulting string becomes the display text and,
			// through mAgeArray, the stored code.
			UserBirthdayDialog mUserBirthdayDialog = new UserBirthdayDialog(this, "1980-01-01");
			mUserBirthdayDialog.setOnOKClickListener(new UserBirthdayDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, String year, String month, String day) {
					if (mTangDataMap.containsKey(sKeyArray[1])) {
						mTangDataMap.remove(sKeyArray[1]);
						mTangDataMap.put(sKeyArray[1], "" + findIndexInArray(mAgeArray, CommonUtils.getAge(year)));
					} else {
						mTangDataMap.put(sKeyArray[1], "" + findIndexInArray(mAgeArray, CommonUtils.getAge(year)));
					}
					sKeyArrayValue[1] = CommonUtils.getAge(year);
					updatePercent();
				}
			});
			mUserBirthdayDialog.show();
			break;
		case 2:// 身高
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(sNum250, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(sNum250, null, null);
			}
			// Height options run "0".."199", and the chosen label itself is stored, so the request
			// carries the number as text, e.g. "170".
			UserInfoSelectionDialog mUserHeightDialog = new UserInfoSelectionDialog(this, 160, height);
			mUserHeightDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], mKeyValue.getSecond());
					} else {
						mTangDataMap.put(sKeyArray[pos], mKeyValue.getSecond());
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mUserHeightDialog.show();
			break;
		case 3:// 体重
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(sNum150, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(sNum150, null, null);
			}
			// Weight works like height: options "0".."199", with the label stored as is.
			UserInfoSelectionDialog mUserWeightDialog = new UserInfoSelectionDialog(this, 60, weight);
			mUserWeightDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], mKeyValue.getSecond());
					} else {
						mTangDataMap.put(sKeyArray[pos], mKeyValue.getSecond());
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mUserWeightDialog.show();
			break;
		case 4:// 类型
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mTypeArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mTypeArray, null, null);
			}
			// The dialog offers the four disease_type labels, but the code is looked up in the
			// tang_type resource array, so the labels must match for the index to be positive.
			UserInfoSelectionDialog mUserTypeDialog = new UserInfoSelectionDialog(this, 1, disease_type);
			mUserTypeDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mTypeArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mTypeArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mUserTypeDialog.show();
			break;
		case 5:// 孕期
			// When the gender display text is "男", no dialog opens: a toast is shown and the row
			// is filled with the same fixed text that case 0 writes.
			if (TextUtils.equals(sKeyArrayValue[0], "男")) {
				ToastUtils.show2(mContext, "男士无法选择这一项");
				mTangDataMap.put(sKeyArray[pos], "都不是");
				sKeyArrayValue[pos] = "都不是";
				updatePercent();
			} else {
				if (mTangDataMap.get(sKeyArray[pos]) != null) {
					mPopupVerticalGallerySingle.setGalleryOne(mBornArray, (String) mTangDataMap.get(sKeyArray[pos]));
				} else {
					mPopupVerticalGallerySingle.setGalleryData(mBornArray, null, null);
				}
				UserInfoSelectionDialog mSickYearDialog = new UserInfoSelectionDialog(this, 2, bornArray);
				mSickYearDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
					@Override
					public void onOKClick(View v, KeyValue mKeyValue) {
						if (mTangDataMap.containsKey(sKeyArray[pos])) {
							mTangDataMap.remove(sKeyArray[pos]);
							mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mBornArray, mKeyValue.getSecond()));
						} else {
							mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mBornArray, mKeyValue.getSecond()));

						}
						sKeyArrayValue[pos] = mKeyValue.getSecond();
						updatePercent();
					}
				});
				mSickYearDialog.show();
			}
			break;
		case 6:// 病程年限
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mAgeArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mAgeArray, null, null);
			}
			// Course-year options run "0".."99". The label is stored as is and later parsed by the
			// submit check against the age.
			UserInfoSelectionDialog mSickYearDialog = new UserInfoSelectionDialog(this, 3, age_disease);
			mSickYearDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], mKeyValue.getSecond() + "");
					} else {
						mTangDataMap.put(sKeyArray[pos], mKeyValue.getSecond() + "");
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mSickYearDialog.show();
			break;
		case 7:// 运动习惯
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mYesNoArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mYesNoArray, null, null);
			}
			// The sport and family-history rows share the two booleans options and look codes up
			// in mYesNoArray. Each stores the label's position in that array, e.g. 1 for its first
			// entry.
			UserInfoSelectionDialog mSportDialog = new UserInfoSelectionDialog(this, 0, booleans);
			mSportDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mYesNoArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mYesNoArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mSportDialog.show();
			// The hint toast appears after the dialog is shown; cases 8 and 9 do the same with
			// their own messages.
			ToastUtils.show2(mContext, R.string.sport_alert);
			break;
		case 8:// 家族病史
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mYesNoArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mYesNoArray, null, null);
			}
			UserInfoSelectionDialog mHistoryDialog = new UserInfoSelectionDialog(this, 1, booleans);
			mHistoryDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mYesNoArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mYesNoArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mHistoryDialog.show();
			ToastUtils.show2(mContext, R.string.ill_alert);
			break;
		case 9:// 最近血糖
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mTangValueArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mTangValueArray, null, null);
			}
			UserInfoSelectionDialog mTangDialog = new UserInfoSelectionDialog(this, 1, lastIndex);
			mTangDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mTangValueArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mTangValueArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mTangDialog.show();
			ToastUtils.show2(mContext, R.string.tang_alert);
			break;
		case 10:// 血脂检测
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mBloodFatArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mBloodFatArray, null, null);
			}
			UserInfoSelectionDialog mBloodFatDialog = new UserInfoSelectionDialog(this, 1, cholesterol);
			mBloodFatDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mBloodFatArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mBloodFatArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mBloodFatDialog.show();
			break;
		case 11:// 血压检测
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mBloodPressureArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mBloodPressureArray, null, null);
			}
			UserInfoSelectionDialog mBloodPressureDialog = new UserInfoSelectionDialog(this, 1, bloodPressure);
			mBloodPressureDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mBloodPressureArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mBloodPressureArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mBloodPressureDialog.show();
			break;
		case 12:// 工作状况
			if (mTangDataMap.get(sKeyArray[pos]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mWorkTypeMainArray, (String) mTangDataMap.get(sKeyArray[pos]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mWorkTypeMainArray, null, null);
			}
			UserInfoSelectionDialog mWorkTypeDialog = new UserInfoSelectionDialog(this, 1, workType);
			mWorkTypeDialog.setOnOKClickListener(new UserInfoSelectionDialog.OnOKClickListener() {
				@Override
				public void onOKClick(View v, KeyValue mKeyValue) {
					if (mTangDataMap.containsKey(sKeyArray[pos])) {
						mTangDataMap.remove(sKeyArray[pos]);
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mWorkTypeMainArray, mKeyValue.getSecond()));
					} else {
						mTangDataMap.put(sKeyArray[pos], "" + findIndexInArray(mWorkTypeMainArray, mKeyValue.getSecond()));
					}
					sKeyArrayValue[pos] = mKeyValue.getSecond();
					updatePercent();
				}
			});
			mWorkTypeDialog.show();
			break;

		case 13:// 其他疾病
			// Shows the checklist overlay instead of a dialog; nothing is stored until the overlay
			// is tapped. Each visit replaces the none box's listener with a new one.
			mSelfCheckLayout.setVisibility(View.VISIBLE);
			mNoneIllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton mCompoundButton, boolean isCheck) {
					// Ticking none clears every row tick. The refresh rebinds the rows, and their
					// setChecked(false) then fires listeners that find nothing to remove.
					if (isCheck) {
						mList.clear();
						mSelfCheckAdapter.notifyDataSetChanged();
					}
				}
			});

			break;
		default:
			break;
		}
	}

	/**
	 * Attaches the result screen over fragment_container. The state-loss-tolerant commit keeps a
	 * response that arrives after the activity has saved its state from throwing.
	 */
	private void showTangReference(JSONObject response) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The fragment and its listener are built and added on the first response only. Later
		// calls leave that instance showing its first response.
		if (mRefRangeFragment == null) {
			mRefRangeFragment = new RefRangeFragment();
			mRefRangeFragment.setResponse(response);
			mRefRangeFragment.setOnBegainManagerClickListener(new RefRangeFragment.OnBegainManagerClickListener() {
				@Override
				public void OnBegainManagerClick() {
					// Both callbacks end the same way: set the flag on TangApp, return result code
					// 1 to the caller and close.
					TangApp.enableStrictMode = true;
					setResult(1);
					finish();
				}

				@Override
				public void onBackClick() {
					TangApp.enableStrictMode = true;
					setResult(1);
					finish();
				}
			});
			transaction.add(R.id.fragment_container, mRefRangeFragment);
		}
		transaction.commitAllowingStateLoss();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.self_test;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing the overlay commits the checklist. A non-empty code replaces the stored one and
		// sets the display text. An empty result, when nothing is ticked, removes the question so
		// it no longer counts toward progress.
		case R.id.self_test_check_layout:
			mSelfCheckLayout.setVisibility(View.INVISIBLE);
			String mFormatIllString = getFormatIllString(mList, mNoneIllCheck.isChecked());
			if (!TextUtils.isEmpty(mFormatIllString)) {
				if (mTangDataMap.containsKey(sKeyArray[13])) {
					mTangDataMap.remove(sKeyArray[13]);
					mTangDataMap.put(sKeyArray[13], mFormatIllString);
				} else {
					mTangDataMap.put(sKeyArray[13], mFormatIllString);
				}
				sKeyArrayValue[13] = getSelectIllString(mList, mNoneIllCheck.isChecked());
			} else {
				sKeyArrayValue[13] = "";
				mTangDataMap.remove(sKeyArray[13]);
			}
			updatePercent();
			break;
		case R.id.action_image_left:
			DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Only the confirm button closes the screen.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						finish();
					}
				}
			};
			// Exit confirmation; here the title and confirm label are literal text, while
			// onBackPressed takes the confirm label from resources.
			DialogHelper.createAlertDialog(this, "提示", getString(R.string.test_exit_alert), "确定", mClickListener);

			break;
		case R.id.test_submit_btn:
			// An unfinished bar still allows submitting when gender is stored as "1" and the
			// percent is at least 92. Progress comes from updatePercent: with a total of 14, 13
			// answers give 100*13/14 = 92, so one question may stay open in that case.
			if (!mProgressbar.isProgressFinish()) {
				String mSkinString = (String) mTangDataMap.get(sKeyArray[0]);
				boolean skin = mSkinString != null && mSkinString.equalsIgnoreCase("1") && mProgressbar.mPercent >= 92;
				if (!skin) {
					ToastUtils.show2(mContext, R.string.test_check_alert);
					break;
				}
			}

			// Both values are parsed from the display text of the age and course-year rows.
			// An unanswered row is refused first; parseInt throws if either is not a number.
			if (sKeyArrayValue[1] == null || sKeyArrayValue[6] == null) {
				ToastUtils.show2(mContext, R.string.test_check_alert);
				break;
			}
			int mAge = Integer.parseInt(sKeyArrayValue[1]);
			int mYear = Integer.parseInt(sKeyArrayValue[6]);
			// Equal values pass; e.g. age 30 with 30 course years is accepted, while 31 years is
			// refused.
			if (mYear > mAge) {
				ToastUtils.show(mContext, "您输入的病程已超过您的年龄了，亲，是不是输错了？");
				break;
			}
			// The token goes in under the one key updatePercent subtracts, so it never counts as
			// an answer.
			if (!TextUtils.isEmpty(UserManager.getUserToken())) {
				mTangDataMap.put("user_session_key", UserManager.getUserToken());
			}
			// The whole map, session key included, is sent. Only a response that passes
			// TangApi.checkResult and is not null opens the reference screen.
			TangApi.submitEvaluate(this, mTangDataMap, new ApiResponseListener() {

				@Override
				public void onResponse(JSONObject response, Map<String, String> headers) {
					// 成功
					if (TangApi.checkResult(response)) {
						if (response != null) {
							showTangReference(response);
						}
					}

				}

				@Override
				public void onFail(String desp) {

				}
			});

			break;
		case R.id.check_no_layout:
			// Lets the none row's label area toggle the box, which runs the listener set in case
			// 13.
			mNoneIllCheck.performClick();
			break;
		default:
			break;
		}
	}

	@Override
	protected void clickLeftButton() {
		super.clickLeftButton();
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	/**
	 * Progress is answered questions over the total, as an integer percent. The session key is
	 * subtracted from the map size, e.g. 7 answers plus the key give 100*7/14 = 50. When gender is
	 * stored as "0", a pregnancy entry is not counted and the total drops to 13. The list is then
	 * redrawn so new display text appears.
	 */
	private void updatePercent() {
		int size = mTangDataMap.size();
		if (mTangDataMap.containsKey("user_session_key")) {
			size = size - 1;
		}
		int mTotal = this.mTotal;
		if (mTangDataMap.containsKey(sKeyArray[0]) && mTangDataMap.get(sKeyArray[0]).equals("0")) {
			size = mTangDataMap.containsKey(sKeyArray[5]) ? size - 1 : size;
			mTotal = this.mTotal - 1;
		}
		mProgressbar.setProgress(100 * size / mTotal);
		mSelfAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// While the reference fragment is attached, Back only removes it and clears the field, so
		// the next successful submit builds a new one. Otherwise Back asks for confirmation before
		// leaving.
		if (mRefRangeFragment != null) {
			FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.remove(mRefRangeFragment);
			mTransaction.commitAllowingStateLoss();
			mRefRangeFragment = null;
		} else {
			DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						SelfTestActivity.super.onBackPressed();
					}
				}
			};
			DialogHelper.createAlertDialog(this, "提示", getString(R.string.test_exit_alert), getString(R.string.confirm), mClickListener);
		}

	}

	/**
	 * Question rows: the title comes from the self_test array and the value from sKeyArrayValue at
	 * the same position, so self_test may hold no more than 14 entries.
	 */
	private class SelfAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSelfTestArray.length;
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
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (view == null) {
				// Each row view is inflated once and reused afterwards through the holder kept in
				// its tag.
				view = LayoutInflater.from(mContext).inflate(R.layout.self_test_item, null);
				mViewHolder = new ViewHolder();
				mViewHolder.img = (ImageView) view.findViewById(R.id.test_item_img);
				mViewHolder.text = (TextView) view.findViewById(R.id.test_item_name);
				mViewHolder.textValue = (TextView) view.findViewById(R.id.test_item_name_select);
				view.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) view.getTag();
			}
			mViewHolder.text.setText(mSelfTestArray[pos]);
			mViewHolder.textValue.setText(sKeyArrayValue[pos]);
			return view;
		}
	}

	class ViewHolder {
		ImageView img;
		TextView text;
		TextView textValue;
	}

	/**
	 * Checklist rows for the other_ill labels. Tick state lives in mList, not in the recycled
	 * CheckBox views.
	 */
	private class SelfCheckAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mOtherIllArray.length;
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
		public View getView(final int pos, View view, ViewGroup parent) {
			CheckViewHolder mCheckViewHolder;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.self_check_item, null);
				mCheckViewHolder = new CheckViewHolder();
				mCheckViewHolder.checkBox = (CheckBox) view.findViewById(R.id.self_checkbox);
				mCheckViewHolder.textValue = (TextView) view.findViewById(R.id.self_check_string);
				view.setTag(mCheckViewHolder);
			} else {
				mCheckViewHolder = (CheckViewHolder) view.getTag();
			}
			mCheckViewHolder.textValue.setText(mOtherIllArray[pos]);
			// The listener is replaced before setChecked below, so a recycled box's state change
			// updates mList for this row rather than the row it showed before. Ticking any row
			// clears the none box.
			mCheckViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
					if (isCheck) {
						mNoneIllCheck.setChecked(false);
						if (!mList.contains("" + pos)) {
							mList.add("" + pos);
						}
					} else {
						if (mList.contains("" + pos)) {
							mList.remove("" + pos);
						}
					}
				}
			});
			// Restores the tick from mList. This fires the listener just set, whose contains
			// checks leave mList as it is.
			if (mList.contains("" + pos)) {
				mCheckViewHolder.checkBox.setChecked(true);
			} else {
				mCheckViewHolder.checkBox.setChecked(false);
			}
			// Tapping anywhere on the row clicks its box, which toggles it and runs the listener.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CheckBox) v.findViewById(R.id.self_checkbox)).performClick();
				}
			});
			return view;
		}
	}

	class CheckViewHolder {
		CheckBox checkBox;
		TextView textValue;
	}
}
