/*
 * Base activity that sets the subclass layout, sets up the toolbar with the title and optional
 * translucent status bar, places an optional fragment, and then calls setupView. Right-side menu
 * items are configured later in onCreateOptionsMenu from overridable getters. Selections are
 * routed to clickLeftButton, clickRightButton or clickRight2Button. Subclasses only override
 * hooks, and onCreate reads them in a fixed order: layout, toolbar and title, left icon, fragment,
 * then setupView. Settings such as setOpenImmersiveBar and setTitleAlign must be changed before
 * super.onCreate runs to affect that pass.
 */
package com.support.libs.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.utils.StatusBarUtils;

public abstract  class BaseActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * FLAG_TRANSLUCENT_STATUS exists from KitKat on, so older devices never take the immersive
     * path whatever mOpenImmersiveBar says.
     */
    private static final boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private boolean mOpenImmersiveBar = true;
    private Title_Align mTitle_Direction = Title_Align.CENTER;

    /**
     * 是否开始StatusBar统一
     */
    public boolean isImmersiveStatusBar(){
        return IS_IMMERSIVE_STATUS_BAR && mOpenImmersiveBar;
    }

    protected enum Title_Align {
        CENTER,LEFT
    }
    protected Toolbar mToolbar;
    protected TextView mCenterTitleView;
    protected Menu mMenu;
    protected Fragment mFragment;

    protected Drawable getRightButtonDrawable(){
        return null;
    }

    protected int getRightButtonResId(){
        return 0;
    }

    protected CharSequence getRightButtonText(){
        return null;
    }

    protected Drawable getRightButton2Drawable(){
        return null;
    }

    protected int getRightButton2ResId(){
        return 0;
    }

    protected CharSequence getRightButton2Text(){
        return null;
    }

    /**
     * 布局文件，toolbar 使用 @id/toolbar
     */
    public abstract int getLayoutResource();

    /**
     * 创建fragment
     */
    protected Fragment createFragment() {
        return null;
    }

    protected int getLeftButtonResId() {
        return 0;
    }

    protected void setupToolBarRight() {

    }

    /**
     * 初始化View, 比如设置更新数据
     */
    protected void setupView() {

    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The flag lets the layout draw under the status bar, which is why the toolbar gets top
        // padding below.
        if(IS_IMMERSIVE_STATUS_BAR && mOpenImmersiveBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        int resId = getLayoutResource();
        if (resId != 0) {
            setContentView(resId);
        }

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        if (mToolbar != null) {
            if(IS_IMMERSIVE_STATUS_BAR && mOpenImmersiveBar) {
                int statusBarHeight = StatusBarUtils.getStatusBarHeight(getBaseContext());
                // Pushes the toolbar content below the translucent status bar. It also replaces
                // any left, right or bottom padding from XML with 0.
                mToolbar.setPadding(0, statusBarHeight ,0,0);
            }
            // Must be looked up before setTitleText, which uses it to choose centred or
            // toolbar-native title display.
            mCenterTitleView = (TextView)findViewById(R.id.toolbar_title);
            setTitleText(getTitle());
            setSupportActionBar(mToolbar);

            // A value of 0 means no icon. Without an icon there is nothing to tap, so the home id
            // that leads to clickLeftButton never arrives.
            if (getLeftButtonResId() != 0) {
                mToolbar.setNavigationIcon(getLeftButtonResId());
            }
        }

        // Requires an R.id.fragment_container in the layout whenever a fragment is returned. The
        // commit runs asynchronously, so the fragment may not be attached yet when setupView runs.
        mFragment = createFragment();
        if (mFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        }

        setupView();
    }

    protected void clickLeftButton(){
        finish();
    }

    protected void clickRightButton(){

    }

    protected void clickRight2Button(){

    }

    /**
     *
     * 设置opt上的菜单
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        {
            // Configures the second menu item. If text, resource id and drawable are all empty,
            // the item is hidden. A drawable is applied after the resource id, so it wins when
            // both are given.
            int rightButtonId = getRightButtonResId();
            CharSequence rightButtonText = getRightButtonText();
            Drawable rightButtonDrawable = getRightButtonDrawable();
            MenuItem item = mMenu.getItem(1);
            if (rightButtonText == null && rightButtonId == 0 && rightButtonDrawable == null) {
                item.setVisible(false);
            } else {
                if (rightButtonText != null) {
                    item.setTitle(rightButtonText);
                }
                if (rightButtonId != 0) {
                    item.setIcon(rightButtonId);
                }
                if (rightButtonDrawable != null) {
                    item.setIcon(rightButtonDrawable);
                }
            }
        }

        {
            int rightButtonId = getRightButton2ResId();
            CharSequence rightButtonText = getRightButton2Text();
            Drawable rightButtonDrawable = getRightButton2Drawable();
            // The first menu item is configured the same way, but from the second-right-button
            // getters.
            MenuItem item = mMenu.getItem(0);
            if (rightButtonText == null && rightButtonId == 0 && rightButtonDrawable == null) {
                item.setVisible(false);
            } else {
                if (rightButtonText != null) {
                    item.setTitle(rightButtonText);
                }
                if (rightButtonId != 0) {
                    item.setIcon(rightButtonId);
                }
                if (rightButtonDrawable != null) {
                    item.setIcon(rightButtonDrawable);
                }
            }
        }
        setupToolBarRight();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the two right actions count as handled. Other ids fall through to the
        // framework.
        boolean bResult = true;

        int id = item.getItemId();
        if (android.R.id.home == id) {
            clickLeftButton();
        } else if (R.id.action_right == id){
            clickRightButton();
        } else if (R.id.action_right2 == id){
            clickRight2Button();
        } else {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    protected void setTitleText(CharSequence title) {
        // In centre mode the toolbar's own title is blanked so the text doesn't appear twice. With
        // no centre view, the text goes to the toolbar title instead.
        if (mTitle_Direction == Title_Align.CENTER && mCenterTitleView != null) {

            mCenterTitleView.setText(title);
            mToolbar.setTitle("");

        } else {
            mToolbar.setTitle(title);
        }
    }

    protected void setTitleAlign(Title_Align title_direction) {
        mTitle_Direction = title_direction;
    }

    public void setOpenImmersiveBar(boolean openImmersiveBar) {
        mOpenImmersiveBar = openImmersiveBar;
    }
}
