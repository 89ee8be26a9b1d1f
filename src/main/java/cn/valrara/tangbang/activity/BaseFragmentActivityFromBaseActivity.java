/*
 * Subclass of BaseFragmentActivity that redeclares the same title-bar fields, click routing,
 * result forwarding, JSON status check and statistics calls, and its overridden hooks keep the
 * base defaults. Its onCreate first runs the base onCreate through super and then makes its own
 * pass: status-bar tint, create(), setContentView(getLayoutRes()), title and button lookups into
 * its own private fields, then createFragment(). The one step this pass adds is setTitleButton(),
 * called once the title-bar views are found, so subclasses can call setRightButton or
 * setLeftButton from there. Its nested IFragmentResultListener is a separate type from the base
 * one.
 */
package cn.valrara.tangbang.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.SystemBarTintManager;

import com.baidu.mobstat.StatService;

import org.json.JSONObject;

public abstract class BaseFragmentActivityFromBaseActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * These private fields are separate from the base class's fields of the same names, and the
     * button setters in this class read only these.
     */
    private TextView mTitleView;
    protected Fragment mFragment;
    /**
     * Same role as in the base: with true, a null createFragment() result finishes the activity.
     */
    protected boolean mHasFragment = true;
    private TextView mLeftTextView;
    private TextView mRightTextView;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    /**
     * Holds only this class's listener type; a listener passed through the base's
     * setResultListener signature is stored in the base field instead.
     */
    private IFragmentResultListener mResultListener;



    @Override
    public void onClick(View v) {
        // The left icon goes to clickLeftButton, both right views go to clickRightButton, and any
        // other view listening to this activity goes to clickAction.
        switch (v.getId()) {
            case R.id.iv_left:
                clickLeftButton(v);
                break;
            case R.id.iv_right:
            case R.id.tv_right:
                clickRightButton(v);
                break;
            default:
                clickAction(v);
                break;
        }
    }

    /**
     * Distinct from BaseFragmentActivity.IFragmentResultListener even though the method is
     * identical, so an implementation of one does not satisfy the other.
     */
    public interface IFragmentResultListener {
        void onFragmentResult(int requestCode, int resultCode, Intent data);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only the translucent-status bit is toggled; API 19 is the level where this flag exists,
        // hence the TargetApi annotation.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public void setResultListener(IFragmentResultListener listener) {
        this.mResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super forwards the result to a listener registered through the base signature, and then
        // this class's listener, if any, receives the same result.
        super.onActivityResult(requestCode, resultCode, data);
        if (mResultListener != null) {
            mResultListener.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void clickAction(View v) {

    }

    @Override
    protected void clickRightButton(View v) {

    }

    @Override
    protected void clickLeftButton(View v) {
        // Default left-icon action ends the screen.
        finish();
    }

    @Override
    protected boolean changeTitleColor() {
        return true;
    }

    @Override
    protected void create() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs in full here, so the base fields and its setup steps are done
        // before this class's own pass below.
        super.onCreate(savedInstanceState);

        if (changeTitleColor()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4及以上状态栏颜色统一
                // enable status bar tint
                setTranslucentStatus(true);
                SystemBarTintManager tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setStatusBarTintResource(R.color.title);
            }
        }
        // create() runs ahead of setContentView, as in the base, so views are not available inside
        // it.
        create();
        setContentView(getLayoutRes());

        String title = getTitleText();
        // An empty title hides title_frame, which must then exist in the layout. The button fields
        // here stay null, and the setters ignore calls.
        if (!TextUtils.isEmpty(title)) {
            mTitleView = (TextView) findViewById(R.id.tv_title);
            if (mTitleView != null) {
                mTitleView.setText(title);
            }
            mLeftImageView = (ImageView) findViewById(R.id.iv_left);
            mLeftTextView = (TextView) findViewById(R.id.tv_right);
            mRightTextView = (TextView) findViewById(R.id.tv_right);
            mRightImageView = (ImageView) findViewById(R.id.iv_right);
            // Called only when a title was set, after the button views are found, so
            // setRightButton or setLeftButton calls from an override reach real views.
            setTitleButton();
        } else {
            View title_frame = findViewById(R.id.title_frame);
            title_frame.setVisibility(View.GONE);
        }

        mFragment = createFragment();
        // A null fragment with mHasFragment true finishes the activity, a null fragment with it
        // false leaves the screen without a fragment, and otherwise the fragment is added to
        // fragment_container.
        if (mFragment == null && mHasFragment) {
            finish();
        } else if (mFragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment)
                    .commit();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_base;
    }

    @Override
    protected void setTitleButton() {

    }

    @Override
    protected void setRightButton(int img) {
        // Example: setRightButton(0) makes the icon INVISIBLE, while any nonzero drawable id shows
        // it and sends taps to clickRightButton through onClick.
        if (mRightImageView != null) {
            if (img == 0) {
                mRightImageView.setVisibility(View.INVISIBLE);
            } else {
                mRightImageView.setVisibility(View.VISIBLE);
                mRightImageView.setImageResource(img);
                mRightImageView.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void setRightButton(String txt) {
        if (mRightTextView != null) {
            // Null or empty text hides the label but keeps its layout space.
            if (TextUtils.isEmpty(txt)) {
                mRightTextView.setVisibility(View.INVISIBLE);
            } else {
                mRightTextView.setVisibility(View.VISIBLE);
                mRightTextView.setText(txt);
                mRightTextView.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void setLeftButton(int img) {
        if (mLeftImageView != null) {
            mLeftImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setImageResource(img);
            mLeftImageView.setOnClickListener(this);
        }
    }

    @Override
    public abstract String getTitleText();

    @Override
    protected abstract Fragment createFragment();

    @Override
    public boolean isSuccess(JSONObject jsonObject) {
        jsonObject = jsonObject.optJSONObject("result");
        // Status is compared ignoring case, so "ok" and "Ok" also count as success.
        if (!"OK".equalsIgnoreCase(jsonObject.optString("status"))) {
            String message = jsonObject.optString("message");
            //登录过期
            if (jsonObject.optString("code").equals("4014")) {
                CommonUtils.stringList.clear();
                CommonUtils.mapList.clear();
                Intent intent = new Intent(BaseFragmentActivityFromBaseActivity.this, LoginMethodChooseActivity.class);
                intent.putExtra("show_dialog", true);
                startActivity(intent);
            } else {
                ToastUtils.show(BaseFragmentActivityFromBaseActivity.this, message);
            }
            // Every non-OK status returns false after one of those two reactions.
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause so that each visible period of this activity is reported
        // to Baidu statistics.
        StatService.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);

    }
}
