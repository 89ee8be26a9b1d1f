/*
 * Shows one or more images full-screen in a swipeable pager, with a "current of total" indicator.
 * The static start helper puts a net URL, a local path and a local flag into the intent. onCreate
 * reads them and closes early when both sources are empty, and it builds a one-item list when no
 * URL array extra is present. The inner pager adapter creates an ImageView per page, loads it
 * through setImageUrl with Glide and attaches a zoom touch listener. The shown page index survives
 * recreation through onSaveInstanceState and the saved bundle read at the end of onCreate.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ImageZoomListener;
import cn.valrara.tangbang.widget.HackyViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.support.libs.activity.BaseActivity;

import java.util.ArrayList;

public class ImageActivity extends BaseActivity {

    /**
     * Bundle key for the pager index kept across activity recreation; it is private, unlike the
     * intent extra keys below.
     */
    private static final String STATE_POSITION = "state_position";
    public static final String IMAGE_NET_URL = "url";
    public static final String IMAGE_LOCAL_PATH = "local";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    /**
     * Optional list of image addresses; when it is absent or empty, onCreate builds its own
     * single-entry list.
     */
    public static final String EXTRA_IMAGE_URLS = "urlArray";
    public static final String EXTRA_LOCAL = "isLocal";
    private HackyViewPager mPager;
    private int pagerPosition;
    private TextView indicator;
    private ArrayList<String> mUrls;

    private String mNetUrl;
    private String mLocalPath;
    private boolean mIsLocal;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_image;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Sets only the single-image extras; EXTRA_IMAGE_URLS and EXTRA_IMAGE_INDEX are not set here,
     * so onCreate always builds a one-entry list for screens opened this way.
     */
    public static void start(Context context, String netUrl, String localPath, boolean isLocal) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(IMAGE_NET_URL, netUrl);
        intent.putExtra(IMAGE_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_LOCAL, isLocal);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mNetUrl = getIntent().getStringExtra(IMAGE_NET_URL);
            mLocalPath = getIntent().getStringExtra(IMAGE_LOCAL_PATH);
            // The literal text "null" counts as a missing net URL, so "null" together with an
            // empty local path also closes the screen before any view is set up.
            if ((TextUtils.isEmpty(mNetUrl) || mNetUrl.equals("null")) && TextUtils.isEmpty(mLocalPath)) {
                finish();
                return;
            }
        } catch (Exception e) {
        }
        // This index extra is replaced a few lines below by the net URL's position in the list.
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        mIsLocal = getIntent().getBooleanExtra(EXTRA_LOCAL, false);
        mUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        try {
            // Without a URL list, a one-item list is built. It holds the local path when isLocal
            // is set or no net URL was given, otherwise the net URL.
            if (mUrls == null || mUrls.size() == 0) {
                mUrls = new ArrayList<String>();
                mUrls.add(mIsLocal || TextUtils.isEmpty(mNetUrl) ? mLocalPath : mNetUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // indexOf yields -1 when the net URL is not in the list, for example when the one-item
        // list holds the local path; when a one-item list holds the net URL it yields 0.
        pagerPosition = mUrls.indexOf(mNetUrl);

        mPager = (HackyViewPager) findViewById(R.id.pager);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(this);
        mPager.setAdapter(mAdapter);
        indicator = (TextView) findViewById(R.id.indicator);

        // The indicator starts at page 1 whatever pagerPosition is, and onPageSelected rewrites it
        // once the pager moves; with three URLs it first formats 1 and 3.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Page indices are zero-based, hence the +1: selecting index 2 of 3 pages shows 3
                // and 3.
                CharSequence text = getString(R.string.viewpager_indicator, arg0 + 1, mPager.getAdapter().getCount());
                indicator.setText(text);
            }

        });
        // A restored position takes precedence over the one derived from the intent.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible page so a recreated activity reopens on it.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    /**
     * Non-static inner class that reads the activity's mUrls list directly, so getCount reflects
     * that list at the moment it is called.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private Context mContext;

        private ImagePagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mUrls == null ? 0 : mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the ImageView itself, so a reference
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageview = new ImageView(container.getContext());
            setImageUrl(mUrls.get(position), imageview);

            imageview.setOnTouchListener(new ImageZoomListener(ImageActivity.this, imageview));

            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The view has to be added to the container before it is returned; destroyItem later
            // removes it by the same reference.
            container.addView(imageview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageview;
        }

    }

    private void setImageUrl(String url, ImageView iv) {
        // Any address containing ".gif" anywhere, not only as a suffix, is loaded as an animated
        // GIF with source disk caching; other images are center-cropped and use a different
        // placeholder.
        if (url.contains(".gif")) {
            Glide.with(ImageActivity.this).load(url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(getResources().getDrawable(R.drawable.topic_default_image)).into(iv);
        } else {
            Glide.with(ImageActivity.this).load(url).placeholder(R.drawable.article_default_icon).centerCrop().into(iv);
        }
    }
}
