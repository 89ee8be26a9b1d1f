/*
 * Settings screen built on BaseActivity. Its list positions open the notification, agreement,
 * feedback, help and chat background screens, or run a server version check. The exit button logs
 * out. The version check parses the server reply and hands a download URL to the shared
 * UpdateManager, whose listener reports when no update is needed. Tapping the version label twice
 * within a second shows a dialog with the messaging app key from the manifest meta-data and fixed
 * server and build text.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.update.UpdateManager;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Created in setupView. The version-check callback reuses it to store update info and start
	 * the update check.
	 */
	private UpdateManager mUpdateManager;
	
	/**
	 * Time of the last version-label tap in milliseconds. Zero means no tap yet, so the first tap
	 * always just records a time.
	 */
	private long exitTime = 0;

	@Override
	public int getLayoutResource(){
		return R.layout.activity_setting;
	}
	
	@Override
	protected int getLeftButtonResId(){
		return R.drawable.back_bk;
	}

	@Override
	protected void setupView(){

		View btn;
		TextView tvVersion;
		
		mUpdateManager = new UpdateManager(this);
		// The listener shows a toast only when onUpdate reports beta as false. A true value passes
		// silently.
		mUpdateManager.setListener(new UpdateManager.UpdateListener(){
			
			@Override
			public void onUpdate(boolean beta){
				if(!beta){
					ToastUtils.show(SettingActivity.this, "当前已是最新版本！");
				}
			}
		});
		
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvVersion.setOnClickListener(this);
		tvVersion.setText("版本号 V5.3.5");
		
		ListView listView = (ListView) findViewById(R.id.setting_listview);
		// Rows come from R.array.setting_array, so the array order must match the case numbers in
		// performItemClick.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.setting_item, R.id.ref0, getResources().getStringArray(R.array.setting_array)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){

				performItemClick(position);
			}
		});

		btn = findViewById(R.id.btn_exit);
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){

				// Order matters here. The prefs flag, logout and alarm clear run first. Then the
				// login screen starts, and both this activity and the static MainActivity instance
				// are finished so they leave the back stack.
				PrefHelper.putBoolean2(SettingActivity.this, "prefs_firsttime_chat", true);
				// 退出，清空用户
				UserManager.logout2(SettingActivity.this);
				//清除所有闹钟
				AlarmDao.clearAll(SettingActivity.this);
				// 跳转到登陆页
				Intent intent = new Intent(SettingActivity.this, LoginNewActivity.class);
				startActivity(intent);
				// 销毁MainActivity
				MainActivity.sInstance.finish();
				finish();
			}
		});
	}

	@Override
	public void onClick(View v){

		switch(v.getId()){

			case R.id.action_image_left:
				// 返回
				finish();
				break;
			case R.id.tv_version:
				exitApp();
				break;
		}
	}

	/**
	 * Maps a list position to an action. Positions outside 0 to 5 do nothing.
	 */
	private void performItemClick(int position){

		Intent intent;

		switch(position){

			case 0:
				// 设置新消息通知
				intent = new Intent();
				intent.setClass(SettingActivity.this, NotificationSettingActivity.class);
				startActivity(intent);
				break;
			case 1:
				// 用户协议
				intent = new Intent();
				intent.putExtra("name", "用户协议");
				intent.setClass(SettingActivity.this, WebViewActivity.class);
				intent.putExtra("content_id", 1003);
				startActivity(intent);
				break;
			case 2:
				// 检测新版本
				if(CommonUtils.isRapidClick()){
					// Skips the request when CommonUtils.isRapidClick reports a rapid repeat.
					return;
				}
				TangApi.checkVersion(this, new ApiResponseListener(){
					
					@Override
					public void onFail(String msg){
					
					}
					
					@Override
					public void onResponse(JSONObject response, Map<String, String> params){
						if(TangApi.checkResult(response)){
							JSONObject rs = response.optJSONObject("result");
							// Only result code 2000 is acted on. With that code, a missing data
							// object means already up to date, and data with an empty url is
							// ignored.
							if(rs.optInt("code", -1) == 2000){
								JSONObject data = response.optJSONObject("data");
								if(data != null){
									String version = data.optString("version");
									String url = data.optString("url");
									String forceUpgrade = data.optString("force_upgrade");
									String description = data.optString("description");
									if(!TextUtils.isEmpty(url)){
										// Stores url, version, description and force flag, then
										// calls checkUpdate with the label setting.
										mUpdateManager.setUpdateInfo(url, version, description, forceUpgrade);
										mUpdateManager.checkUpdate("setting");
									}
								}else{
									ToastUtils.show(SettingActivity.this, "已经是最新版本了！");
								}
								
							}
						}
					}
				});

				break;
			case 3:
				//意见反馈
				intent = new Intent();
				intent.setClass(SettingActivity.this, FeedBackActivity.class);
				startActivity(intent);
				break;
			case 4:
				// 帮助
				intent = new Intent();
				intent.setClass(SettingActivity.this, HelpActivity.class);
				startActivity(intent);
				break;
			case 5:
				// 聊天背景设置
				intent = new Intent();
				intent.setClass(SettingActivity.this, AddChatBackGroundActivity.class);
				startActivity(intent);
				break;
		}
	}
	private void exitApp(){

		// Two taps less than 1000 ms apart open the dialog. Taps at 5000 ms and 5600 ms show it,
		// while taps at 5000 ms and 6200 ms only move the stored time.
		if(System.currentTimeMillis() - exitTime > 1000){

			exitTime = System.currentTimeMillis();
		}else{

			PackageManager packageManager = getPackageManager();

			String esAppkey = "";
			try{
				// Any failure reading meta-data, including a null metaData bundle, leaves the key
				// empty.
				ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				esAppkey = info.metaData.getString("EASEMOB_APPKEY");
			}catch(Exception e){
			}
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.cancel();
				}
				
			};
			
			DialogHelper.createNoCancelDialog(this, "提示", "环信：" + esAppkey
					+ "\n服务器：正式服\n版本渠道：4\n编译时间：201807241030", getString(R.string.confirm), positiveListener);
		}
	}
}
