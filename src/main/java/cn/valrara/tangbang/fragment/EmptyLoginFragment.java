/*
 * Stands in for a screen that needs a login. It shows a titled toolbar, a placeholder image, a
 * description ending in a red tappable link, and two buttons, and the link and both buttons open
 * LoginNewActivity. setParams only stores the description and image ids, which setupViews applies
 * while building the views, so it must be called before the view is created to take effect.
 * setCenterTitle and setDes change the view afterwards and do nothing until the views exist.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.LoginNewActivity;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.StatusBarUtils;

public class EmptyLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * On KitKat and later the toolbar is padded down by the status bar height.
     */
    private static final boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private TextView mCenterTitleView;
    private Toolbar mToolbar;
    private ImageView iv_empty;
    private TextView tv_des;
    private int resId;
    private int emptyImageId;

    /**
     * 为textview 拼接一串 登录的文字部分
     */
    private void appendText() {
        // The span covers all of 点击此 and opens login when tapped; 登录 is then appended after it as
        // plain text.
        String text1 = "点击此";
        SpannableString text = new SpannableString(text1);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(mContext, LoginNewActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
            }
        };
        text.setSpan(span, 0, "点击此".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight hides the tap flash. LinkMovementMethod is what routes touches
        // to the ClickableSpan, and without it the span would not respond.
        tv_des.setHighlightColor(Color.TRANSPARENT);
        tv_des.append(text);
        tv_des.setMovementMethod(LinkMovementMethod.getInstance());
        tv_des.append("登录");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_login3;
    }

    private void initFragmentToolbar(View view) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setTitle("");

        if (mToolbar != null) {
            setHasOptionsMenu(true);
            if (IS_IMMERSIVE_STATUS_BAR) {
                int height = StatusBarUtils.getStatusBarHeight(mContext);
                mToolbar.setPadding(0, height, 0, 0);
            }
            mCenterTitleView = (TextView) view.findViewById(R.id.toolbar_title);
            // Inflates the main menu and hides its first two items, leaving no visible actions;
            // the menu needs at least two items or getItem throws.
            mToolbar.inflateMenu(R.menu.menu_main);
            MenuItem settingItem = mToolbar.getMenu().getItem(1);
            MenuItem addItem = mToolbar.getMenu().getItem(0);
            addItem.setVisible(false);
            settingItem.setVisible(false);
        }

        // The title is fixed here; setCenterTitle can replace it later.
        mCenterTitleView.setText("糖商城");
    }

    private void initViews(View view) {
        initFragmentToolbar(view);
        tv_des = (TextView) view.findViewById(R.id.tv_des);
        // A zero resId keeps the layout's own text, and the link is appended after it either way.
        if (resId != 0) {
            tv_des.setText(resId);
        }
        // The empty listeners on this text, the image and the yello_area layout make those views
        // clickable, so taps on them are consumed and do nothing.
        tv_des.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        appendText();
        view.findViewById(R.id.btn_0).setOnClickListener(this);
        view.findViewById(R.id.btn_1).setOnClickListener(this);
        iv_empty = (ImageView) view.findViewById(R.id.iv_empty);
        iv_empty.setImageResource(emptyImageId);
        iv_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        RelativeLayout yello_area = (RelativeLayout) view.findViewById(R.id.yello_area);

        yello_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View view) {
        initViews(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View view) {
        // btn_0 opens login directly. btn_1 passes is_login as false and waits for a result under
        // request code 100, which onActivityResult receives without acting on it.
        switch (view.getId()) {
            case R.id.btn_0:
                startActivity(new Intent(mContext, LoginNewActivity.class));
                break;
            case R.id.btn_1:
                Intent intent = new Intent(mContext, LoginNewActivity.class);
                intent.putExtra("is_login", false);
                startActivityForResult(intent, 100);
                break;
            default:
                break;
        }
    }

    public void setCenterTitle(String title) {
        // Ignored before the toolbar is built, and for a null or empty title.
        if (mCenterTitleView != null && !TextUtils.isEmpty(title)) {
            mCenterTitleView.setText(title);
        }
    }

    public void setDes(int resId) {
        // setText replaces the whole description, so appendText runs again to put the link back; a
        // zero id is ignored.
        if (tv_des != null && resId != 0) {
            tv_des.setText(resId);
            appendText();
        }
    }

    public void setEmptyImage(int resId) {
        // Works only after initViews has run, since that is where iv_empty is found.
        iv_empty.setImageResource(resId);
    }


    public void setParams(int resId, int emptyImageId) {
        this.resId = resId;
        this.emptyImageId = emptyImageId;
    }
}
