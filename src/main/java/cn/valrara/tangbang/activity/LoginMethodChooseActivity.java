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

import cn.valrara.tangbang.App;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.c.k;
import cn.valrara.tangbang.common.SysApplication;
import cn.valrara.tangbang.common.b;
import cn.valrara.tangbang.d.a.a.a_2;
import cn.valrara.tangbang.d.a.i;
import cn.valrara.tangbang.f;
import cn.valrara.tangbang.util.d;
import cn.valrara.tangbang.util.graphics.ImageCache;
import cn.valrara.tangbang.util.graphics.j;
import android.os.AsyncTask;
import cn.valrara.tangbang.util.r;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginMethodChooseActivity extends BaseMyActivity{
	
	private ImageView mLogoView;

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
		case R.id.button_to_login:
			Intent intent = new Intent();
			intent.setClass(LoginMethodChooseActivity.this, LoginActivity.class);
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
	    	String uid = b.a(LoginMethodChooseActivity.this, "prefs_uid", null);
	    	if (!TextUtils.isEmpty(uid)){
	    		b.e(LoginMethodChooseActivity.this);
	    	}
	        b.b(LoginMethodChooseActivity.this, "prefs_uid", null);
	        b.b(LoginMethodChooseActivity.this, "prefs_user_token", null);
	        k.b(LoginMethodChooseActivity.this);
	    	Intent intent3 = new Intent(LoginMethodChooseActivity.this, MainActivity.class);
	    	intent3.putExtra("role_id", "22");
	    	startActivity(intent3);
	    	finish();
			break;
		default:
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLogoView = (ImageView)findViewById(R.id.img_logo);
		checkImageSplash();
		SysApplication.d().a(this);
		findViewById(R.id.button_to_login).setOnClickListener(  
				this);
		findViewById(R.id.button_to_register).setOnClickListener(  
				this);
		findViewById(R.id.login_without_login_btn).setOnClickListener(this);
		
		if (getIntent().getBooleanExtra("show_dialog", false)){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			f.b(this, "提示",getString(R.string.outside_app_to_mainapp),"确定",listener);
	        cn.valrara.tangbang.common.a.a_2.a(this);
		}
	}
	
	String mLastUpdate;
    private void checkImageSplash(){
    	mLastUpdate = b.a(LoginMethodChooseActivity.this, "prefs_login_image_update_time", "");
    	String localUrl = b.a(LoginMethodChooseActivity.this, "prefs_login_image", "");
    	// 本地有图片则显示
    	if (!TextUtils.isEmpty(localUrl)){
    		String localPath = cn.valrara.tangbang.common.a_2.d + r.z(localUrl); 
        	// 本地图片存在
    		if (new File(localPath).exists()){
            	try {
            		ImageCache imageCache = App.a.a();
            		BitmapDrawable drawable = imageCache.a(localPath);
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
						Bitmap decoded = j.a(localPath, dm.widthPixels, dm.heightPixels, imageCache, false);
						if(decoded != null && !decoded.isRecycled()){
							imageCache.a(localPath, decoded, resources);
							mLogoView.setImageBitmap(decoded);
						}
					}
				} catch (Throwable e) {
				}
    		}
    		else {
    			new GetLoginImageTask(localUrl).execute();
    		}
    	}
    	Map<String, String> params = new HashMap<>();
    	params.put("key", "login.bg.image");
    	params.put("last_update",mLastUpdate);
    	i.a(App.a, "http://api.prod.example/im/api/v1/others/query_global_config.json", params, mResponseListener, false);
	}
	
    static final class GetLoginImageTask extends AsyncTask<Void, Void, Drawable> {

        private final WeakReference mImageUrl;

        public GetLoginImageTask(String url) {
            mImageUrl = new WeakReference<String>(url);
        }

        @Override
        protected android.graphics.drawable.Drawable doInBackground(Void... voids) {
            try {
                String localPath = cn.valrara.tangbang.common.a_2.d + r.z((String) mImageUrl.get());
                if(!new File(localPath).exists()) {
                    d.a(App.a,(String) mImageUrl.get(), localPath);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
        }
    }
    
    private a_2 mResponseListener = new a_2() {

		@Override
		public void onResponse(JSONObject json, Map params) {
			if (isSuccess(json)) {
				try {
					JSONObject jsonData = json.optJSONObject("data");
					if (jsonData != null) {
						String updatedAt = jsonData.optString("updated_at");
						if (!TextUtils.equals(mLastUpdate, updatedAt)) {
							// 更新数据
							String url= jsonData.optString("value");
				    		String expiredAt = jsonData.optString("expired_at");
				    		b.b(LoginMethodChooseActivity.this, (String)params.get("key"), updatedAt, expiredAt, url);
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
