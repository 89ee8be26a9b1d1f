/*
 * Base fragment that keeps the host activity in context, binds an optional title bar found inside
 * a given view and routes its left and right taps to methods that subclasses can override. It also
 * reports each pause and resume to Baidu StatService. initActionBar must run before getTitleView,
 * getRightButton or setTitle return views.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.BaseFragmentActivity;

import com.baidu.mobstat.StatService;

/**
 * 碎片基类
 */
public class BaseFragment extends Fragment {
    public static final String ARG_LAYOUT_RES_ID = "layoutResId";
    public static final String tag = "tags";
    private TextView tv_title, tv_ok;
    /**
     * Set only in onCreateView, so it is null in a subclass that overrides onCreateView without
     * calling super. The cast fails if the host is not a BaseFragmentActivity.
     */
    public BaseFragmentActivity context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (BaseFragmentActivity) getActivity();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化actionbar
     */
    protected void initActionBar(View v, String title, String right) {
        // Shorter overloads show the left button and add no right-hand icon.
        initActionBar(v, title, right, true);
    }

    protected void initActionBar(View v, String title, String right, boolean leftVisible) {
        initActionBar(v, title, right, leftVisible, null);
    }

    /**
     * Each view is looked up inside v and skipped when absent, so a layout may leave out any part
     * of the bar. Each call overwrites tv_title and tv_ok, even with null.
     */
    protected void initActionBar(View v, String title, String right, boolean leftVisible, Drawable rightDrawable) {
        //设置标题
        tv_title = (TextView) v.findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText(title);
        }

        //设置左边按钮
        View btnLeft = v.findViewById(R.id.iv_left);
        if (btnLeft != null) {
            btnLeft.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLeftButtonClick();
                }
            });
        }


        //设置右边按钮
        tv_ok = (TextView) v.findViewById(R.id.tv_right);
        if (tv_ok != null) {
            tv_ok.setText(right);
            if (rightDrawable != null) {
                // setCompoundDrawables draws only with bounds already set, so the drawable's
                // minimum size is used as its bounds.
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                tv_ok.setCompoundDrawables(null, null, rightDrawable, null);
            }
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRightButtonClick();
                }
            });
        }
    }

    /**
     * Null before initActionBar runs, or when the layout has no tv_right.
     */
    public TextView getRightButton() {
        return tv_ok;
    }

    /**
     * By default the left button closes the host activity, but only while the fragment is
     * attached.
     */
    public void doLeftButtonClick() {
        if (getActivity() != null && !isDetached()) {
            getActivity().finish();
        }
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void doRightButtonClick() {
    }

    public TextView getTitleView() {
        return tv_title;
    }

    /**
     * Has no effect until initActionBar has found a title view.
     */
    public void setTitle(String title) {
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatService.onResume so that the time this fragment is visible is counted.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
