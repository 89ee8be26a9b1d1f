/*
 * Hosts login and registration as two fragment pages in a ViewPager with a triangle tab indicator.
 * onCreate runs initView and initDates before wiring the pager, because that wiring uses the views
 * and the adapter those two methods create. The skip button clears stored user credentials and
 * opens the main screen as a visitor, while the UserManager login callback moves to the main
 * screen on success and shows a toast on failure. When the activity is launched with the
 * show_dialog extra, it shows a notice that the user was logged out by another login and clears
 * stored alarms.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.fragment.LoginFragment;
import cn.valrara.tangbang.fragment.RegisterFragment;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;
import cn.valrara.tangbang.widget.ViewPagerTriangleIndicator;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.utils.graphics.ImageCache;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能描述: 登录和注册Activity
 */
public class LoginNewActivity extends BaseActivity implements View.OnClickListener, UserManager.LoginCallback {
    private ViewPagerTriangleIndicator mViewPagerIndicator;
    private ViewPager mViewPager;
    /**
     * Tab titles "登录" (login) and "注册" (register), indexed by page position; the indicator and
     * getPageTitle both read them.
     */
    private List<String> mTitles = Arrays.asList("登录", "注册");
    private FragmentPagerAdapter mAdapter;
    private TextView mLoginText;
    private BaseFragment mCurrentFragment;
    private ImageCache mImageCache;
    private FrameLayout mFrameLayout;
    private LinearLayout mSkipLayout;
    private String mLastUpdate;
    private Context context;
    /**
     * Page last handled by setPrimaryItem; -1 means none yet, so the first call with a non-null
     * page always records the current page.
     */
    private int mPrevPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        initView();
        initDates();
        // Two visible tabs, matching the adapter's fixed count of two pages.
        mViewPagerIndicator.setVisibleTabCount(2);
        mViewPagerIndicator.setTabItemTitles(mTitles);
        mViewPager.setAdapter(mAdapter);
        // Starts on page 0, the login fragment.
        mViewPagerIndicator.setViewPager(mViewPager, 0);
        if (getIntent().getBooleanExtra("show_dialog", false)) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
            DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.logout_by_other_alert), "确定", onClickListener);
            // Runs right after the dialog is created, without waiting for the user to dismiss it.
            AlarmDao.clearAll(this);
        }
    }

    // 跳转至主页面
    private void changeToMainActivity() {
        // A non-null MainActivity.sInstance means a main screen already exists, so only this
        // activity is finished and the user returns to that screen.
        if (MainActivity.sInstance == null)
            startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    private void initDates() {
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // Besides the default detach, the fragment is removed from the manager; state loss
                // is allowed, so the removal also goes through after the activity state has been
                // saved.
                getSupportFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                // Hack
                try {
                    // Clears the fragment's private mParentFragment field by reflection; if the
                    // support library has no such field or denies access, the exception is
                    // swallowed and the fragment is left unchanged.
                    Field f = Fragment.class.getDeclaredField("mParentFragment");
                    f.setAccessible(true);
                    f.set(object, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                if (mLoginText != null) {
                    // The header greeting follows the page: "欢迎回来" (welcome back) for login,
                    // "欢迎来到" (welcome to) for register.
                    mLoginText.setText(position == 0 ? "欢迎回来" : "欢迎来到");
                }
                if (object != null) {
                    if (!(mPrevPosition == position && mFragment != null)) {
                        mCurrentFragment = (BaseFragment) object;
                        if (mCurrentFragment != null && (mCurrentFragment instanceof LoginFragment)) {
                            // Focus is requested only when the pager switches onto the login page,
                            // not when setPrimaryItem is called again for the same page.
                            if (mPrevPosition != position) {
                                ((LoginFragment) mCurrentFragment).requestFocus();
                            }
                        }
                        mPrevPosition = position;
                        if (mCurrentFragment == null) {
                        }
                    }
                }
            }

            @Override
            public int getCount() {
                // Fixed at two pages, where 0 is LoginFragment and 1 is RegisterFragment; getItem,
                // mTitles and the indicator's tab count all depend on this.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTitles.get(position);
            }

            @Override
            public Fragment getItem(int position) {
                // Called when the pager needs a fragment the manager does not hold; because
                // destroyItem removes fragments, a page that was destroyed and is shown again gets
                // a new instance.
                return position == 0 ? LoginFragment.newInstance() : RegisterFragment.newInstance();
            }
        };
    }

    private void initView() {
        mLoginText = (TextView) findViewById(R.id.login_text1);

        // 设置背景
        mImageCache = ((TangApp) getApplicationContext()).getImageCache();
        // The background is decoded at screen size and cached under "login_bg" in the app-wide
        // image cache, so later launches reuse it instead of decoding again.
        BitmapDrawable drawable = mImageCache.getDrawable("login_bg");
        if (drawable == null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            Bitmap image = BitmapDecoder.decodeResource(getResources(), R.drawable.default_login_image, screenWidth, screenHeight, mImageCache);
            // If decoding fails, drawable stays null and the background ImageView gets no image.
            if (image != null)
                drawable = mImageCache.addBitmap("login_bg", image, getResources());
        }
        ((ImageView) findViewById(R.id.login_method_choose_bg)).setImageDrawable(drawable);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = d.getWidth();
        int screenHeight = d.getHeight();
        mFrameLayout = (FrameLayout) findViewById(R.id.login_layout);
        // The login area is full width and one third of the display height; on a 1920-pixel-high
        // display it is 640 pixels tall.
        LinearLayout.LayoutParams mFrameLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight / 3);
        mFrameLayout.setLayoutParams(mFrameLayoutParams);
        mViewPager = (ViewPager) findViewById(R.id.login_viewpager);
        mViewPagerIndicator = (ViewPagerTriangleIndicator) findViewById(R.id.login_indicator);

        mSkipLayout = (LinearLayout) findViewById(R.id.login_skip);
        mSkipLayout.setOnClickListener(this);
        FrameLayout.LayoutParams mSkipLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With an immersive status bar, the skip button is pushed down by the status bar height so
        // it does not sit under the bar; otherwise a fixed 10-pixel top margin is used.
        if (isImmersiveStatusBar()) {
            mSkipLayoutParams.setMargins(0, StatusBarUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        } else {
            mSkipLayoutParams.setMargins(0, 10, 0, 0);
        }
        mSkipLayout.setLayoutParams(mSkipLayoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_skip:
                // 建立访问用户表示，直接进入主页面
                if (!TextUtils.isEmpty(PrefHelper.getString2(this, "prefs_uid", null)))
                    PrefHelper.clearRequestPrefsSafely(this);
                // The uid and token are then set to null and the current user is reloaded, so the
                // main screen finds no logged-in user.
                PrefHelper.putString2(this, "prefs_uid", null);
                PrefHelper.putString2(this, "prefs_user_token", null);
                UserManager.reloadCurrentUser(this);
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("role_id", "22");
                startActivity(intent);
                finish();
                break;

        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.login_new_activity_layout;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // A successful login goes through changeToMainActivity, which reuses an existing main
        // screen when there is one.
        changeToMainActivity();
    }

    @Override
    public void onUserTimeout() {
    }

    @Override
    public void onFail(String errorContent, String subErrorContent, boolean errorType) {
        // Only the main error text is shown; subErrorContent and errorType are not used.
        ToastUtils.show(this, errorContent);
    }

}
