/*
 * Shows a guide pager whose single page is inflated from guide4_layout and served by
 * MyPagerAdapter from mViewLists. The page's try button stores false under "prefs_first_login",
 * opens LoginNewActivity and finishes the guide so it is not on the back stack.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.widget.BounceBackViewPager;

import com.support.libs.activity.BaseActivity;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
    private BounceBackViewPager mBounceBackViewPager;
    /**
     * Page views in pager order; the adapter indexes it by position, so it must be filled before
     * setAdapter.
     */
    private ArrayList<View> mViewLists = new ArrayList<View>();
    private MyPagerAdapter mMyPagerAdapter;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_guide;
    }

    @Override
    protected void setupView() {
        mBounceBackViewPager = (BounceBackViewPager) findViewById(R.id.viewPager);
        View inflate = LayoutInflater.from(this).inflate(R.layout.guide4_layout,null);
        inflate.findViewById(R.id.try_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the login screen starts; finish() then removes the
                // guide from the back stack.
                PrefHelper.putBoolean2(GuideActivity.this, "prefs_first_login", false);
                Intent intent = new Intent();
                intent.setClass(GuideActivity.this, LoginNewActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Added before the adapter is attached so getCount already reports one page.
        mViewLists.add(inflate);
        mMyPagerAdapter = new MyPagerAdapter();
        mBounceBackViewPager.setAdapter(mMyPagerAdapter);
    }

    @Override
    public void onClick(View v) {

    }


    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mViewLists.size();
        }

        /**
         * Views are kept in mViewLists, so removing one only detaches it from the pager and it can
         * be added again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViewLists.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The stored view itself is returned as the page key, which isViewFromObject relies
            // on.
            View view = mViewLists.get(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the view object as its
            // key.
            return arg0 == (arg1);
        }
    }
}
