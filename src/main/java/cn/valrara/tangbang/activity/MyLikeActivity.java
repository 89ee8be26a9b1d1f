/*
 * Shows a two-page "liked" screen: main posts and replies, switched by swiping a ViewPager or by
 * two toolbar radio buttons. Both inputs write mPosition and call setRadioButtonChecked, so the
 * checked radio tracks the visible page. The adapter builds the pages on demand, using mUserId
 * from the intent for the first page only. It also remembers the primary page in mCurrentFragment,
 * which receives forwarded activity results.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.MyTopicFragment;
import cn.valrara.tangbang.fragment.ReplyItemFragment;

import com.support.libs.activity.BaseActivity;

import java.lang.reflect.Field;

/**
 * 赞过页面
 */
public class MyLikeActivity extends BaseActivity {
    /**
     * Read from the "user_id" extra in createFragment; null if that extra is missing.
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
        // Stores the extra; the returned mFragment is the inherited field, left as it is.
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
                // Ignores taps on the radio that is already current. Example: from page 1, tapping
                // the left radio sets mPosition to 0, checks the left radio and scrolls the pager
                // back to page 0.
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
        // The toolbar title is cleared because the radio buttons name the pages.
        toolbar.setTitle(null);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mLeftButton = (RadioButton) findViewById(R.id.radio_left);
        mRightButton = (RadioButton) findViewById(R.id.radio_right);
        mLeftButton.setText("主帖");
        mRightButton.setText("回帖");
        // Called last, because setAdapter uses mViewPager and both radio buttons found just above.
        setAdapter();
    }

    /**
     * 设置适配器
     */
    private void setAdapter() {
        // Two fixed pages: index 0 is the user's topics, index 1 the reply list.
        mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "主帖" : "回帖";
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                if (position == 0) {
                    // Only this page uses mUserId; the reply page at index 1 is built from the
                    // number alone.
                    fragment = MyTopicFragment.newInstance(mUserId, 3001);
                } else {
                    fragment = ReplyItemFragment.newInstance(3006);
                }
                return fragment;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // Since mPrevPosition starts at -1, the first primary item is always stored; later
                // ones replace it only on a position change or while mFragment is null.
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
                // The fragment is removed rather than just detached, so returning to this page
                // makes the adapter call getItem again; commitAllowingStateLoss avoids an
                // exception after onSaveInstanceState.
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
        // The pager opens on page 0 because mPosition starts at 0.
        mViewPager.setCurrentItem(mPosition);
        // Keeps mPosition and the radio buttons in step with pages changed by swiping.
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
        // Skips updating while either radio button has not yet been looked up.
        if ((mLeftButton != null) && (mRightButton != null)) {
            mLeftButton.setChecked(mPosition == 0);
            mRightButton.setChecked(mPosition == 1);
        }
    }

    /**
     * Created in setAdapter and attached to mViewPager.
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
     * Looked up in onCreate; onClick checks it for null before scrolling.
     */
    private ViewPager mViewPager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the recorded primary page and are not forwarded while none has been
        // set.
        if(mCurrentFragment != null)
            mCurrentFragment.onActivityResult(requestCode,resultCode,data);
    }
}
