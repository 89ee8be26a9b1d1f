/*
 * Runs the app's main screen: a bottom group of four tab radio buttons and a left drawer whose
 * menu entries drive the home tab. switchFragment is the central step. It hides whatever fragment
 * is showing, picks or lazily creates the fragment for a tab, and shows or adds it in
 * R.id.container. mIndex holds the selected tab and is shared by the click handlers, the
 * message-dot receiver and onResume. setupView wires the views, the receiver and the tabs, then
 * asks the server for a newer version. onResume later replaces the login placeholder once the user
 * has logged in.
 */
package cn.valrara.tangbang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.fragment.EmptyLoginFragment;
import cn.valrara.tangbang.fragment.ForumFragment;
import cn.valrara.tangbang.fragment.HomeFragment;
import cn.valrara.tangbang.fragment.PersonalFragment;
import cn.valrara.tangbang.fragment.PointShopFragment;
import cn.valrara.tangbang.update.UpdateManager;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.FrameLayoutView;
import cn.valrara.tangbang.widget.NewMessageDot;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements HomeFragment.LeftOnClickListener,FrameLayoutView.KeyBordStateListener{
	
	/**
	 * These statics are built when the class loads, so TangApp.app must already hold its instance
	 * by then.
	 */
	private static Resources sResources = TangApp.app.getResources();
	
	private static int sIconWidth = sResources.getDimensionPixelOffset(R.dimen.main_tab_icon_width);
	
	/**
	 * Icons are shared by every instance and indexed like mRadios. Their bounds are set here
	 * because setCompoundDrawables draws with the bounds it is given.
	 */
	private static Drawable[] sTabIcons = new Drawable[4];
	
	public static MainActivity sInstance;
	
	public static RadioGroup sRadioGroup;

	static {
		sTabIcons[0] = sResources.getDrawable(R.drawable.main_tab_1_selector);
		sTabIcons[0].setBounds(0, 0, sIconWidth, sIconWidth);
		sTabIcons[1] = sResources.getDrawable(R.drawable.main_tab_2_selector);
		sTabIcons[1].setBounds(0, 0, sIconWidth, sIconWidth);
		sTabIcons[2] = sResources.getDrawable(R.drawable.main_tab_4_selector);
		sTabIcons[2].setBounds(0, 0, sIconWidth, sIconWidth);
		sTabIcons[3] = sResources.getDrawable(R.drawable.main_tab_5_selector);
		sTabIcons[3].setBounds(0, 0, sIconWidth, sIconWidth);
	}

	private RadioButton[] mRadios;

	private HomeFragment mMainFragment;
	
	private ForumFragment mForumFragment;
	
	private BaseCursorListFragment mPointFragment;
	
	private PersonalFragment mMeFragment;
	
	private EmptyLoginFragment mLoginFragment;

	private Fragment mCurrentFragment;

	private UpdateManager mUpdateManager;

	private boolean mShowMsgTab;

	private boolean isLoogin;

	private int mIndex = 0;

	private NavigationView mNavigationView;

	private DrawerLayout mDrawerLayout;
	
	private LinearLayout[] mMenuLayout;
	
	/**
	 * instanceof is false while mMainFragment is null, so loadFragment and selectMenu are skipped,
	 * but the drawer still closes.
	 */
	private void SwitchHomeFragment(int id){
			
		if(mMainFragment instanceof HomeFragment)
		{
			
			((HomeFragment)mMainFragment).loadFragment(id);
			
			selectMenu(id);
		}
		mDrawerLayout.closeDrawers();
		
	}
	
	
	private void checkVersion() {
		TangApi.checkVersion(this, new ApiResponseListener() {
			
			@Override
			public void onFail(String errorMsg) {
				
			}

			@Override
			public void onResponse(JSONObject dataJson,
					Map<String, String> headers) {
				
				// Only a result code of 2000 with a data object and a non-empty url hands the
				// update info to mUpdateManager. Failures and every other reply are ignored.
				JSONObject resultJson = dataJson.optJSONObject("result");
				int code = resultJson == null ? -1 : resultJson.optInt("code", -1);
				
				if(code == 2000){
					JSONObject object = dataJson.optJSONObject("data");
					if(object != null){
						String version = object.optString("version");
						String url = object.optString("url");
						String isForce = object.optString("force_upgrade");
						String description = object.optString("description");
						if(TextUtils.isEmpty(url)){
							return;
						}
						mUpdateManager.setUpdateInfo(url, version, description, isForce);
						mUpdateManager.checkUpdate("main");
					}
				}
			}
		});
	}
	 
	private void clickAction(View view) {
		switch (view.getId()) {
		case R.id.indicator_one:
			mIndex = 0;
			break;
		case R.id.indicator_two:
			mIndex = 1;
			break;
		case R.id.indicator_three:
			mIndex = 2;
			break;
		// Opening this tab clears its new-message dot. The layout must declare this button as a
		// NewMessageDot for the cast to work.
		case R.id.indicator_four:
			((NewMessageDot)mRadios[3]).hideDot();
			mIndex = 3;
			break;

		}
		// Ids that match no case leave mIndex unchanged, so the current tab is shown again.
		switchFragment(mIndex);
	}


	private void copyShareImage() {
        File destFile;
        FileOutputStream os = null;

        destFile = new File(AppConfig.shareImagePath);

        // The image is written only once; an existing file is never overwritten.
        if (destFile.exists()) {
            return;
        }

        try {
            Bitmap map = BitmapFactory.decodeResource(getResources(), R.drawable.valrara);

            File dir = new File(AppConfig.picDir);
            dir.mkdirs();

            os = new FileOutputStream(destFile.getAbsolutePath());
            // PNG is lossless, so the quality value of 100 has no effect. Write errors and
            // out-of-memory errors are printed, and the stream is closed in finally.
            map.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();

        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

	private long mExitTime = 0;

	/**
	 * Example: a first press at 10000 ms finds 10000 - 0 > 2000, so it shows a toast and stores
	 * 10000. A press at 11500 gives 1500, which finishes the activity. A press at 12500 instead
	 * would show the toast again.
	 */
	private void exitApp() {
		if (System.currentTimeMillis() - mExitTime > DateUtils.SECOND_IN_MILLIS * 2) {
			ToastUtils.show2(this, "再按一次退出程序");
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
	
	
	private void initIndicators() {
		mRadios = new RadioButton[4];
		mRadios[0] = (RadioButton) findViewById(R.id.indicator_one);
		mRadios[1] = (RadioButton) findViewById(R.id.indicator_two);
		mRadios[2] = (RadioButton) findViewById(R.id.indicator_three);
		mRadios[3] = (RadioButton) findViewById(R.id.indicator_four);

		for (int i = 0; i < mRadios.length; i++) {
			mRadios[i].setOnClickListener(this);
			mRadios[i].setCompoundDrawables(null, sTabIcons[i], null, null);
		}
		// mIndex is 0 on first setup, so the first tab starts checked.
		mRadios[mIndex].setChecked(true);
		
		if(showDot()){
			((NewMessageDot)mRadios[3]).showDot();
		}
	}

	private void initMenuView() {
		// Every id in home_menu_ids must name a LinearLayout in this layout. Each one gets this
		// activity as its click listener.
		TypedArray ta = getResources().obtainTypedArray(R.array.home_menu_ids);
        int mHomeFunctionCount = ta.length();
        mMenuLayout = new LinearLayout[mHomeFunctionCount];
        int mCurrCount = 0;
        while (mCurrCount < mHomeFunctionCount) {
        	mMenuLayout[mCurrCount] = (LinearLayout) findViewById(ta.getResourceId(mCurrCount, 0));
            mMenuLayout[mCurrCount].setOnClickListener(this);
            mCurrCount++;
        }
		ta.recycle();
		selectMenu(0);
	}
	
	/**
	 * Clears every entry and then selects the one whose position equals id. An id outside the
	 * array leaves no entry selected.
	 */
	private void selectMenu(int id){
		for (int i = 0; i < mMenuLayout.length; i++) {
			mMenuLayout[i].setSelected(false);
			if(i==id){
				mMenuLayout[i].setSelected(true);
			}
        }
	}

	/**
	 * Off the fourth tab, the broadcast shows the dot on that tab's button. The catch also covers
	 * a broadcast that arrives before initIndicators has built mRadios. On the fourth tab, the
	 * broadcast asks a showing PersonalFragment to refresh its own dot instead.
	 */
	private BroadcastReceiver mDotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIndex != 3) {
            	try{
            		((NewMessageDot)mRadios[3]).showDot();
            	}catch(Exception e){
            		
            	}
            } else {
                if (mCurrentFragment != null && mCurrentFragment instanceof PersonalFragment) {
                    ((PersonalFragment) mCurrentFragment).changeMessageDot();
                }
            }
        }
    };
    

	
	/**
	 * Drawer menu items and tab buttons share this handler. Example: clicking home_menu_3 loads
	 * section 2 in the home fragment, then clickAction matches no case and shows tab mIndex again.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_menu_1:
			SwitchHomeFragment(0);
			break;
		case R.id.home_menu_2:
			SwitchHomeFragment(1);
			break;
		case R.id.home_menu_3:
			SwitchHomeFragment(2);
			break;
		case R.id.home_menu_4:
			SwitchHomeFragment(3);
			break;
		case R.id.home_menu_5:
			SwitchHomeFragment(4);
			break;
		}
		clickAction(v);
	}
	
	@Override
	protected Fragment createFragment() {
		return null;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_new_main;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with code 201 go to the personal fragment and 203 to the point fragment. Code
		// 200 is dropped, and every other code goes to the forum fragment. Each goes only to a
		// fragment that has already been created.
		if (requestCode == 200) {
			
		} else if (requestCode == 201) {
			if (mMeFragment != null) {
				mMeFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 203) {
			if(mPointFragment != null){
				mPointFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			if (mForumFragment != null) {
				mForumFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// An open drawer absorbs the back press; only a press with the drawer closed counts toward
		// exiting.
		if(mDrawerLayout.isDrawerOpen(Gravity.START)){
			mDrawerLayout.closeDrawer(Gravity.START);
		}else{
			exitApp();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static references are cleared so they do not outlive this activity. The unregister
		// is guarded because registration in setupView may have failed.
		sInstance = null;
		sRadioGroup = null;
		try{
			unregisterReceiver(mDotReceiver);
		}catch (Exception e){
			
		}
	}
	
	@Override
	public void onLeftClick() {
		mDrawerLayout.openDrawer(Gravity.START);
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		// The platform calls onResume after onNewIntent, so this flag opens the message tab there.
		mShowMsgTab = intent.getBooleanExtra("show_msg_tab", false);

		String userId = intent.getStringExtra("user_id");
		// A message addressed to another user id only shows a notice; the current screen is left
		// as it is.
		if(userId != null && !userId.equals(UserManager.getUserId())) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
			DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.not_your_message), "确定", onClickListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Once the user has logged in, the login placeholder is removed. Tabs 2 and 3 fall back to
        // tab 0, and other tabs are shown again.
        if (mLoginFragment != null && mLoginFragment.isAdded() && UserManager.getCurrentUser().isLogin()) {
        	fragmentTransaction.remove(mLoginFragment);
        	fragmentTransaction.commit();
        	if(mIndex == 2 || mIndex == 3){
        		mIndex = 0;
        		switchFragment(mIndex);
        	}else{
        		switchFragment(mIndex);
        	}
        	mRadios[mIndex].setChecked(true);
        }

		if (mShowMsgTab) {
			// performClick goes through onClick and clickAction, which set mIndex to 3 and clear
			// the dot. Resetting the flag keeps this to a single time.
			findViewById(R.id.indicator_four).performClick();
			mShowMsgTab = false;
		}
	}

	@Override
	protected void setupView() {
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView)findViewById(R.id.nav_view);
		//初始化左侧边栏宽度（屏幕宽度的6/10）
		int width = getResources().getDisplayMetrics().widthPixels * 6/10;
		ViewGroup.LayoutParams params = mNavigationView.getLayoutParams();
		params.width = width;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mNavigationView.setLayoutParams(params);
		
		if(mNavigationView != null){
			setupDrawerContent(mNavigationView);
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		sRadioGroup = (RadioGroup) findViewById(R.id.indicator_group);
		
		FrameLayoutView rootView = (FrameLayoutView) findViewById(R.id.container);
		rootView.setKeyBordStateListener(this);
		
		isLoogin = UserManager.getCurrentUser().isLogin();
		// The receiver is registered before initIndicators runs. mUpdateManager must exist before
		// checkVersion's reply arrives, and mDrawerLayout and mMenuLayout must exist before
		// switchFragment and selectMenu use them.
		sInstance = this;
		mShowMsgTab = getIntent().getBooleanExtra("show_msg_tab", false);
		try{
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("cn.tb.show.message.dot");
	        registerReceiver(mDotReceiver, intentFilter);
		}catch(Exception e){
			
		}
        mUpdateManager = new UpdateManager(this);
		initIndicators();
		initMenuView();
		copyShareImage();
		switchFragment(mIndex);
		
		checkVersion();
	}
	
	private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
			new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {
					// Selecting an item only checks it and closes the drawer. Returning true keeps
					// the selection shown.
					menuItem.setChecked(true);
					mDrawerLayout.closeDrawers();
					return true;
				}
			});
	}
	
	private boolean showDot(){
		Cursor cursor = null;
		try{
			// Counts rows marked new=1 for the current user, using "0" when there is no user id.
			// Any matching row makes this true; a null cursor or an error gives false.
			cursor = getContentResolver().query(
	                ProviderContract.Message2.contentUri, 
	                new String[]{"new"},
	                "new=? AND userId=?",
	                new String[]{"1", UserManager.getUserId() == null ? "0" : UserManager.getUserId()},
	                null
	        );
			if(cursor != null){
				return cursor.getCount() > 0;
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}
	
	private void switchFragment(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment tempFragment = fragmentManager.findFragmentById(R.id.container);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Both the fragment found in the container and the tracked fragment are hidden, so only
		// the chosen one stays visible.
		if (tempFragment != null) {
			fragmentTransaction.hide(tempFragment);
		}

		if (mCurrentFragment != null) {
			fragmentTransaction.hide(mCurrentFragment);
		}

		switch (position) {
			case 0:
				// The drawer can be opened only on tab 0. Every other tab locks it closed.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				if (mMainFragment == null) {
					mMainFragment = HomeFragment.newInstance();
					mMainFragment.setLeftOnClickListener(this);
				}
				mCurrentFragment = mMainFragment;
				break;
			case 1:
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				if (mForumFragment == null) {
					mForumFragment = ForumFragment.newInstance();
				}
				mCurrentFragment = mForumFragment;
				break;
			case 2:
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				if (mPointFragment == null) {
					mPointFragment = PointShopFragment.newInstance();
				}
				((PointShopFragment) mPointFragment).setLoginVisible();
				mCurrentFragment = mPointFragment;
				break;
			case 3:
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				// Logged-in users get the personal fragment, built once for the user id at that
				// time. Others get the shared login placeholder, relabelled for this tab.
				if (UserManager.getCurrentUser().isLogin()) {
						if (mMeFragment == null) {
							mMeFragment = PersonalFragment.newInstance(UserManager.getUserId());
						}
						mMeFragment.changeMessageDot();
						mCurrentFragment = mMeFragment;
				} else {
					setLoginFragment(fragmentTransaction, R.string.login_regist_ind8, R.drawable.empty_view_logo);
					mLoginFragment.setCenterTitle("个人信息");
					mCurrentFragment = mLoginFragment;
				}
				break;
		}

		// A position outside 0–3 keeps mCurrentFragment and simply shows it again.
		// commitAllowingStateLoss does not throw when the activity state has already been saved.
		try {
			if (mCurrentFragment != null) {
				if (mCurrentFragment.isAdded()){
					fragmentTransaction.show(mCurrentFragment);
				}else{
					fragmentTransaction.add(R.id.container, mCurrentFragment);
				}
				fragmentTransaction.commitAllowingStateLoss();
			}
		} catch (Exception e) {

		}
	}


	private void setLoginFragment(FragmentTransaction fragmentTransaction,int txtRes,int imgRes){
		// Creates the placeholder on first use; later calls only update its text and image.
		if(mLoginFragment == null) {
			mLoginFragment = new EmptyLoginFragment();
			mLoginFragment.setParams(txtRes,imgRes);
		}else{
			mLoginFragment.setDes(txtRes);
			mLoginFragment.setEmptyImage(imgRes);
		}
	}

	public void switchToAsk(){
		// Passes 3 directly, then updates mIndex and the checked button to match.
		switchFragment(3);
		mIndex = 3;
		mRadios[mIndex].setChecked(true);
	}


	@Override
	public void stateChange(int state) {
		// A state of 1 hides the tab group and 0 shows it; other values change nothing.
		switch (state){
		case 1:
			try{
			sRadioGroup.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case 0:
			try{
				sRadioGroup.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
		
	}
	
}
