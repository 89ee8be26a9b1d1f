/*
 * Hosts the home screen: a toolbar with a centered logo title, a navigation callback and an expert
 * button, above a container that switches among six lazily created child list fragments. Index 0
 * is the home switch list, 1 is the article list, and 2–5 are big-image recommendation lists keyed
 * by tag ids. On create it may show an identity dialog based on intent extras, requests the user's
 * task list, re-finds and hides children restored by the fragment manager, then shows the child at
 * mPosition. The task response is stored in the Mission provider table; when the sign-in task is
 * not done, an execute request for it is sent. The topic popup changes mPosition and reloads the
 * child.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.ExpertActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.TopicPopupWindow;

import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    public static final String HOME_RECOMMEND_TAG = "10";
    /**
     * loadFragment reads index position−1 only for positions 2–5, so these use "4", "3", "7" and
     * "10"; the entry at index 0 is not read here.
     */
    public static final String[] HOME_PLATE_TAG_IDS = {"11", "4", "3", "7", "10"};
    /**
     * From API 19 the status bar can be translucent, so the toolbar gets top padding equal to the
     * status bar height.
     */
    private static final boolean IS_IMMERSIVE_STATUS_BAR = (Build.VERSION.SDK_INT >= 19);
    private LeftOnClickListener leftOnClickListener;
    private BaseCursorListFragment mAllFragment;
    private TextView mCenterTitleView;
    /**
     * The child currently shown; loadFragment hides it first so only one child is visible.
     */
    private Fragment mCurrentFragment;
    /**
     * Set once a task-list response includes task id "1".
     */
    private boolean isContaintSign = false;
    private boolean mIsSigned = false;
    /**
     * Index 0–5 of the selected child. It is also that child's fragment tag and the entry
     * highlighted in the popup.
     */
    private int mPosition;
    private Toolbar mToolbar;
    private BaseCursorListFragment mType1Fragment;
    private BaseCursorListFragment mType2Fragment;
    private BaseCursorListFragment mType3Fragment;
    private BaseCursorListFragment mType4Fragment;
    private BaseCursorListFragment mType5Fragment;

    /**
     * Only responses whose result status is "OK" (case-insensitive) are handled. Each task becomes
     * a Mission row with id, current_times and status, and all rows are bulk-inserted in one call;
     * the sign-in check runs only if that insert reports a positive count.
     */
    protected ApiResponseListener mApiResponseListener2 = new ApiResponseListener() {
        @Override // com.support.libs.volley.callback.ApiResponseListener
        public void onFail(String msg) {
        }

        @Override // com.support.libs.volley.callback.ApiResponseListener
        public void onResponse(JSONObject response, Map<String, String> responseParam) {
            if (response != null && "OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))) {
                ContentResolver resolver = null;
                try {
                    resolver = TangApp.instance.getContentResolver();
                } catch (NullPointerException e) {
                }
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    JSONArray taskArray = dataObj.optJSONArray("tasks");
                    int length = taskArray.length();
                    ContentValues[] valuesArray = new ContentValues[length];
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = taskArray.optJSONObject(i);
                        ContentValues item = new ContentValues();
                        item.put("id", jsonObject.optString("task_id"));
                        item.put("current_times", jsonObject.optString("times"));
                        item.put("status", jsonObject.optString("status"));
                        // Only the first row carries update = true.
                        if (i == 0) {
                            item.put("update", (Boolean) true);
                        }
                        valuesArray[i] = item;
                    }
                    if (resolver != null && resolver.bulkInsert(ProviderContract.Mission.contentUri, valuesArray) > 0) {
                        int length2 = valuesArray.length;
                        for (int i2 = 0; i2 < length2; i2++) {
                            // task "1" is the daily sign-in; status "2" means it is done
                            if (TextUtils.equals(valuesArray[i2].get("id").toString(), "1")) {
                                HomeFragment.this.isContaintSign = true;
                                if (!TextUtils.equals("2", valuesArray[i2].get("status").toString())) {
                                    HomeFragment.this.mIsSigned = false;
                                } else {
                                    HomeFragment.this.mIsSigned = true;
                                }
                            }
                        }
                        // If no response so far has contained a sign-in task, the user counts as
                        // not signed in.
                        if (!HomeFragment.this.isContaintSign) {
                            HomeFragment.this.mIsSigned = false;
                        }
                        // The execute request has no listener, so its result is ignored and the
                        // task list is not reloaded afterwards.
                        if (!HomeFragment.this.mIsSigned) {
                            Map<String, String> param = new HashMap<>();
                            param.put("user_session_key", UserManager.getUserToken());
                            param.put("id", "1");
                            TangApi.sendRequest(HomeFragment.this.mContext, "https://api.prod.app.example/im/api/v1/tasks/execute_task.json", param, null, false);
                        }
                    }
                }
            }
        }
    };
    private MenuItem menuItem;

    public interface LeftOnClickListener {
        void onLeftClick();
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle arguments = new Bundle();
        // The layout id is passed through arguments under layoutResId.
        arguments.putInt("layoutResId", R.layout.fragment_topic_switch);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isFinished defaults to true and isSuccess to false, so a launch without these extras
        // shows no dialog. isFinished false shows the dialog with false; otherwise isSuccess true
        // shows it with true.
        boolean isComplete = this.mContext.getIntent().getBooleanExtra("isFinished", true);
        boolean isSuccess = this.mContext.getIntent().getBooleanExtra("isSuccess", false);
        if (!isComplete) {
            CommonUtils.showIdentityDialog(this.mContext, false);
        } else if (isSuccess) {
            CommonUtils.showIdentityDialog(this.mContext, true);
        }
        getMission();
        // After recreation the child manager already holds the children under tags "0" to "5".
        // They are found and hidden so loadFragment reuses them instead of adding duplicates.
        // mPosition is not read from the saved state here, so it starts at 0.
        if (savedInstanceState != null) {
            FragmentTransaction restoreTransaction = getChildFragmentManager().beginTransaction();
            this.mAllFragment = findChild(restoreTransaction, 0);
            this.mType1Fragment = findChild(restoreTransaction, 1);
            this.mType2Fragment = findChild(restoreTransaction, 2);
            this.mType3Fragment = findChild(restoreTransaction, 3);
            this.mType4Fragment = findChild(restoreTransaction, 4);
            this.mType5Fragment = findChild(restoreTransaction, 5);
            restoreTransaction.commitAllowingStateLoss();
        }
        loadFragment(this.mPosition);
    }

    private BaseCursorListFragment findChild(FragmentTransaction transaction, int position) {
        // Returns null when no child has that tag; the field then stays null and loadFragment
        // creates the child.
        BaseCursorListFragment fragment = (BaseCursorListFragment) getChildFragmentManager().findFragmentByTag(String.valueOf(position));
        if (fragment != null) {
            transaction.hide(fragment);
        }
        return fragment;
    }

    public void showPopupWindow() {
        // Does nothing until setupViews has set the toolbar.
        if (this.mToolbar != null) {
            View contentView = LayoutInflater.from(this.mContext).inflate(R.layout.popupwindow_topic, null);
            final List<String> titles = Arrays.asList(getResources().getStringArray(R.array.home_topic));
            // The popup lists the home_topic titles and marks the current mPosition as selected.
            final TopicPopupWindow popupWindow = new TopicPopupWindow(this.mContext, contentView, (int) this.mContext.getResources().getDimension(R.dimen.popupwindow_width), titles, this.mPosition);
            popupWindow.setDarkStyle(-1);
            // #a0000000 is black at alpha 160 of 255, dimming the area below the toolbar.
            popupWindow.setDarkColor(Color.parseColor("#a0000000"));
            popupWindow.resetDarkPosition();
            popupWindow.darkBelow(this.mToolbar);
            // Anchored below the toolbar, shifted right by half of the toolbar's right edge.
            popupWindow.showAsDropDown(this.mToolbar, this.mToolbar.getRight() / 2, 0);
            popupWindow.setOnItemClickListener(new TopicPopupWindow.OnItemClickListener() {
                @Override // cn.valrara.tangbang.widget.TopicPopupWindow.OnItemClickListener
                public void onItemClick(int position, Object data) {
                    HomeFragment.this.mPosition = position;
                    HomeFragment.this.loadFragment(HomeFragment.this.mPosition);
                    popupWindow.dismiss();
                }
            });
        }
    }

    public void loadFragment(int position) {
        // Each child is created only on first use and added with its position as the tag, which
        // findChild relies on. Later calls only hide the current child and show the chosen one.
        // commitAllowingStateLoss lets a switch made after state saving go through without
        // throwing, though such a change may not survive recreation.
        this.mPosition = position;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (this.mCurrentFragment != null) {
            fragmentTransaction.hide(this.mCurrentFragment);
        }
        switch (this.mPosition) {
            case 0:
                if (this.mAllFragment == null) {
                    this.mAllFragment = HomeSwitchFragment.newInstance();
                    fragmentTransaction.add(R.id.fragment_container, this.mAllFragment, String.valueOf(0));
                }
                this.mCurrentFragment = this.mAllFragment;
                fragmentTransaction.show(this.mAllFragment);
                break;
            case 1:
                if (this.mType1Fragment == null) {
                    this.mType1Fragment = ArticleItemFragment.newInstance("0");
                    fragmentTransaction.add(R.id.fragment_container, this.mType1Fragment, String.valueOf(1));
                }
                this.mCurrentFragment = this.mType1Fragment;
                fragmentTransaction.show(this.mType1Fragment);
                break;
            case 2:
                if (this.mType2Fragment == null) {
                    // For example, position 2 reads HOME_PLATE_TAG_IDS[1], which is "4".
                    this.mType2Fragment = RecomBigImgFragment.newInstance(HOME_PLATE_TAG_IDS[this.mPosition - 1]);
                    fragmentTransaction.add(R.id.fragment_container, this.mType2Fragment, String.valueOf(2));
                }
                this.mCurrentFragment = this.mType2Fragment;
                fragmentTransaction.show(this.mType2Fragment);
                break;
            case 3:
                if (this.mType3Fragment == null) {
                    this.mType3Fragment = RecomBigImgFragment.newInstance(HOME_PLATE_TAG_IDS[this.mPosition - 1]);
                    fragmentTransaction.add(R.id.fragment_container, this.mType3Fragment, String.valueOf(3));
                }
                this.mCurrentFragment = this.mType3Fragment;
                fragmentTransaction.show(this.mType3Fragment);
                break;
            case 4:
                if (this.mType4Fragment == null) {
                    this.mType4Fragment = RecomBigImgFragment.newInstance(HOME_PLATE_TAG_IDS[this.mPosition - 1]);
                    fragmentTransaction.add(R.id.fragment_container, this.mType4Fragment, String.valueOf(4));
                }
                this.mCurrentFragment = this.mType4Fragment;
                fragmentTransaction.show(this.mType4Fragment);
                break;
            case 5:
                if (this.mType5Fragment == null) {
                    this.mType5Fragment = RecomBigImgFragment.newInstance(HOME_PLATE_TAG_IDS[this.mPosition - 1]);
                    fragmentTransaction.add(R.id.fragment_container, this.mType5Fragment, String.valueOf(5));
                }
                this.mCurrentFragment = this.mType5Fragment;
                fragmentTransaction.show(this.mType5Fragment);
                break;
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View contentView) {
        this.mToolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        // The title is cleared so that only the centered TextView, with its logo drawable, shows
        // as the title.
        this.mToolbar.setTitle("");
        if (this.mToolbar != null) {
            setHasOptionsMenu(true);
            if (IS_IMMERSIVE_STATUS_BAR) {
                this.mToolbar.setPadding(0, StatusBarUtils.getStatusBarHeight(this.mContext), 0, 0);
            }
            this.mCenterTitleView = (TextView) contentView.findViewById(R.id.toolbar_title);
            this.mToolbar.setNavigationIcon(R.drawable.icon_home_left);
            this.mToolbar.inflateMenu(R.menu.menu_main);
            // menu_main's first item is hidden and the second becomes a text-only expert button;
            // clicks on an item with id action_right go to clickRightButton.
            this.menuItem = this.mToolbar.getMenu().getItem(1);
            this.mToolbar.getMenu().getItem(0).setVisible(false);
            this.menuItem.setIcon(null);
            this.menuItem.setTitle("问专家  ");
            this.mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HomeFragment.this.leftOnClickListener != null) {
                        HomeFragment.this.leftOnClickListener.onLeftClick();
                    }
                }
            });
            this.mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override // android.support.v7.widget.Toolbar.OnMenuItemClickListener
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_right:
                            HomeFragment.this.clickRightButton();
                            break;
                    }
                    return true;
                }
            });
        }
        Drawable drawable = getResources().getDrawable(R.drawable.icon_home_logo);
        // setCompoundDrawables draws nothing unless bounds are set, so the logo's minimum size is
        // used.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        this.mCenterTitleView.setCompoundDrawables(drawable, null, null, null);
        this.mCenterTitleView.setCompoundDrawablePadding(10);
        this.mCenterTitleView.setText("健康助手");
    }

    public void getMission() {
        // Only logged-in users request tasks; the response goes to mApiResponseListener2.
        if (UserManager.getCurrentUser().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put("user_session_key", UserManager.getUserToken());
            TangApi.sendRequest(this.mContext, "https://api.prod.app.example/im/api/v1/tasks/list_user_task.json", params, this.mApiResponseListener2, false);
        }
    }

    public void setLeftOnClickListener(LeftOnClickListener leftOnClickListener2) {
        this.leftOnClickListener = leftOnClickListener2;
    }

    public void clickRightButton() {
        // Opens ExpertActivity with data "1" only if checkLogin passes.
        if (CommonUtils.checkLogin((Context) getActivity())) {
            startActivity(new Intent(this.mContext, ExpertActivity.class).putExtra("data", "1"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the options menu so it adds none here; the toolbar shows its
        // own inflated menu instead.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
