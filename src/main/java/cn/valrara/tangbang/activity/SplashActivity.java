/*
 * Splash screen that shows a cached background image, waits 2500 ms, then routes to MainActivity
 * or LoginNewActivity. The delayed finish message routes by mLoginSuccess, which the UserManager
 * auto-login callback sets, and then sets mLogoFinish. A login result arriving after that point
 * switches only while the activity is not finishing. The image URL and its update time live in
 * preferences. A server config query refreshes them and downloads a new image in the background
 * for later launches. Startup also deletes the temp directory, and deletes several old image
 * directories on a worker thread when the Head directory exists.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import cn.valrara.tangbang.util.NetworkStateService;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;
import android.os.AsyncTask;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.listener.ApiResponseListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements UserManager.LoginCallback {
	
	/**
	 * Delay in milliseconds between scheduling the finish message and routing away.
	 */
	private static final int WAIT_TIME = 2500;
	
	private static final int HANDLER_ACTION_CHANGE = 1;
	
	private static final int HANDLER_ACTION_CHANGE_FINISH = 2;
	
	/**
	 * Image subdirectories under AppConfig.picDir. checkFile deletes all of them when the Head one
	 * exists.
	 */
	public static final String SD_IMAGE_TOPIC = AppConfig.picDir + "Topic/";
	public static final String SD_IMAGE_ITEM = AppConfig.picDir + "Items/";
	public static final String SD_IMAGE_HEAD = AppConfig.picDir + "Head/";
	public static final String SD_IMAGE_CHAT = AppConfig.picDir + "Chat/";
	public static final String SD_IMAGE_BANNER = AppConfig.picDir + "Banner/";
	public static final String SD_IMAGE_RECORD = AppConfig.picDir + "Record/";
	public static final String SD_IMAGE_PHOTO = AppConfig.picDir + "Photo/";
	
	private ImageView mLogoView;
	
	private Bitmap mLoginBitmap;
	
	private Animation mInAnimation;
	
	private Animation mOutAnimation;
	
	private boolean mLogoFinish;
	
	private boolean mLoginSuccess;
	
	/**
	 * Handles the finish message by routing. Any other message shows mLoginBitmap, when present
	 * and not recycled, with the fade-in, then schedules the finish message on this handler.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			
			super.handleMessage(msg);
			if(msg.what == HANDLER_ACTION_CHANGE_FINISH){
				
				// Routing is skipped when the activity is already finishing, but mLogoFinish is
				// still set so later login callbacks can act.
				if(!isFinishing()){
					
					if(mLoginSuccess){
						
						changeToMainActivity();
					}else{
						
						startActivity(new Intent(SplashActivity.this, LoginNewActivity.class));
						finish();
					}
				}
				mLogoFinish = true;
			}else if(mLogoView != null && mLoginBitmap != null && !mLoginBitmap.isRecycled()){
				
				mLogoView.setImageBitmap(mLoginBitmap);
				if(mInAnimation != null){

					mLogoView.startAnimation(mInAnimation);
				}
				
				if(mHandler != null){
					
					sendEmptyMessageDelayed(HANDLER_ACTION_CHANGE_FINISH, WAIT_TIME);
				}
			}
		}
	};
	
	private boolean mShowMsgTab;
	
	private String mUserId;
	
	private String mLastUpdate;
	
	@Override
	public int getLayoutResource(){
		
		return R.layout.activity_splash;
	}
	
	@Override
	public void onClick(View v){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		mLogoView = (ImageView) findViewById(R.id.splash_image);
		mInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_in_alpha);
		
		checkImageSplash();
		
		// Reassigned after checkImageSplash. The finish message queued there stays on the routing
		// handler above, while later uses of mHandler, including onDestroy, see this plain
		// Handler.
		mHandler = new Handler();
		
		mShowMsgTab = getIntent().getBooleanExtra("show_msg_tab", false);
		mUserId = getIntent().getStringExtra("user_id");
		
		// 启动服务
		startService(new Intent(this, NetworkStateService.class));
		
		// Both TangApp flags default to true when their prefs are unset.
		TangApp.isForeground = PrefHelper.getBoolean2(this, "prefs_sound", true);
		
		TangApp.isFirstRun = PrefHelper.getBoolean2(this, "prefs_vibrate", true);
		
		// Without the auto-start pref, changeToLogin does nothing yet because mLogoFinish is
		// false. The finish message then routes to login, since mLoginSuccess is still false.
		if(PrefHelper.getBoolean2(this, "prefs_auto_started", false)){
			
			UserManager.setListener(this);
			UserManager.autoLogin(this);
		}else{
			
			changeToLogin();
		}
		
		TangApp.isForeground = PrefHelper.getBoolean2(this, "prefs_sound", true);
		TangApp.isFirstRun = PrefHelper.getBoolean2(this, "prefs_vibrate", true);

		// 检查文件使用情况
		checkFile();

	}
	
	/**
	 * Downloads the splash image to picDir when it is not already there. The class is static, so
	 * it holds no activity reference. It returns null and does nothing afterwards, so a new file
	 * only shows on a later launch.
	 */
	private static final class GetSplashImageTask extends AsyncTask<Void, Void, Drawable> {
		
		private final WeakReference<String> mImageUrl;
		
		public GetSplashImageTask(String url){
			
			mImageUrl = new WeakReference<String>(url);
		}
		
		@Override
		protected Drawable doInBackground(Void... params){
			
			try{
				
				// The file name comes from CommonUtils.extractHeadIconName, giving the same path
				// that checkImageSplash looks for.
				String path = AppConfig.picDir + CommonUtils.extractHeadIconName(mImageUrl.get());
				File file = new File(path);
				if(!file.exists()) HttpUtils.downloadFile(TangApp.instance, mImageUrl.get(), path);
			}catch(Exception e){
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Drawable result){
			
			
		}
	}
	
	// 检查闪屏图片
	private void checkImageSplash(){
		
		// Empty defaults mean no image is known, and last_update is sent empty.
		mLastUpdate = PrefHelper.getString2(this, "prefs_splash_image_update_time", "");
		String url = PrefHelper.getString2(this, "prefs_splash_image", "");
		
		if(!TextUtils.isEmpty(url)){
			
			String path = AppConfig.picDir + CommonUtils.extractHeadIconName(url);
			File file = new File(path);
			if(file.exists()){
				
				// Any Throwable, including out-of-memory while decoding, is swallowed and the
				// splash just shows no image.
				try{
					
					Resources res = getResources();
					
					ImageCache cache = TangApp.instance.getImageCache();
					// Tries the memory cache first and decodes from disk at screen size only when
					// the cache has no live bitmap.
					BitmapDrawable db = cache.getBitmapFromMemCache(path);
					mLoginBitmap = (db != null) ? db.getBitmap() : null;
					if(mLoginBitmap == null || mLoginBitmap.isRecycled()){

						DisplayMetrics metrics = res.getDisplayMetrics();
						mLoginBitmap = BitmapDecoder.decodeSampled(path,
								metrics.widthPixels,
								metrics.heightPixels,
								cache,
								false);
					}
					if(mLoginBitmap != null && !mLoginBitmap.isRecycled()){
						
						cache.addBitmapToCache(path, mLoginBitmap, res);
						mLogoView.setImageBitmap(mLoginBitmap);
					}
				}catch(Throwable e){}
				// Every branch schedules the finish message, so routing happens after WAIT_TIME
				// whether or not an image exists.
				if(mHandler != null){
				
					mHandler.sendEmptyMessageDelayed(HANDLER_ACTION_CHANGE_FINISH, WAIT_TIME);
				}
			}else{

				if(mHandler != null){
					
					mHandler.sendEmptyMessageDelayed(HANDLER_ACTION_CHANGE_FINISH, WAIT_TIME);
				}
				new GetSplashImageTask(url).execute();
			}
		}else{

			if(mHandler != null){
				
				mHandler.sendEmptyMessageDelayed(HANDLER_ACTION_CHANGE_FINISH, WAIT_TIME);
			}
		}
		
		// 更新闪屏图片
		Map<String, String> params = new HashMap<String, String>();
		params.put("key", "splash.bg.image");
		params.put("last_update", mLastUpdate);
		// Always asks the server for the splash config, sending the stored update time so the
		// listener can compare.
		TangApi.sendRequest(TangApp.instance, "https://api.prod.service.example/im/api/v1/others/query_global_config.json", params, mResponseListener, false);
	}
	
	private void changeToLogin(){
		
		// Acts only once the finish message has been handled. Before that, the handler itself
		// routes to login because mLoginSuccess is still false.
		if(mLogoFinish && !isFinishing()){
			
			startActivity(new Intent(this, LoginNewActivity.class));
			finish();
		}
	}
	
	private void changeToMainActivity(){
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("show_msg_tab", mShowMsgTab);
		intent.putExtra("user_id", mUserId);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The temp dir is cleared on the calling thread. The image directories are deleted only when
	 * the Head directory exists.
	 */
	private void checkFile(){

            try{
                BitmapFileUtil.deleteDir(new File(AppConfig.tempDir));
            }catch (Exception e){}

            File bbdsFile = new File(SD_IMAGE_HEAD);
            if(bbdsFile!=null && bbdsFile.exists()){
                new Thread(new Runnable(){

                    @Override
                    public void run(){
                        try{
                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_HEAD));
                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_TOPIC));
                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_ITEM));
                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_CHAT));
                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_BANNER));

                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_RECORD));
                            BitmapFileUtil.deleteDir(new File(SD_IMAGE_PHOTO));
							BitmapFileUtil.deleteDir(new File(AppConfig.appDir + "/YYT"));

                        }catch (Exception e){
                        	
                        }
                    }
                }).start();
            }
	}
	
	@Override
	protected void onDestroy(){
		
		// Drops queued finish messages on whatever mHandler currently refers to, before the base
		// teardown.
		if(mHandler!= null){

			mHandler.removeMessages(HANDLER_ACTION_CHANGE_FINISH);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onSuccess(JSONObject response){
		
		// Example: a success at 1000 ms only sets the flag, and the handler opens MainActivity at
		// 2500 ms. A success after the handler ran opens it only if the activity is not finishing.
		mLoginSuccess = true;
		
		if(mLogoFinish && !isFinishing()){
			
			changeToMainActivity();
		}
	}
	
	/**
	 * Failure and timeout both go through changeToLogin, so the login screen waits for the splash
	 * delay.
	 */
	@Override
	public void onFail(String errorCode, String errorMsg, boolean deleteCookie){
		
		// 用户信息过期或其它问题，切换到登陆页
		changeToLogin();
	}
	
	@Override
	public void onUserTimeout(){
		
		// 用户信息过期，切换到登陆页
		changeToLogin();
	}
	
	private ApiResponseListener mResponseListener = new ApiResponseListener(){
		
		@Override
		public void onFail(String msg){
			
		}
		
		@Override
		public void onResponse(JSONObject response, Map<String, String> params){
			
			if(TangApi.checkResult(response)){
				
				try{
					
					JSONObject data = response.optJSONObject("data");
					if(data != null){
						
						String updateTime = data.optString("updated_at");
						// Acts only when the server time differs from the stored one. Example: a
						// stored empty time and a set server time trigger a save and a download.
						if(!TextUtils.equals(mLastUpdate, updateTime)){
							
							String value = data.optString("value");
							String expired = data.optString("expired_at");
							PrefHelper.saveImageInfo(SplashActivity.this, params.get("key"), updateTime, expired, value);
							new GetSplashImageTask(value).execute();
						}
					}
				}catch(Exception e){
					
				}
			}
		}
	};
}
