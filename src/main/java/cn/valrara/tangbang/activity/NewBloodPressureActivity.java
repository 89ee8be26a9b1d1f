/*
 * Records or edits a blood pressure reading and submits it to the server. When the launching
 * intent carries an "id" extra, onCreate copies the extras into a Bean, and initViews uses that
 * Bean to preset both tune wheels and the category. Without it, the wheels start at 100 and 70.
 * The popup menu and onClick keep oldPosition as the chosen category index (0–7) and mood_tv as
 * its label. The submit handler checks the two wheel readings against their ranges, fills the
 * shared map and sends it. On a successful response, onSuccessListener also updates the local
 * pressure row when editing, then finishes.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.TuneWheel;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NewBloodPressureActivity extends BaseActivity {
	/**
	 * Holds the intent extras of the record being edited, all as raw strings; only created when an
	 * "id" extra is present.
	 */
	class Bean {

		String id;
		String category;
		String systolic;
		String diastolic;
		String inspect_at;
		
	}
	/**
	 * Null means a new record; non-null switches initViews, submit and the success handler into
	 * edit mode.
	 */
	private Bean bean=null;
	
	ApiResponseListener onSuccessListener = new ApiResponseListener() {

		// Runs only when TangApi.checkResult accepts the response; a rejected response leaves the
		// screen open with no feedback here.
		@Override
		public void onResponse(JSONObject data, Map<String, String> map) {

			if (TangApi.checkResult(data)) {
				// Result code 1 is set only if the payload nests a second "data" object inside the
				// first; otherwise the activity finishes without setting a result.
				JSONObject obj=data.optJSONObject("data");
				if(obj!=null){
					JSONObject obj2=obj.optJSONObject("data");
					if(obj2!=null){
						setResult(1);
					}
				}
				ToastUtils.show(NewBloodPressureActivity.this, "操作成功");
				
				// In edit mode, the local copy of the row is synced from the parameters handed
				// back with the response, matching on pressure_id equal to the sent "id", so the
				// list can show the change without refetching.
				if(bean!=null){
					ContentValues values = new ContentValues();
					values.put("systolic", map.get("systolic"));
					values.put("inspect_at", map.get("inspect_at"));
					values.put("category", map.get("category"));
					values.put("diastolic", map.get("diastolic"));
					getContentResolver().update(ProviderContract.Pressure.contentUri, values,
							"pressure_id=?",
							new String[] { map.get("id") });
				}
				
				finish();
			}
		}

		@Override
		public void onFail(String voleyError) {

		}
	};

	/**
	 * Loaded in onCreate from R.array.pressure_category.
	 */
	private List<String> category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up and the Bean filled before initViews runs, because initViews
		// reads both.
		category = Arrays.asList(this.getResources()
				.getStringArray(R.array.pressure_category));

		tv_tuneValue1 = ((TextView) findViewById(R.id.tv_tuneValue1));
		tv_tuneValue2 = ((TextView) findViewById(R.id.tv_tuneValue2));
		Button_ll=(RelativeLayout)findViewById(R.id.Button_ll);
		Button_ll.setOnClickListener(this);
		mood_tv=(TextView)findViewById(R.id.mood_tv);
		if(getIntent().getStringExtra("id")!=null){
			bean=new Bean();
			bean.id=getIntent().getStringExtra("id");
			bean.category=getIntent().getStringExtra("category");
			bean.systolic=getIntent().getStringExtra("systolic");
			bean.diastolic=getIntent().getStringExtra("diastolic");
			bean.inspect_at=getIntent().getStringExtra("inspect_at");
			
		}
		
		initViews();
	}

	private TextView	 tv_tuneValue2;
	private TextView	 tv_tuneValue1;
	/**
	 * Upper bounds shared by the wheels and the validators, so a wheel cannot show a value the
	 * check would reject for being too high.
	 */
	private static final int TUNEWHEEL_SYSTOLIC_MAX_VALUE = 260;
	private static final int TUNEWHEEL_DIASTOLIC_MAX_VALUE = 160;
	private void initViews() {
	
		// Defaults for a new record; the wheels start here when no Bean exists.
		int tuneWheelValue1 = 100;
		int tuneWheelValue2 = 70;
		if(bean!=null){
			
			// Stored values may carry decimals and are truncated, e.g. "120.5" becomes 120. A null
			// or non-numeric extra makes parseFloat or parseInt throw.
			tuneWheelValue1 = (int) Float.parseFloat(bean.systolic);
			tuneWheelValue2 = (int) Float.parseFloat(bean.diastolic);
			
			oldPosition =Integer.parseInt(bean.category) ;
			// Maps the stored category index to its label, using the same index-to-label pairs as
			// onClick. An index outside 0–7 keeps the default label while oldPosition still holds
			// the raw number that will be resent.
			switch (oldPosition) {
				case 0:oldPosition = 0;mood_tv.setText("无");break;
				case 1:oldPosition = 1;mood_tv.setText("运动后");break;
				case 2:oldPosition = 2;mood_tv.setText("发脾气");break;
				case 3:oldPosition = 3;mood_tv.setText("疲劳");break;
				case 4:oldPosition = 4;mood_tv.setText("饮酒");break;
				case 5:oldPosition = 5;mood_tv.setText("服药后");break;
				case 6:oldPosition = 6;mood_tv.setText("生病");break;
				case 7:oldPosition = 7;mood_tv.setText("生理期");break;
			}
		}
			
		
	    tv_tuneValue1.setText(String.valueOf(tuneWheelValue1));
		TuneWheel tuneWheel = (TuneWheel) findViewById(R.id.tune_wheel1);
		// Third argument is passed as 10 to both wheels; the wheel's handling of it is not shown
		// here.
		tuneWheel.initValues(
				tuneWheelValue1,
				TUNEWHEEL_SYSTOLIC_MAX_VALUE, 10);
		tuneWheel.setOnValueChangeListener(new TuneWheel.OnValueChangeListener() {
			@Override
			public void onValueChange(Number value) {
				// The text views are the only record of the wheel values; submit reads them back
				// as strings.
				tv_tuneValue1.setText(String.valueOf(value));
			}
		});
		
		tv_tuneValue2.setText(String.valueOf(tuneWheelValue2));
		tuneWheel = (TuneWheel) findViewById(R.id.tune_wheel2);
		tuneWheel.initValues(
				tuneWheelValue2,
				TUNEWHEEL_DIASTOLIC_MAX_VALUE, 10);
		tuneWheel.setOnValueChangeListener(new TuneWheel.OnValueChangeListener() {
			@Override
			public void onValueChange(Number value) {
				tv_tuneValue2.setText(String.valueOf(value));
			}
		});

		
		View mSubmitButton = findViewById(R.id.btn_submit);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String systolic = tv_tuneValue1.getText().toString();
				String diastolic = tv_tuneValue2.getText().toString();
				String inspect_at;
				// The timestamp of an existing record is kept. Only a new record, or one with an
				// empty inspect_at, is stamped with the current local time.
				if(bean==null){
					SimpleDateFormat timeStampFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					inspect_at = timeStampFormat.format(Calendar.getInstance()
							.getTime());
				}else{
					if(TextUtils.isEmpty(bean.inspect_at)){
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						inspect_at = timeStampFormat.format(Calendar.getInstance()
								.getTime());
					}else{
						inspect_at = bean.inspect_at;
					}
				}
					
				
				// Both ranges must hold. Otherwise each failing value gets its own toast, so two
				// toasts can appear.
				if (checkSystolicValue(systolic)&& checkDiastolicValue(diastolic)) {

					// The map is a field, so keys from an earlier submit, such as "id", persist
					// into later ones.
					map.put("user_session_key", UserManager.getUserToken());
					map.put("category",String.valueOf(oldPosition));
					map.put("systolic",systolic);
					map.put("diastolic",diastolic);
					map.put("inspect_at",inspect_at);
					
					if(bean!=null)
						map.put("id", bean.id);
					
					TangApi.sendRequest(NewBloodPressureActivity.this,
							"https://api.prod.example/im/api/v1/evaluate/new_pressure_log.json", map,
							onSuccessListener, false);
				} else {
					if (!checkSystolicValue(systolic)) {
						ToastUtils
								.show(NewBloodPressureActivity.this,
										R.string.health_manager_systolic_reminder);
					}

					if (!checkDiastolicValue(diastolic)) {
						ToastUtils
								.show(NewBloodPressureActivity.this,
										R.string.health_manager_diastolic_reminder);
					}
				}
			}
		});
	}

	/**
	 * 判断输入的收缩压的数值合法性
	 */
	private boolean checkSystolicValue(String msg) {
		// Accepts 70 to 260 inclusive, e.g. "120" passes and "65" fails; parsing is left to
		// CommonUtils.toInt.
		return CommonUtils.toInt(msg) >= 70
				&& CommonUtils.toInt(msg) <= TUNEWHEEL_SYSTOLIC_MAX_VALUE;
	}

	/**
	 * 判断输入的舒张压的数值合法性
	 */
	private boolean checkDiastolicValue(String msg) {
		// Accepts 20 to 160 inclusive, e.g. "15" fails and triggers the diastolic reminder.
		return CommonUtils.toInt(msg) >= 20
				&& CommonUtils.toInt(msg) <= TUNEWHEEL_DIASTOLIC_MAX_VALUE;
	}

	public String getTitleText() {
		// A caller may override the title through the "title" extra; an empty or missing one falls
		// back to the add-record title.
		String title= getIntent().getStringExtra("title");
		if(StringUtils.isEmpty(title)){
		
			return "添加血压记录";
		}else{
			return title;
		}
	}

	@Override
	protected int getLeftButtonResId() {

		return R.drawable.back_bk;
	}

	@Override
	protected void setupView() {
		setTitleText(getTitleText());
	}

	@Override
	protected void clickLeftButton() {
		onBackPressed();
	}

	@Override
	public int getLayoutResource() {

		return R.layout.activity_record_bloodpressure;
	}

	private RelativeLayout Button_ll;// 显示Button按钮的布局
	
	private PopupWindow mpopupWindow;
	
	private TextView mood_tv;
	private EditText edittext;
	@Override
	public void onClick(View v) {
		// Shared handler for the menu trigger, the popup's category and cancel buttons, and the
		// left action image. Each category case sets the same index and label that initViews uses
		// for that category.
		switch (v.getId()) {
		case R.id.Button_ll:
			showPopMenu();
			break;
		case R.id.tv_none:
			oldPosition = 0;
			mood_tv.setText("无");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_aftersports:
			oldPosition = 1;
			mood_tv.setText("运动后");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_moody:
			oldPosition = 2;
			mood_tv.setText("发脾气");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_tired:
			oldPosition = 3;
			mood_tv.setText("疲劳");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_drunk:
			oldPosition = 4;
			mood_tv.setText("饮酒");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_afterpill:
			oldPosition = 5;
			mood_tv.setText("服药后");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_ill:
			oldPosition = 6;
			mood_tv.setText("生病");
			mpopupWindow.dismiss();
			break;
		case R.id.tv_mc:
			oldPosition = 7;
			mood_tv.setText("生理期");
			mpopupWindow.dismiss();
			break;
		case R.id.bt_cancle:
			mpopupWindow.dismiss();
			break;
		// Leaves with result code 1 but without the "isRefresh" extra that onBackPressed adds.
		case R.id.action_image_left:
			setResult(1);
			finish();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Defaults to 0, so a new record sent without a choice is submitted as category 0.
	 */
	private int oldPosition=0;
	/** 显示PopMenu菜单 */
	private void showPopMenu() {
		// The menu view is inflated again on every show, so its listeners are rebound each time,
		// while the PopupWindow itself is reused.
		View popView = View.inflate(getApplicationContext(),
				R.layout.mood_popup_menu, null);
         
		Button tv_none = (Button) popView.findViewById(R.id.tv_none);
		Button tv_aftersports = (Button) popView.findViewById(R.id.tv_aftersports);
		Button tv_moody = (Button) popView.findViewById(R.id.tv_moody);
		Button tv_tired = (Button) popView.findViewById(R.id.tv_tired);
		Button tv_drunk = (Button) popView.findViewById(R.id.tv_drunk);
		Button tv_afterpill = (Button) popView.findViewById(R.id.tv_afterpill);
		Button tv_ill = (Button) popView.findViewById(R.id.tv_ill);
		Button tv_mc = (Button) popView.findViewById(R.id.tv_mc);
		
		Button bt_cancle = (Button) popView.findViewById(R.id.bt_cancle);

		tv_none.setOnClickListener(this);
		tv_aftersports.setOnClickListener(this);
		tv_moody.setOnClickListener(this);
		tv_tired.setOnClickListener(this);
		tv_drunk.setOnClickListener(this);
		tv_afterpill.setOnClickListener(this);
		tv_ill.setOnClickListener(this);
		tv_mc.setOnClickListener(this);
		
		bt_cancle.setOnClickListener(this);
      
		// Taps on the popup's root view dismiss it; the buttons handle their own taps first.
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mpopupWindow.dismiss();
			};
		});
      

		Animation fadeIn = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		popView.startAnimation(fadeIn);
      
		Animation pushBottomIn = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.push_bottom_in2);
		LinearLayout llPopup = (LinearLayout) popView
				.findViewById(R.id.ll_popup);
		llPopup.startAnimation(pushBottomIn);
      
		Display display = getWindowManager().getDefaultDisplay();
		display.getWidth();
		int screenHeight = display.getHeight();
      
		// Size and focus flags are set once. The height is the screen height at the first show and
		// is not updated after rotation.
		if (mpopupWindow == null) {
			mpopupWindow = new PopupWindow(this);
			mpopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mpopupWindow.setHeight(screenHeight);
			mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mpopupWindow.setFocusable(true);
			mpopupWindow.setOutsideTouchable(true);
		}
		// Replaces the content with the freshly inflated view before showing it anchored at the
		// bottom.
		mpopupWindow.setContentView(popView);
		mpopupWindow.showAtLocation(Button_ll, Gravity.BOTTOM, 0, 0);
		mpopupWindow.update();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back always returns result code 1, flagging the caller not to refresh.
		intent.putExtra("isRefresh", false);
		setResult(1, intent);
		finish();
	}

	private void updateViews(Object data) {
		String result = (String) data;
		
		
	}
	
	/**
	 * Request parameters reused across every submit from this screen.
	 */
	private Map<String, String> map=new HashMap<String, String>();
}
