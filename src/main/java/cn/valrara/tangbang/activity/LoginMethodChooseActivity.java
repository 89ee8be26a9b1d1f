/*
 * Entry screen that offers login, registration, or going into the main screen without an account.
 * On creation it shows a login background image already saved on disk, then asks the server for
 * the current one. If the server's updated_at differs from the stored value, the new info is saved
 * and the image is downloaded in the background. The "show_dialog" extra adds a notice dialog and
 * clears all stored alarms.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.SysApplication;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.update.UserManager;
import com.support.libs.utils.graphics.ImageCache;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;
import android.os.AsyncTask;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginMethodChooseActivity extends BaseMyActivity{
	
	private ImageView mLogoView;

	/**
	 * No title text, and changeTitleColor returns false.
	 */
	public String getTitleText() {
		return null;
	}

	public int getLayoutRes() {
		return R.layout.login_activity_methods_choose;
	}
	
	@Override
	protected boolean changeTitleColor() {
		return false;
	}
	
	@Override
	protected void clickAction(View view) {
		switch (view.getId()) {
		// is_login tells the next screen whether it was opened for login (true) or for
		// registration (false).
		case R.id.button_to_login:
			Intent intent = new Intent();
			intent.setClass(LoginMethodChooseActivity.this, LoginNewActivity.class);
			intent.putExtra("is_login", true);
			startActivity(intent);
			break;
		case R.id.button_to_register:
			Intent intent2 = new Intent();
			intent2.setClass(LoginMethodChooseActivity.this, Regist3Activity.class);
			intent2.putExtra("is_login", false);// 是否来自登录界面？
			startActivity(intent2);
			break;
		case R.id.login_without_login_btn:
	    	// Guest path: if a uid was stored, clearRequestPrefsSafely runs first; then uid and
	    	// token are set to null and the current user is reloaded before MainActivity starts.
	    	String uid = PrefHelper.getString2(LoginMethodChooseActivity.this, "prefs_uid", null);
	    	if (!TextUtils.isEmpty(uid)){
	    		PrefHelper.clearRequestPrefsSafely(LoginMethodChooseActivity.this);
	    	}
	        PrefHelper.putString2(LoginMethodChooseActivity.this, "prefs_uid", null);
	        PrefHelper.putString2(LoginMethodChooseActivity.this, "prefs_user_token", null);
	        UserManager.reloadCurrentUser(LoginMethodChooseActivity.this);
	    	Intent intent3 = new Intent(LoginMethodChooseActivity.this, MainActivity.class);
	    	intent3.putExtra("role_id", "22");
	    	startActivity(intent3);
	    	// Finishing takes this screen off the back stack, so back from MainActivity does not
	    	// return here.
	    	finish();
			break;
		default:
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLogoView = (ImageView)findViewById(R.id.img_logo);
		// Runs after mLogoView is found, because it may set the image straight away.
		checkImageSplash();
		SysApplication.getInstance().addActivity(this);
		findViewById(R.id.button_to_login).setOnClickListener(  
				this);
		findViewById(R.id.button_to_register).setOnClickListener(  
				this);
		findViewById(R.id.login_without_login_btn).setOnClickListener(this);
		
		// The dialog's only button cancels it; the alarm clearing happens whether or not it is
		// tapped.
		if (getIntent().getBooleanExtra("show_dialog", false)){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			DialogHelper.createNoCancelDialog(this, "提示",getString(R.string.outside_app_to_mainapp),"确定",listener);
	        AlarmDao.clearAll(this);
		}
	}
	
	/**
	 * Stored update time of the saved image, "" if none; sent as last_update and compared with the
	 * server's updated_at.
	 */
	String mLastUpdate;
    private void checkImageSplash(){
    	mLastUpdate = PrefHelper.getString2(LoginMethodChooseActivity.this, "prefs_login_image_update_time", "");
    	String localUrl = PrefHelper.getString2(LoginMethodChooseActivity.this, "prefs_login_image", "");
    	// 本地有图片则显示
    	if (!TextUtils.isEmpty(localUrl)){
    		// The file name comes from the URL through extractHeadIconName under picDir, the same
    		// way GetLoginImageTask names its download, so lookup and download use one path.
    		String localPath = AppConfig.picDir + CommonUtils.extractHeadIconName(localUrl); 
        	// 本地图片存在
    		if (new File(localPath).exists()){
            	// Memory cache first, keyed by local path; on a miss or a recycled bitmap the file
            	// is decoded at screen size and cached. Any Throwable, OutOfMemoryError included,
            	// is swallowed and the logo view keeps its current image.
            	try {
            		ImageCache imageCache = TangApp.instance.getImageCache();
            		BitmapDrawable drawable = imageCache.getBitmapFromMemCache(localPath);
            		Bitmap bitmap;
            		if (drawable == null) {
            			bitmap = null;
            		} else {
            			bitmap = drawable.getBitmap();
            		}
					if(bitmap != null && !bitmap.isRecycled()) {
						mLogoView.setImageBitmap(bitmap);
					} else {
						Resources resources = getResources();
						DisplayMetrics dm = resources.getDisplayMetrics();
						Bitmap decoded = BitmapDecoder.decodeSampled(localPath, dm.widthPixels, dm.heightPixels, imageCache, false);
						if(decoded != null && !decoded.isRecycled()){
							imageCache.addBitmapToCache(localPath, decoded, resources);
							mLogoView.setImageBitmap(decoded);
						}
					}
				} catch (Throwable e) {
				}
    		}
    		else {
    			// File missing: it is only downloaded, not shown now, since onPostExecute does
    			// nothing.
    			new GetLoginImageTask(localUrl).execute();
    		}
    	}
    	// The config query is sent every time, even when no image was ever stored.
    	Map<String, String> params = new HashMap<>();
    	params.put("key", "login.bg.image");
    	params.put("last_update",mLastUpdate);
    	TangApi.sendRequest(TangApp.instance, "https://api.prod.example/im/api/v1/others/query_global_config.json", params, mResponseListener, false);
	}
	
    /**
     * Static, so it holds no reference to the activity; it only writes the image file into picDir
     * and returns null.
     */
    static final class GetLoginImageTask extends AsyncTask<Void, Void, Drawable> {

        private final WeakReference mImageUrl;

        public GetLoginImageTask(String url) {
            mImageUrl = new WeakReference<String>(url);
        }

        @Override
        protected android.graphics.drawable.Drawable doInBackground(Void... voids) {
            try {
                String localPath = AppConfig.picDir + CommonUtils.extractHeadIconName((String) mImageUrl.get());
                // An existing file is never fetched again.
                if(!new File(localPath).exists()) {
                    HttpUtils.downloadFile(TangApp.instance,(String) mImageUrl.get(), localPath);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
        }
    }
    
    /**
     * When updated_at differs from mLastUpdate, the new key, update time, expiry and URL are saved
     * and the download starts; a matching value skips both.
     */
    private ApiResponseListener mResponseListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject json, Map<String, String> params) {
			if (isSuccess(json)) {
				try {
					JSONObject jsonData = json.optJSONObject("data");
					if (jsonData != null) {
						String updatedAt = jsonData.optString("updated_at");
						if (!TextUtils.equals(mLastUpdate, updatedAt)) {
							// 更新数据
							String url= jsonData.optString("value");
				    		String expiredAt = jsonData.optString("expired_at");
				    		// The key comes back from the request params, so it is
				    		// "login.bg.image".
				    		PrefHelper.saveImageInfo(LoginMethodChooseActivity.this, (String)params.get("key"), updatedAt, expiredAt, url);
				    		new GetLoginImageTask(url).execute();
						}
					}
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onFail(String error) {
		}
	};
}
