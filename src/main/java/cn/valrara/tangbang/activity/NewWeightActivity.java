/*
 * Lets the user enter a weight and submits it to the server, either as a new record or as an edit
 * of the record whose id, value and time arrive in the launching intent. onCreate attaches a text
 * watcher that pulls typed values above MAX_MARK back to the limit, then loads the intent into a
 * Bean when an id is present, and initViews wires the submit button. The submit handler checks the
 * text, fills the shared map field and sends it with onSuccessListener. On a passing result that
 * listener updates the local Weight provider row (edits only), hides the keyboard and finishes.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewWeightActivity extends BaseActivity {

	private EditText edittext;

	/**
	 * Stays null for a new record; non-null means edit mode, which decides whether "id" is sent
	 * and whether the local row is updated after success.
	 */
	private Bean bean = null;

	class Bean {
		String value;
		String inspect_at;
		String id;
	}

	private ArrayList<String> dateListBak;

	private ArrayList<View> listViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		edittext = (EditText) findViewById(R.id.editText2);
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The check runs only when the change starts at index 2 or later, so a one- or
				// two-character entry is not checked here; a limit of -1 turns the check off.
				if (start > 1 && MIN_MARK != -1 && MAX_MARK != -1) {
					Double value = Double.parseDouble(s.toString());
					if (value > MAX_MARK) {
						String content = String.valueOf(MAX_MARK);
						edittext.setText(content);
					} else if (value < MIN_MARK) {
						String content = String.valueOf(MIN_MARK);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !s.equals("") && MIN_MARK != -1
						&& MAX_MARK != -1) {
					// Text that does not parse, such as "" or ".", leaves d at 0.0, so nothing is
					// clamped.
					Double d = 0.0;
					try {
						d = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {
					}
					// Example: typing "250" gives d = 250 > 200, so a toast appears and the text
					// is replaced with "200".
					if (d > MAX_MARK) {
						ToastUtils.show2(NewWeightActivity.this, "不能超过200");
						edittext.setText(String.valueOf(MAX_MARK));
						// setText moves the cursor to the start, so it is put back at the end for
						// further typing.
						edittext.setSelection(edittext.getText().length());
					}
				}
			}
		});
		// Edit mode depends only on the "id" extra; value and inspect_at may still be null.
		if (getIntent().getStringExtra("id") != null) {
			bean = new Bean();
			bean.id = getIntent().getStringExtra("id");
			bean.value = getIntent().getStringExtra("value");
			edittext.setText(bean.value);
			edittext.setSelection(edittext.getText().length());
			bean.inspect_at = getIntent().getStringExtra("inspect_at");
		}
		initViews();
	}

	/**
	 * 查找组件
	 */
	private void initViews() {
		findViewById(R.id.btn_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String ss = edittext.getText().toString();
						// A new record, or an edited one with an empty inspect_at, gets the
						// current time as "yyyy-MM-dd HH:mm:ss"; otherwise the original time is
						// kept so the edit does not move the record.
						String inspectAt = bean == null ? new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(Calendar
								.getInstance().getTime())
								: TextUtils.isEmpty(bean.inspect_at) ? new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss").format(Calendar
										.getInstance().getTime())
										: bean.inspect_at;
						if (TextUtils.isEmpty(ss)) {
							ToastUtils.show(NewWeightActivity.this, "请填写体重");
						} else if (CommonUtils.toDouble(ss) < 1) {
							ToastUtils.show(NewWeightActivity.this, "体重至少要大于1");
						} else {
							// map is a field reused across clicks; "id" is added only in edit
							// mode.
							map.put("user_session_key",
									UserManager.getUserToken());
							map.put("value", ss);
							map.put("inspect_at", inspectAt);
							if (bean != null)
								map.put("id", bean.id);
							TangApi.sendRequest(
									NewWeightActivity.this,
									"https://api.prod.service.example/im/api/v1/evaluate/new_weight_log.json",
									map,
									onSuccessListener,
									false);
						}
					}
				});

	}

	private void updateViews(Object entity) {
		String data = (String) entity;
	}

	/**
	 * Request parameters shared between the submit handler and the request call.
	 */
	Map<String, String> map = new HashMap<String, String>();

	/**
	 * The limit of 200 matches the toast text shown when a typed value exceeds it.
	 */
	private int MAX_MARK = 200;

	private int MIN_MARK = 1;

	@Override
	public void onClick(View v) {

	}

	ApiResponseListener onSuccessListener = new ApiResponseListener() {
		@Override
		public void onFail(String message) {
		}

		@Override
		public void onResponse(JSONObject result, Map<String, String> updateMap) {
			// Nothing here runs unless checkResult passes, and onFail is empty, so on failure the
			// screen stays open with no message.
			if (TangApi.checkResult(result)) {
				JSONObject o = result.optJSONObject("data");
				if (o != null) {
					JSONObject odata = o.optJSONObject("data");
					if (odata != null) {
						String eid = odata.optString("id");
						// Result code 2 is set only when the reply holds a nested data.data
						// object.
						setResult(2);
					}
				}
				ToastUtils.show(NewWeightActivity.this, "操作成功");
				if (bean != null) {
					// For edits, the local row whose weight_id matches the sent id is updated with
					// the value and time read from updateMap.
					ContentValues values = new ContentValues();
					values.put("value", updateMap.get("value"));
					values.put("inspect_at", updateMap.get("inspect_at"));
					getContentResolver().update(
							ProviderContract.Weight.contentUri, values,
							"weight_id=?",
							new String[] { updateMap.get("id") });
				}
				if (edittext != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				}
				finish();
			}
		}
	};

	@Override
	protected void clickLeftButton() {
		onBackPressed();
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_record_weight;
	}

	/**
	 * Leaving by back still returns code 2, with isRefresh false.
	 */
	@Override
	public void onBackPressed() {
		Intent in = new Intent();
		in.putExtra("isRefresh", false);
		setResult(2, in);
		finish();
	}

	@Override
	protected void setupView() {
		setTitleText(getTitleText());
	}

	public String getTitleText() {
		// A missing or empty "title" extra falls back to the default add-record title.
		String title = getIntent().getStringExtra("title");
		if (StringUtils.isEmpty(title)) {
			return "添加体重记录";
		}
		return title;
	}
}
