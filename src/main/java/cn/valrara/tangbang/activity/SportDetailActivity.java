/*
 * Shows one sport and lets the user log or edit a duration for it, with a live calorie estimate
 * and a favorite toggle. onCreate reads the SportId extra. When an id extra is also present, it
 * preloads that existing record into the field bean. It then requests the sport info, whose
 * listener fills the views through updateViews, which in turn requests the favorite status.
 * Submitting posts the time, energy and inspect time. On success an edited record is also written
 * to the local Sport provider, while a new one sets result 1 before the screen finishes.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SportDetailActivity extends BaseActivity {
	private ImageView tv_fav;
	/**
	 * Holds "取消收藏" while the icon is grey, so a click sends "add". Holds "收藏" while the icon is
	 * red, so a click sends "remove". onCreate starts it at "收藏".
	 */
	private String favorit;
	/**
	 * Non-null only when an id extra was given, i.e. when editing. It chooses between the provider
	 * update and setResult(1), and supplies the record id and original inspect time.
	 */
	private Bean bean = null;
	private TextView tv_tuneValue;
	private TextView calText;
	private String sportId;
	private EditText editText2;
	/**
	 * Submit parameters are kept in a field, and "id" is put only when bean is set.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private int MAX_MARK = 800;//标示小于或等于区间值最大值
	private int MIN_MARK = 1; //大于或等于区间值最小值 min_mark或max_mark其中有一个为-1时不作判断

	ApiResponseListener onCreateSuccessListener = new ApiResponseListener() {

		@Override
		public void onFail(String error) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			// On success, an edited record copies its sent inspect time, energy and value into the
			// provider rows whose sport_id equals the request's id. A new record instead sets
			// result 1, which the sport list screens turn into their own result 4.
			if (TangApi.checkResult(response)) {
				ToastUtils.show(SportDetailActivity.this, "操作成功");
				if (bean != null) {
					ContentValues values = new ContentValues();
					values.put("inspect_at", params.get("inspect_at"));
					values.put("energy", params.get("energy"));
					values.put("value", params.get("value"));
					getContentResolver().update(ProviderContract.Sport.contentUri, values, "sport_id=?", new String[] { params.get("id") });
				} else {
					setResult(1);
				}
				// Hides the soft keyboard tied to the time field before the activity closes.
				if (editText2 != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
				}
				finish();
			}
		}
	};

	/**
	 * Uses the title extra when it is non-empty, else the add-record default.
	 */
	public String getTitleText() {
		String title = getIntent().getStringExtra("title");
		return StringUtils.isEmpty(title) ? "添加运动记录" : title;
	}

	ApiResponseListener onSuccessListener = new ApiResponseListener() {

		@Override
		public void onFail(String error) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			Log.i("tag", response.toString());
			if (TangApi.checkResult(response)) {
				// Only a reply with a data object reaches updateViews, and with it the favorite
				// status request.
				JSONObject dataObj = response.optJSONObject("data");
				if (dataObj != null) {
					Bean bean = new Bean();
					bean.calory = dataObj.optString("calory");
					bean.id = dataObj.optString("id");
					bean.image_url = dataObj.optString("image_url");
					bean.image_url_circle = dataObj.optString("image_url_circle");
					bean.name = dataObj.optString("name");
					updateViews(bean);
				}
			}
		}

	};

	ApiResponseListener onFavoriteSuccessListener = new ApiResponseListener() {

		@Override
		public void onFail(String error) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			if (TangApi.checkResult(response)) {
				// A data value of "0" means not favorited: the icon turns grey and favorit is set
				// so the next click adds.
				if (response.optString("data").equals("0")) {
					tv_fav.setImageResource(R.drawable.favorite_grey);
					favorit = "取消收藏";
				} else {
					tv_fav.setImageResource(R.drawable.favorite_red);
					favorit = "收藏";
				}
			}
		}
	};

	ApiResponseListener onAddFavoriteSuccessListener = new ApiResponseListener() {

		@Override
		public void onFail(String error) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			if (TangApi.checkResult(response)) {
				tv_fav.setImageResource(R.drawable.favorite_red);
				favorit = "收藏";
				ToastUtils.show(SportDetailActivity.this, "收藏成功");
			}
		}
	};

	ApiResponseListener onRemoveFavoriteSuccessListener = new ApiResponseListener() {

		@Override
		public void onFail(String error) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			if (TangApi.checkResult(response)) {
				tv_fav.setImageResource(R.drawable.favorite_grey);
				favorit = "取消收藏";
				ToastUtils.show(SportDetailActivity.this, "取消收藏");
			}
		}
	};

	@Override
	public int getLayoutResource() {
		return R.layout.activity_sport_detail;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected void setupView() {
		setTitleText(getTitleText());
	}

	/**
	 * Holds the sport info reply fields, plus id, inspect_at, value and energy copied from intent
	 * extras when editing. The field bean and the one built in onSuccessListener are separate
	 * instances.
	 */
	class Bean {
		String calory;
		String id;
		String image_url;
		String image_url_circle;
		String name;
		String inspect_at ;
		String value ;
		String energy;
	}

	/**
	 * Binds the fetched sport to the header views, attaches the calorie watcher and then requests
	 * favorite status. It relies on onCreate having already found editText2, calText and tv_fav.
	 */
	private void updateViews(Object obj) {
		Bean bean = (Bean) obj;
		if (bean != null) {
			ImageView icon = (ImageView) findViewById(R.id.iv_icon);
			// Skips the image load when the URL is empty or the literal text "null".
			if (!TextUtils.isEmpty(bean.image_url) && !bean.image_url.equals("null")) {
				Glide.with(this).load(bean.image_url).placeholder(R.drawable.sports_normal).into(icon);
			}
			((TextView) findViewById(R.id.tv_name)).setText(bean.name);
			TextView calView = (TextView) findViewById(R.id.tv_calory);
			calView.setText(bean.calory);
			// This watcher is added on top of the range watcher from onCreate, and it reads calory
			// from the local bean, not the field.
			editText2.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String time = editText2.getText().toString();
					if (!TextUtils.isEmpty(time)) {
						int animalTime = CommonUtils.toInt(time);
						// Non-positive times show 0. Otherwise integer division truncates: 45
						// minutes at 400 gives 45*400/60 = 300, and 10 minutes at 100 gives
						// 1000/60 = 16.
						if (animalTime > 0) {
							// calory is given per hour, the time in minutes
							int calory = (animalTime * CommonUtils.toInt(bean.calory)) / 60;
							calText.setText(calory + "");
						} else {
							calText.setText("0");
						}
					} else {
						calText.setText("0");
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			int markTemp = -1;
			if(this.bean!=null){
				markTemp = CommonUtils.toInt(CommonUtils.stripDecimal(this.bean.value));
			}
			// The reply goes to onFavoriteSuccessListener, which sets the icon and favorit.
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_session_key", UserManager.getUserToken());
			params.put("id", sportId);
			params.put("op", "");
			TangApi.sendRequest(this, "https://api.example/im/api/v1/tang/info/favorite_sport.json", params, onFavoriteSuccessListener, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_image_left:
			finish();
			break;
		case R.id.btn_fav:
			Map<String, String> params2 = new HashMap<String, String>();
			params2.put("user_session_key", UserManager.getUserToken());
			params2.put("id", sportId);
			// Before the status reply arrives, favorit is still "收藏", so a click then sends
			// "remove".
			if (favorit.equals("取消收藏")) {
				params2.put("op", "add");
				TangApi.sendRequest(this, "https://api.example/im/api/v1/tang/info/favorite_sport.json", params2, onAddFavoriteSuccessListener, false);
			} else {
				params2.put("op", "remove");
				TangApi.sendRequest(this, "https://api.example/im/api/v1/tang/info/favorite_sport.json", params2, onRemoveFavoriteSuccessListener, false);
			}
			break;
		case R.id.btn_submit: {
			String text = editText2.getText().toString();
			// Empty input stops with a toast; the break leaves the switch, with the same effect as
			// returning here.
			if (TextUtils.isEmpty(text))
			{
				ToastUtils.show(SportDetailActivity.this, "请填写时间");
				break;
			}	
			// The decimal-stripped integer must be at least 1, but the raw text is what gets sent
			// as value.
			int intTime = CommonUtils.toInt(CommonUtils.stripDecimal(text));
			if (intTime < 1) {
				ToastUtils.show(SportDetailActivity.this, "时间不能为0");
				return;
			}
			String tempDate = null;
			// New records, and edits without an inspect_at extra, are stamped with the current
			// local time as yyyy-MM-dd HH:mm:ss. Other edits keep their original time.
			if (bean == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				tempDate = sdf.format(Calendar.getInstance().getTime());
			} else {
				if (TextUtils.isEmpty(bean.inspect_at)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					tempDate = sdf.format(Calendar.getInstance().getTime());
				} else {
					tempDate = bean.inspect_at;
				}
			}
			map.put("user_session_key", UserManager.getUserToken());
			map.put("sport_id", sportId);
			map.put("inspect_at", tempDate);
			map.put("value", text);
			// Energy is whatever calText shows: the live estimate, or the preloaded energy if the
			// time was not changed.
			map.put("energy", calText.getText().toString());
			if (bean != null) {
				map.put("id", bean.id);
			}
			TangApi.sendRequest(SportDetailActivity.this, "https://api.example/im/api/v1/evaluate/new_sport_log.json", map, onCreateSuccessListener, false);
		}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favorit = "收藏";
		calText = (TextView) findViewById(R.id.calText);
		editText2 = (EditText) findViewById(R.id.editText2);
		editText2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clamps only when the change starts past the second character, e.g. a third
				// digit: "900" becomes 800 and "000" becomes 1. Neither check runs if either mark
				// is -1.
				if (start > 1 && MIN_MARK != -1 && MAX_MARK != -1) {
					Double value = Double.parseDouble(s.toString());
					if (value > MAX_MARK) {
						editText2.setText(String.valueOf(MAX_MARK));
					} else if (value < MIN_MARK) {
						editText2.setText(String.valueOf(MIN_MARK));
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Unparsable text leaves dd at 0, and the finally block still runs, so only values
				// above MAX_MARK are reset, with a toast and the cursor moved to the end. The
				// reset to 800 fires the watcher again, which then stops because 800 is not above
				// the limit.
				if(s != null  && !s.equals("") && !(MIN_MARK == -1) && !(MAX_MARK == -1)){
					Double dd = 0.0;
					try{
						dd = Double.parseDouble(s.toString());
					}catch(NumberFormatException nfe){
						//输入非数字
					}finally{
						if(dd > MAX_MARK){//是否超过区间值的最大值（可取）
							ToastUtils.show2(SportDetailActivity.this, "不能超过800");
							editText2.setText(String.valueOf(MAX_MARK));
							editText2.setSelection(editText2.getText().length());
						}
					}
				}
			}
		});
		// Without a SportId extra, nothing is fetched and the favorite and submit buttons get no
		// listeners.
		sportId = getIntent().getStringExtra("SportId");
		if (sportId != null) {
			// An id extra means editing: the saved time and energy are shown at once, before the
			// info request returns.
			if (getIntent().getStringExtra("id") != null) {
				bean =new Bean();
				bean.id = getIntent().getStringExtra("id");
				bean.value = getIntent().getStringExtra("value");
				bean.energy = getIntent().getStringExtra("energy");
				editText2.setText(bean.value);
				editText2.setSelection(editText2.getText().length());
				calText.setText(bean.energy);
				bean.inspect_at = getIntent().getStringExtra("inspect_at");
			}
			tv_fav = (ImageView) findViewById(R.id.btn_fav);
			tv_fav.setOnClickListener(this);
			findViewById(R.id.btn_submit).setOnClickListener(this);
			Map<String, String> params = new HashMap<String, String>();
			params.put("sport_id", sportId);
			TangApi.sendRequest(this, "https://api.example/im/api/v1/tang/info/sport_info.json", params, onSuccessListener, false);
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

}
