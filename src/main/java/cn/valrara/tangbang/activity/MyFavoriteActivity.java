/*
 * Shows a two-page "my favorites" screen whose pages are toggled either by swiping a ViewPager or
 * by two radio buttons in the toolbar. Both paths write mPosition and call setRadioButtonChecked,
 * so the checked radio always follows the visible page. Pages are built lazily by the adapter from
 * mUserId, which createFragment reads from the intent. The adapter records the page shown as
 * primary in mCurrentFragment, and onActivityResult forwards results to that fragment.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ArticleItemFragment;
import cn.valrara.tangbang.fragment.MyTopicFragment;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;

import java.lang.reflect.Field;

/**
 * 我的收藏页面
 */
public class MyFavoriteActivity extends BaseActivity {
    /**
     * Value passed with the user id to MyTopicFragment for the first page.
     */
    public static final int TAG_ID_MY_FAVORITE = 3000;
    /**
     * Owner id read from the "user_id" extra; it may be null when the extra is absent.
     */
    private String mUserId;
    private RadioButton mLeftButton;
    private RadioButton mRightButton;

    /**
     * 当前显示的fragment
     */
    private Fragment mCurrentFragment;

    @Override
    protected Fragment createFragment() {
        // Only reads the extra; the returned mFragment is the inherited field, unchanged.
        mUserId = getIntent().getStringExtra("user_id");
        return mFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_switch_title_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_left:
                // Acts only when the tapped radio is not already current. Example: with mPosition
                // 0, tapping the right radio sets 1, checks the right radio and moves the pager to
                // page 1, whose onPageSelected then writes the same value again.
                if (mPosition != 0) {
                    mPosition = 0;
                    setRadioButtonChecked();
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(mPosition);
                    }
                }
                break;
            case R.id.radio_right:
                if (mPosition != 1) {
                    mPosition = 1;
                    setRadioButtonChecked();
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(mPosition);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the toolbar title, since the two radio buttons label this screen instead.
        toolbar.setTitle(null);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mLeftButton = (RadioButton) findViewById(R.id.radio_left);
        mRightButton = (RadioButton) findViewById(R.id.radio_right);
        mLeftButton.setText("帖子");
        mRightButton.setText("涨知识");
        // Must run after the lookups above, because setAdapter dereferences mViewPager and both
        // radio buttons without null checks.
        setAdapter();
    }

    /**
     * 设置适配器
     */
    private void setAdapter() {
        // Fixed two-page adapter: page 0 lists topics, page 1 lists articles.
        mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "帖子" : "涨知识";
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                if (position == 0) {
                    fragment = MyTopicFragment.newInstance(mUserId, TAG_ID_MY_FAVORITE);
                } else {
                    // Example: an intent with no "user_id" leaves mUserId null, TextUtils.isEmpty
                    // is true, and the articles page uses UserManager.getUserId() instead; page 0
                    // gets mUserId as-is.
                    if (!TextUtils.isEmpty(mUserId)) {
                        fragment = ArticleItemFragment.newInstance("99", mUserId);
                    } else {
                        fragment = ArticleItemFragment.newInstance("99", UserManager.getUserId());
                    }
                }
                return fragment;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // mPrevPosition starts at -1, so the first non-null primary item is always
                // recorded; after that mCurrentFragment changes only when the position changes or
                // while the inherited mFragment is null.
                if ((object != null) && ((mPrevPosition != position) || (mFragment == null))) {
                    mPrevPosition = position;
                    mCurrentFragment = (Fragment) object;
                    if (mCurrentFragment == null)
                        return;
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // Removing the fragment outright, rather than leaving it detached, makes the
                // adapter call getItem again when the page returns; commitAllowingStateLoss lets
                // this run after state has been saved without throwing.
                getSupportFragmentManager().beginTransaction().remove(((Fragment) object)).commitAllowingStateLoss();
                try {
                    // 清除父fragment引用
                    Field declaredField = Fragment.class.getDeclaredField("mParentFragment");
                    declaredField.setAccessible(true);
                    declaredField.set(object, null);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                }
            }
        };
        mViewPager.setAdapter(mPageAdapter);
        // mPosition starts at 0, so the screen opens on the topics page.
        mViewPager.setCurrentItem(mPosition);
        // Swiping keeps the radio buttons in step with the page by updating mPosition in
        // onPageSelected.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                setRadioButtonChecked();
            }
        });
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
    }

    /**
     * 设置radio相关数据
     */
    private void setRadioButtonChecked() {
        // Guards against calls made before onCreate has looked up the buttons.
        if ((mLeftButton != null) && (mRightButton != null)) {
            mLeftButton.setChecked(mPosition == 0);
            mRightButton.setChecked(mPosition == 1);
        }
    }

    /**
     * Adapter built once in setAdapter and attached to mViewPager there.
     */
    private FragmentPagerAdapter mPageAdapter;
    /**
     * 上一个页面
     */
    private int mPrevPosition = -1;

    /**
     * 当前位置
     */
    private int mPosition =0;

    /**
     * Assigned in onCreate; onClick checks it for null before moving pages.
     */
    private ViewPager mViewPager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mCurrentFragment is null until setPrimaryItem has run, so earlier results stop at the
        // activity.
        if(mCurrentFragment != null)
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
    }
}
