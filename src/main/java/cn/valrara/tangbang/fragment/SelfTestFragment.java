/*
 * Drives a fourteen-question self-test form and sends the answers through TangApi.submitEvaluate.
 * Tapping a row of the question list calls setGalleryData, which opens a shared picker popup for
 * that question or, for the last row, a checkbox overlay of other illnesses. Each picker choice
 * writes a wire value into mTangDataMap under the matching sKeyArray key and a display string into
 * sKeyArrayValue at the same index, then updatePercent refreshes the progress bar and the list.
 * The question list rows, sKeyArray and sKeyArrayValue are matched by position, so reordering one
 * means reordering all of them. On submit the map is sent as it stands, and a successful response
 * is handed to the listener set through setOnSubmitClickListener.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import com.android.volley.Response;

import org.json.JSONObject;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.NoScrollListView;
import cn.valrara.tangbang.widget.PercentProgressBar;
import cn.valrara.tangbang.widget.PopupVerticalGallery;
import cn.valrara.tangbang.widget.PopupVerticalGallerySingle;
import cn.valrara.tangbang.widget.PopupVerticalGallerySingle.OnDataChoosedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelfTestFragment extends BaseFragment implements View.OnClickListener {

	private SelfAdapter mSelfAdapter;
	SelfCheckAdapter mSelfCheckAdapter;
	/**
	 * 自测题
	 */
	String[] mSelfTestArray;
	/**
	 * 性别
	 */
	String[] mSexArray;
	/**
	 * 年龄
	 */
	String[] mAgeArray;
	/**
	 * 糖尿病类型
	 */
	String[] mTypeArray;

	/**
	 * 1-250
	 */
	private static final String[] sNum250 = new String[250];
	/**
	 * 1-150
	 */
	private static final String[] sNum150 = new String[150];
	/**
	 * 是否怀孕
	 */
	String[] mBornArray;
	/**
	 * 是否
	 */
	String[] mYesNoArray;
	/**
	 * 糖化值
	 */
	String[] mTangValueArray;
	/**
	 * 血脂
	 */
	String[] mBloodFatArray;
	/**
	 * 血压
	 */
	String[] mBloodPressureArray;
	/**
	 * 工作类型
	 */
	private String[] mWorkTypeArray;
	private static final String[] sNumSmall = { "0", "1", "2" };
	private static final String[] sNumMedia = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	/**
	 * 工作类型主信息
	 */
	String[] mWorkTypeMainArray;

	/**
	 * 其他疾病
	 */
	String[] mOtherIllArray;

	/**
	 * Both popups are created on the first row tap and then reused for every question, so each
	 * question must reload its data before showing one.
	 */
	PopupVerticalGallery mPopupVerticalGallery;
	PopupVerticalGallerySingle mPopupVerticalGallerySingle;

	private PercentProgressBar mProgressbar;
	/**
	 * sKeyArray is static, so it is initialized before this instance field and mTotal is 14;
	 * updatePercent uses it as the full denominator.
	 */
	private int mTotal = sKeyArray.length;
	/**
	 * Overlay holding the illness checklist; case 13 makes it visible, and a click on it commits
	 * the selection and hides it again.
	 */
	private View mSelfCheckLayout;
	CheckBox mNoneIllCheck;
	Context mContext;
	/**
	 * Stays null until setOnSubmitClickListener is called; a successful submit is then silently
	 * dropped.
	 */
	SubmitClickListener mSubmitClickListener;

	/**
	 * 自测题key
	 */
	final static String[] sKeyArray = { "gender", "age", "high", "weight", "type", "pregnancy", "sick_year", "sport", "history", "blood_sugar", "blood_fat", "blood_pressure", "work", "complication" };
	/**
	 * 自测题key对应的value
	 */
	final String[] sKeyArrayValue = new String[sKeyArray.length];
	/**
	 * Holds one wire value per answered key, plus "user_session_key" after a logged-in submit; its
	 * size is what updatePercent counts as answered questions.
	 */
	HashMap mTangDataMap = new HashMap();

	/**
	 * Positions of checked illness rows as decimal strings, e.g. "0" and "3", kept in the order
	 * they were checked and without duplicates.
	 */
	List mList = new ArrayList();

	/**
	 * Invoked only when the submit response passes TangApi.isSuccess, with that response as the
	 * argument.
	 */
	public interface SubmitClickListener {
		void OnSubmitClickListener(JSONObject jsonObject);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = getActivity();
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

		// Ages run from 1 to 100, so the 1-based index returned by findIndexInArray equals the age
		// itself, e.g. "30" sits at slot 29 and is stored as "30"; the same array serves the
		// years-of-illness question.
		mAgeArray = new String[100];
		for (int i = 0; i < mAgeArray.length; i++) {
			mAgeArray[i] = (1 + i) + "";
		}
		// These arrays are static and shared by all instances; each onCreateView refills them with
		// the same values.
		for (int i = 0; i < sNum250.length; i++) {
			sNum250[i] = (1 + i) + "";
		}
		for (int i = 0; i < sNum150.length; i++) {
			sNum150[i] = (1 + i) + "";
		}

		View view = inflater.inflate(R.layout.fragment_selftest, null);

		view.findViewById(R.id.tv_none_ill_check).setOnClickListener(this);

		NoScrollListView lvTest = (NoScrollListView) view.findViewById(R.id.lv_self_test);
		lvTest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popups need a Context, so they are built here rather than at field
				// initialization, where mContext is still null.
				if (mPopupVerticalGallery == null)
					mPopupVerticalGallery = new PopupVerticalGallery(mContext);

				if (mPopupVerticalGallerySingle == null)
					mPopupVerticalGallerySingle = new PopupVerticalGallerySingle(mContext);

				setGalleryData(position, view);

			}

		});
		// The adapter reads mSelfTestArray in getCount, so the resource arrays must be loaded
		// before it is attached.
		mSelfAdapter = new SelfAdapter(this);
		lvTest.setAdapter(mSelfAdapter);

		mProgressbar = (PercentProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setProgress(0);
		view.findViewById(R.id.btn_selftest_submit).setOnClickListener(this);

		mSelfCheckLayout = view.findViewById(R.id.ll_self_check);
		mSelfCheckLayout.setOnClickListener(this);
		mNoneIllCheck = (CheckBox) mSelfCheckLayout.findViewById(R.id.cb_none_ill);

		ListView lvSelfCheck = (ListView) view.findViewById(R.id.lv_self_check);
		mSelfCheckAdapter = new SelfCheckAdapter(this);
		lvSelfCheck.setAdapter(mSelfCheckAdapter);

		return view;

	}

	/**
	 * Returns a 1-based position, so the first entry maps to 1 and the third to 3; a value not in
	 * the array gives -1, and a null changeValue throws NullPointerException.
	 */
	final int findIndexInArray(final String[] arrays, String changeValue) {
		for (int i = 0; i < arrays.length; i++) {
			if (changeValue.equals(arrays[i]))
				return i + 1;
		}
		return -1;
	}

	/**
	 * Every picker case follows the same steps: preload the popup, either with the stored map
	 * value through setGalleryOne or empty through setGalleryData, then show it with a callback
	 * that stores the choice, saves its display text and calls updatePercent.
	 */
	final void setGalleryData(int position, View view) {
		switch (position) {
		case 0: //性别
			if (mTangDataMap.get(sKeyArray[0]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mSexArray, (String) mTangDataMap.get(sKeyArray[0]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mSexArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					// Removing and then putting has the same effect as a plain put; either way the
					// map keeps a single entry per key, which the count in updatePercent depends
					// on.
					if (mTangDataMap.containsKey(sKeyArray[0])) {
						mTangDataMap.remove(sKeyArray[0]);
						// Stores the 1-based index of the chosen label, not the label, e.g. the
						// second entry of mSexArray is sent as "2".
						mTangDataMap.put(sKeyArray[0], findIndexInArray(mSexArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[0], findIndexInArray(mSexArray, data) + "");

					sKeyArrayValue[0] = data;
					updatePercent();

				}

			}, null);
			break;
		case 1: //年龄
			if (mTangDataMap.get(sKeyArray[1]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mAgeArray, (String) mTangDataMap.get(sKeyArray[1]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mAgeArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[1])) {
						mTangDataMap.remove(sKeyArray[1]);
						mTangDataMap.put(sKeyArray[1], findIndexInArray(mAgeArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[1], findIndexInArray(mAgeArray, data) + "");
					sKeyArrayValue[1] = data;
					updatePercent();

				}

			}, null);
			break;
		case 2: //身高
			if (mTangDataMap.get(sKeyArray[2]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(sNum250, (String) mTangDataMap.get(sKeyArray[2]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(sNum250, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[2])) {
						mTangDataMap.remove(sKeyArray[2]);
						// Height and weight store the picked text directly; since sNum250 and
						// sNum150 hold the numbers themselves, the stored value equals the
						// displayed one.
						mTangDataMap.put(sKeyArray[2], data);
					} else
						mTangDataMap.put(sKeyArray[2], data);
					sKeyArrayValue[2] = data;
					updatePercent();

				}

			}, null);
			break;
		case 3: //体重
			if (mTangDataMap.get(sKeyArray[3]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(sNum150, (String) mTangDataMap.get(sKeyArray[3]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(sNum150, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[3])) {
						mTangDataMap.remove(sKeyArray[3]);
						mTangDataMap.put(sKeyArray[3], data);
					} else
						mTangDataMap.put(sKeyArray[3], data);
					sKeyArrayValue[3] = data;
					updatePercent();

				}

			}, null);
			break;
		case 4: //糖尿病类型
			if (mTangDataMap.get(sKeyArray[4]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mTypeArray, (String) mTangDataMap.get(sKeyArray[4]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mTypeArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[4])) {
						mTangDataMap.remove(sKeyArray[4]);
						mTangDataMap.put(sKeyArray[4], findIndexInArray(mTypeArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[4], findIndexInArray(mTypeArray, data) + "");
					sKeyArrayValue[4] = data;
					updatePercent();

				}

			}, null);
			break;
		case 5: //是否怀孕
			if (mTangDataMap.get(sKeyArray[5]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mBornArray, (String) mTangDataMap.get(sKeyArray[5]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mBornArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[5])) {
						mTangDataMap.remove(sKeyArray[5]);
						mTangDataMap.put(sKeyArray[5], findIndexInArray(mBornArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[5], findIndexInArray(mBornArray, data) + "");
					sKeyArrayValue[5] = data;
					updatePercent();

				}

			}, null);
			// The hint toast appears as soon as the popup opens, before any choice is made; cases
			// 7, 8 and 9 do the same with their own hints.
			ToastUtils.show(mContext, R.string.hint_born);
			break;
		case 6: //患病多少年
			if (mTangDataMap.get(sKeyArray[6]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mAgeArray, (String) mTangDataMap.get(sKeyArray[6]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mAgeArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[6])) {
						mTangDataMap.remove(sKeyArray[6]);
						// Years of illness are stored as the picked number; the submit step later
						// compares this number with the age.
						mTangDataMap.put(sKeyArray[6], data + "");
					} else
						mTangDataMap.put(sKeyArray[6], data + "");
					sKeyArrayValue[6] = data;
					updatePercent();

				}

			}, null);
			break;
		case 7: //运动
			if (mTangDataMap.get(sKeyArray[7]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mYesNoArray, (String) mTangDataMap.get(sKeyArray[7]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mYesNoArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[7])) {
						mTangDataMap.remove(sKeyArray[7]);
						mTangDataMap.put(sKeyArray[7], findIndexInArray(mYesNoArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[7], findIndexInArray(mYesNoArray, data) + "");
					sKeyArrayValue[7] = data;
					updatePercent();

				}

			}, null);
			ToastUtils.show(mContext, R.string.hint_sport);
			break;
		case 8: //病史
			if (mTangDataMap.get(sKeyArray[8]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mYesNoArray, (String) mTangDataMap.get(sKeyArray[8]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mYesNoArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[8])) {
						mTangDataMap.remove(sKeyArray[8]);
						mTangDataMap.put(sKeyArray[8], findIndexInArray(mYesNoArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[8], findIndexInArray(mYesNoArray, data) + "");
					sKeyArrayValue[8] = data;
					updatePercent();

				}

			}, null);
			ToastUtils.show(mContext, R.string.hint_history);
			break;
		case 9: //糖化值
			if (mTangDataMap.get(sKeyArray[9]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mTangValueArray, (String) mTangDataMap.get(sKeyArray[9]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mTangValueArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[9])) {
						mTangDataMap.remove(sKeyArray[9]);
						mTangDataMap.put(sKeyArray[9], findIndexInArray(mTangValueArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[9], findIndexInArray(mTangValueArray, data) + "");
					sKeyArrayValue[9] = data;
					updatePercent();

				}

			}, null);
			ToastUtils.show(mContext, R.string.hint_tangvalue);
			break;
		case 10: //血脂
			if (mTangDataMap.get(sKeyArray[10]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mBloodFatArray, (String) mTangDataMap.get(sKeyArray[10]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mBloodFatArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[10])) {
						mTangDataMap.remove(sKeyArray[10]);
						mTangDataMap.put(sKeyArray[10], findIndexInArray(mBloodFatArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[10], findIndexInArray(mBloodFatArray, data) + "");
					sKeyArrayValue[10] = data;
					updatePercent();

				}

			}, null);
			break;
		case 11: //血压
			if (mTangDataMap.get(sKeyArray[11]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mBloodPressureArray, (String) mTangDataMap.get(sKeyArray[11]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mBloodPressureArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[11])) {
						mTangDataMap.remove(sKeyArray[11]);
						mTangDataMap.put(sKeyArray[11], findIndexInArray(mBloodPressureArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[11], findIndexInArray(mBloodPressureArray, data) + "");
					sKeyArrayValue[11] = data;
					updatePercent();

				}

			}, null);
			break;
		case 12: //工作类型
			if (mTangDataMap.get(sKeyArray[12]) != null) {
				mPopupVerticalGallerySingle.setGalleryOne(mWorkTypeMainArray, (String) mTangDataMap.get(sKeyArray[12]));
			} else {
				mPopupVerticalGallerySingle.setGalleryData(mWorkTypeMainArray, null, null);
			}
			mPopupVerticalGallerySingle.showPopupVerticalGallery(view, new OnDataChoosedListener() {

				@Override
				public void onDataChoosed(String data) {
					if (mTangDataMap.containsKey(sKeyArray[12])) {
						mTangDataMap.remove(sKeyArray[12]);
						mTangDataMap.put(sKeyArray[12], findIndexInArray(mWorkTypeMainArray, data) + "");
					} else
						mTangDataMap.put(sKeyArray[12], findIndexInArray(mWorkTypeMainArray, data) + "");
					sKeyArrayValue[12] = data;
					updatePercent();

				}

			}, mWorkTypeArray);
			break;
		case 13: //其他疾病
			// Choosing nothing here stores nothing; the answer is written only when the overlay is
			// clicked and onClick handles ll_self_check.
			mSelfCheckLayout.setVisibility(View.VISIBLE);
			mNoneIllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking "none" empties mList, and the refresh redraws every illness row
					// unchecked; unchecking "none" leaves mList as it is.
					if (isChecked) {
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
	 * Shows one row per question title with its current display answer beside it.
	 */
	class SelfAdapter extends BaseAdapter {

		final SelfTestFragment fragment;
		SelfAdapter(final SelfTestFragment fragment) {
			this.fragment = fragment;
		}
		@Override
		public int getCount() {
			// The row count comes from the resource array, so it must match the 14 slots of
			// sKeyArrayValue or getView will index past them.
			return fragment.mSelfTestArray.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// Inflated with a null parent, so row layout params from the item layout's root
				// are not applied.
				convertView = LayoutInflater.from(fragment.mContext).inflate(R.layout.item_selftext, null);
				viewHolder = new ViewHolder(fragment);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.img_selftest);
				viewHolder.text = (TextView) convertView.findViewById(R.id.tv_category);
				viewHolder.textValue = (TextView) convertView.findViewById(R.id.tv_category_value);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.text.setText(fragment.mSelfTestArray[position]);
			// Unanswered slots are still null here; a recycled row is overwritten with the value
			// for its new position.
			viewHolder.textValue.setText(fragment.sKeyArrayValue[position]);
			return convertView;

		}

	}

	class ViewHolder {
		final SelfTestFragment fragment;
		ViewHolder(final SelfTestFragment fragment) {
			this.fragment = fragment;
		}
		TextView text;
		ImageView img;
		TextView textValue;
	}

	/**
	 * Recomputes completion as a whole percentage from the number of answered keys and refreshes
	 * the question list.
	 */
	final void updatePercent() {
		int total = mTangDataMap.size();
		// The session key is not an answer, so it is taken out of the count.
		if (mTangDataMap.containsKey("user_session_key"))
			total--;
		int totalLast = mTotal;
		if (mTangDataMap.containsKey(sKeyArray[0]) && mTangDataMap.get(sKeyArray[0]).equals("1")) {
			if (mTangDataMap.containsKey(sKeyArray[5]))
				total--;
			totalLast = mTotal - 1;
		}
		// Integer percentage that truncates toward zero. For example, 7 of 14 answers gives 50,
		// and 13 of 14 gives 1300 / 14 = 92. When gender is stored as "1", the pregnancy answer is
		// left out of both counts, so the total becomes 13.
		mProgressbar.setProgress(total * 100 / totalLast);
		// Redraws the question rows so the new display value in sKeyArrayValue appears.
		mSelfAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the display text: with "none" checked it is the no_complication string, otherwise
	 * illness names joined by newlines, e.g. positions "0" and "3" give the first and fourth names
	 * on two lines.
	 */
	private String getSelectIllString(List list, boolean isNoInclude) {
		String result;
		if (isNoInclude) {
			result = getResources().getString(R.string.no_complication);
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				int index = Integer.parseInt((String) list.get(i));
				sb.append(mOtherIllArray[index]);
				if (i != list.size() - 1) {
					sb.append("\n");
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Builds the wire value: "none" gives "1", otherwise each position plus 2 joined by commas,
	 * e.g. ["0","3"] gives "2,5"; an empty list with "none" unchecked gives "".
	 */
	private String getFormatIllString(List list, boolean isNoInclude) {
		String result;
		if (isNoInclude) {
			result = "1";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				sb.append((Integer.parseInt((String) list.get(i)) + 2) + "");
				if (i != list.size() - 1) {
					sb.append(",");
				}
			}
			result = sb.toString();
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Shows a confirmation dialog; only the positive button finishes the host activity, and
		// any button closes the dialog first.
		case R.id.btn_selftest_all_remove:
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.self_cancel_message), "确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if(which==DialogInterface.BUTTON_POSITIVE)
					getActivity().finish();
				}
			});
			break;
		case R.id.tv_none_ill_check:
			// Forwards the label click to the checkbox so its change listener runs exactly as if
			// the box itself were tapped.
			mNoneIllCheck.performClick();
			break;
		case R.id.ll_self_check:
			// Hides the overlay and turns the current checkbox state into the complication answer.
			mSelfCheckLayout.setVisibility(View.INVISIBLE);
			String formatIllString = getFormatIllString(mList, mNoneIllCheck.isChecked());
			// Empty only when "none" is unchecked and no illness is checked; the key is then
			// removed so the progress drops back.
			if (!TextUtils.isEmpty(formatIllString)) {// 选择了疾病
				if (mTangDataMap.containsKey(sKeyArray[13])) {
					mTangDataMap.remove(sKeyArray[13]);
					mTangDataMap.put(sKeyArray[13], formatIllString);
				} else
					mTangDataMap.put(sKeyArray[13], formatIllString);
				sKeyArrayValue[13] = getSelectIllString(mList, mNoneIllCheck.isChecked());
			} else {// 没选择疾病
				sKeyArrayValue[13] = "";
				mTangDataMap.remove(sKeyArray[13]);
			}
			updatePercent();
			break;
		case R.id.btn_selftest_submit:


			// Incomplete forms are rejected with a toast except in the single case described
			// below.
			if (!mProgressbar.isProgressFinish()) {

				boolean isShowHistory = false;
				// For a gender of "1" the pregnancy answer is left out of the count, so a progress
				// of exactly 100 with pregnancy missing means every other key is present. That
				// lets a gender of "1" submit without the pregnancy answer.
				if (("1".equalsIgnoreCase((String) mTangDataMap.get(sKeyArray[0]))&&
						mProgressbar.mPercent==100&&mTangDataMap.get(sKeyArray[5])==null)) {
					isShowHistory=true;
				}
				if(!isShowHistory){//只差是否怀孕一项未填时也允许提交
					ToastUtils.show(mContext, R.string.hint_not_enough);
					break;
				}
			}
			
			// Both values are parsed from the displayed picker text; e.g. an age of 30 with 35
			// years of illness is rejected here, before any request is sent.
			int age=Integer.parseInt(sKeyArrayValue[1]);
			int ill=Integer.parseInt(sKeyArrayValue[6]);
			if(ill>age){
				ToastUtils.show(mContext, "您输入的病程已超过您的年龄了，亲，是不是输错了？");
				break;
			}
			// The session key is added only after the checks pass; updatePercent excludes it, so
			// it does not inflate the progress.
			if (UserManager.getCurrentUser().isLogin()) {
				mTangDataMap.put("user_session_key", UserManager.getUserToken());
			}
			TangApi.submitEvaluate(mContext, mTangDataMap, TangApi.asApiListener(new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// Responses that are not a success produce no callback and no message here.
					if (TangApi.isSuccess(response)) {
						if (mSubmitClickListener != null) {
							mSubmitClickListener.OnSubmitClickListener(response);
						}
					}
				}
			}));
			break;
		default:
			break;
		}

	}

	/**
	 * Lists the other illnesses as checkboxes whose state is mirrored in mList and is mutually
	 * exclusive with mNoneIllCheck.
	 */
	class SelfCheckAdapter extends BaseAdapter {
		final SelfTestFragment fragment;
		SelfCheckAdapter(final SelfTestFragment fragment) {
			super();
			this.fragment = fragment;
		}
		@Override
		public int getCount() {
			return fragment.mOtherIllArray.length;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			CheckViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(fragment.mContext).inflate(R.layout.item_check_illness, null);
				viewHolder = new CheckViewHolder(fragment);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_ill);
				viewHolder.textValue = (TextView) convertView.findViewById(R.id.tv_ill);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CheckViewHolder) convertView.getTag();
			}

			viewHolder.textValue.setText(fragment.mOtherIllArray[position]);
			// The new listener is attached before setChecked, so on a recycled row the state
			// change reaches the listener for this position and not the one captured for the row's
			// previous position.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Checking any illness unchecks "none", which keeps the two kinds of
						// answer exclusive.
						fragment.mNoneIllCheck.setChecked(false);
						if (!fragment.mList.contains(position + "")) {
							fragment.mList.add(position + "");
						}
					} else {
						if (fragment.mList.contains(position + "")) {
							fragment.mList.remove(position + "");
						}
					}

				}
			});
			// Restores the box from mList; since the listener already matches this position, the
			// resulting callback only repeats what mList holds.
			if (fragment.mList.contains(position + "")) {
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);
			}
			// Lets a tap anywhere on the row toggle the checkbox through performClick, so mList
			// updates the same way as a direct tap.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_ill);
					checkBox.performClick();
				}
			});
			return convertView;

		}

	}

	class CheckViewHolder {
		CheckBox checkBox;
		TextView textValue;
		final SelfTestFragment fragment;

		CheckViewHolder(final SelfTestFragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one, and passing null turns the
	 * callback off.
	 */
	public void setOnSubmitClickListener(SubmitClickListener submitClickListener) {
		this.mSubmitClickListener = submitClickListener;

	}
}
