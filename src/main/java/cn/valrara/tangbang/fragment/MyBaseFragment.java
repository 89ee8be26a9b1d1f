/*
 * Base fragment that inflates a layout whose resource id comes from its arguments, wires an
 * optional title bar (title text plus left and right image and text buttons), and turns API
 * responses into success, error or session-expiry callbacks. onCreate reads the layout id, and
 * onCreateView inflates it and looks up the bar views. Later, the setters show buttons and
 * register this fragment as their click listener, so onClick receives clicks from those buttons.
 * Subclasses override getTitle, the onRequest hooks and the click hooks, and mApiResponseListener
 * forwards each response or failure into those hooks.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.LoginMethodChooseActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import cn.valrara.tangbang.util.SessionManager;

import com.baidu.mobstat.StatService;

import java.util.Map;

import org.json.JSONObject;

/**
 * 基础Fragment类
 * 自带Title布局
 *
 */
public abstract class MyBaseFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "TB.Fragment";
    public static final String ARG_LAYOUT_RES_ID = "layoutResId";
    protected Activity mContext;
    private TextView mTitleView;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    private TextView mLeftTextView;
    private TextView mRightTextView;
    private ImageView mRightImageView2;
    private TextView mRightTextView2;

    /**
     * One listener per fragment instance; it routes every response and failure back into this
     * fragment's onRequest hooks.
     */
    protected ApiResponseListener mApiResponseListener = new ResponseListener(this);

    /**
     * Static nested class that reaches the fragment only through the reference passed to its
     * constructor.
     */
    private static class ResponseListener implements ApiResponseListener {

        final MyBaseFragment fragment;

        ResponseListener(MyBaseFragment baseAc) {
            this.fragment = baseAc;
        }

        public void onResponse(JSONObject response, Map tag) {
            // Responses that arrive before onCreate has set mContext, or that have no body, are
            // dropped without calling any hook.
            if (fragment.mContext == null || response == null) {
                return;
            }
            JSONObject result = response.optJSONObject("result");
            // Status is matched case-insensitively, so "ok" also counts as success; the "4014"
            // code is checked only when the status fails, and any other outcome passes the message
            // field to onRequestError.
            if ("OK".equalsIgnoreCase(result.optString("status"))) {
                fragment.onRequestSuccess(response);
            } else if ("4014".equals(result.optString("code"))) {
                fragment.onRequestUseTimeOut();
            } else {
                String message = result.optString("message");
                fragment.onRequestError(message);
            }
        }

        /**
         * Network failures reach the same onRequestError hook as server-reported errors.
         */
        public void onFail(String error) {
            fragment.onRequestError(error);
        }
    }

    protected int mLayoutResId;

    /**
     * Same status test as ResponseListener, for subclasses inspecting a response themselves; it is
     * false whenever mContext is null.
     */
    protected boolean isRequestSuccess(JSONObject response) {
        return mContext != null && "OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"));
    }

    protected void onRequestSuccess(JSONObject response) {

    }

    protected void onRequestError(String error) {

    }

    /**
     * Default session-expiry handling clears the cached SessionManager data, opens the login
     * chooser with show_dialog set, and finishes the host activity; any exception along the way is
     * swallowed.
     */
    protected void onRequestUseTimeOut() {
        try {
            SessionManager.cacheMap.clear();
            SessionManager.cacheList.clear();
            Intent intent = new Intent(mContext, LoginMethodChooseActivity.class);
            intent.putExtra("show_dialog", true);
            startActivity(intent);
            mContext.finish();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is captured here, so the response hooks only act after onCreate.
        mContext = getActivity();
        // The fragment must be created with an arguments Bundle, or this line throws; getInt falls
        // back to 0 when ARG_LAYOUT_RES_ID is missing.
        mLayoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // Without a container nothing is inflated and the bar fields stay null, which the null
        // checks in the setters rely on.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(mLayoutResId, container, false);

        View titleView = rootView.findViewById(R.id.tv_title);

        // Only a TextView with id tv_title gets the title; getTitle returns null unless a subclass
        // overrides it.
        if (titleView != null && titleView instanceof TextView) {
            mTitleView = (TextView) titleView;
            mTitleView.setText(getTitle());
        }

        // Each lookup yields null when the layout lacks that id, and the casts assume those ids
        // name ImageView or TextView widgets.
        mLeftImageView = (ImageView) rootView.findViewById(R.id.iv_left);
        mRightTextView = (TextView) rootView.findViewById(R.id.tv_right);
        mLeftTextView = mRightTextView;
        mRightImageView = (ImageView) rootView.findViewById(R.id.iv_right);
        // 默认隐藏
        try {
            // tv_right2 and iv_right2 are optional, so each is hidden only when present.
            mRightTextView2 = (TextView) rootView.findViewById(R.id.tv_right2);
            mRightImageView2 = (ImageView) rootView.findViewById(R.id.iv_right2);
            if (mRightTextView2 != null) {
                mRightTextView2.setVisibility(View.GONE);
            }
            if (mRightImageView2 != null) {
                mRightImageView2.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    protected String getTitle() {
        return null;
    }

    /**
     * Pause and resume of this fragment are reported to the StatService statistics library.
     */
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    protected void clickAction(View view) {

    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id: the text and image right buttons share clickRightButton, both
        // second-right buttons share clickRightButton2, and any other id goes to clickAction.
        switch (v.getId()) {
            case R.id.iv_left:
                clickLeftButton(v);
                break;

            case R.id.tv_right:
            case R.id.iv_right:
                clickRightButton(v);
                break;
            case R.id.tv_right2:
                clickRightButton2(v);
                break;
            case R.id.iv_right2:
                clickRightButton2(v);
                break;
            default:
                clickAction(v);
                break;
        }
    }

    protected void clickLeftButton(View v) {
        // The default left-button action closes the host activity.
        mContext.finish();
    }

    protected void clickRightButton(View v) {
    }

    protected void clickRightButton2(View v) {

    }

    public ImageView getLeftImageView() {
        return mLeftImageView;
    }

    protected ImageView getRightImageView() {
        return mRightImageView;
    }

    protected TextView getTitleView() {
        return mTitleView;
    }

    protected void setTitle(int resId) {
        if (mTitleView != null) {
            mTitleView.setText(resId);
        }
    }

    protected void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * 设置左侧按钮
     *
     * @param resId
     */
    protected void setLeftButton(int resId) {
        // Does nothing if the layout has no iv_left; otherwise it shows the button and registers
        // this fragment so clicks reach clickLeftButton.
        if (mLeftImageView != null) {
            mLeftImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setImageResource(resId);
            mLeftImageView.setOnClickListener(this);
        }
    }

    /**
     * Applies the same padding on all four sides of both image buttons.
     */
    protected void setPadding(int padding) {
        if (mRightImageView != null) {
            mRightImageView.setPadding(padding, padding, padding, padding);
        }
        if (mLeftImageView != null) {
            mLeftImageView.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * 设置右侧按钮
     *
     * @param resId
     */
    protected void setRightButton(int resId) {
        if (mRightImageView != null) {
            // A resId of 0 makes the button INVISIBLE, keeping its space in the bar, and leaves
            // its image and listener unchanged.
            if (resId == 0) {
                mRightImageView.setVisibility(View.INVISIBLE);
                return;
            }
            mRightImageView.setVisibility(View.VISIBLE);
            mRightImageView.setImageResource(resId);
            mRightImageView.setOnClickListener(this);
        }
    }

    protected void setRightButton(String str) {
        if (mRightTextView != null) {
            mRightTextView.setVisibility(View.VISIBLE);
            mRightTextView.setText(str);
            mRightTextView.setOnClickListener(this);
        }
    }

    protected void setRightButton2(int resId) {
        if (mRightImageView2 != null) {
            // Same rule as setRightButton(int): 0 makes iv_right2 INVISIBLE and returns early.
            if (resId == 0) {
                mRightImageView2.setVisibility(View.INVISIBLE);
                return;
            }
            mRightImageView2.setVisibility(View.VISIBLE);
            mRightImageView2.setImageResource(resId);
            mRightImageView2.setOnClickListener(this);
        }
    }

    protected void setRightButton2(String str) {
        if (mRightTextView2 != null) {
            mRightTextView2.setVisibility(View.VISIBLE);
            mRightTextView2.setText(str);
            mRightTextView2.setOnClickListener(this);
        }
    }

    protected void setRightPadding(int padding) {
        if (mRightImageView != null) {
            mRightImageView.setPadding(padding, padding, padding, padding);
        }
    }

    protected void setRightViewVisible(boolean isVisible) {
        if (mRightImageView != null) {
            // Unlike setRightButton(0), false uses GONE, so the button stops taking up space.
            mRightImageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; subclasses override it to handle results.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
