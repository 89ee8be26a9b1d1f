/*
 * Root fragment base. onCreate takes the layout id from the arguments or, failing that, from
 * getLayoutResId, and onCreateView inflates that layout and hands its root to setupViews.
 * mApiResponseListener is a ready-made listener for network calls; it forwards replies to
 * onRequestSuccess and failures to onRequestError, which subclasses override.
 */
package com.support.libs.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.config.StoragePaths;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * 说明 ：Fragment基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public static final String ARG_LAYOUT_RES_ID = "layoutResId";
    public static final String TAG = "Lib.Fragment";

    /**
     * True on API 19 (KitKat) and above.
     */
    protected final static boolean IS_IMMERSIVE_STATUS_BAR = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

    protected FragmentActivity mContext;
    protected int mLayoutResId;
    protected ApiResponseListener mApiResponseListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> responseHeader) {
            // Replies are dropped before onCreate has stored the activity, and when the body is
            // null.
            if (mContext == null || response == null)
                return;

            JSONObject json = response.optJSONObject("result");
            String code = json != null ? json.optString("code") : "";

            onRequestSuccess(response);
        }

        @Override
        public void onFail(String msg) {
            onRequestError(msg);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        Bundle args = getArguments();
        // With no arguments, or with a zero id, the subclass's getLayoutResId is used instead; its
        // default of 0 leaves the fragment with no layout.
        if (args != null)
            mLayoutResId = args.getInt(ARG_LAYOUT_RES_ID);

        if (mLayoutResId == 0) {
            mLayoutResId = getLayoutResId();
        }
    }

    /**
     * 参数中没有布局时使用的布局资源
     */
    protected int getLayoutResId() {
        return 0;
    }

    protected void onRequestError(String msg) {
        // The error toast appears only when DEBUG is on, and StoragePaths sets DEBUG to false.
        if (StoragePaths.DEBUG)
            ToastUtils.show(mContext, msg);
    }

    protected void onRequestSuccess(JSONObject json) {
    }

    protected void onRequestUseTimeOut() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container, nothing is inflated and setupViews is not called, so subclasses that
        // call this method must handle a null result.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(mLayoutResId, container, false);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 布局加载后初始化视图
     *
     * @param inflater
     * @param rootView
     */
    protected void setupViews(LayoutInflater inflater, View rootView) {
    }
}
