/*
 * Shows an emoticon picker. setupViews reads the height argument and sizes the container, then
 * initPages builds four grid pages of emoticons inside a ViewPager, plus a row of four indicator
 * dots. Swiping to a page updates currentPage and activates the matching dot through updateDots. A
 * tap on a grid cell goes to onItemClick, which reports either a deletion or the chosen ItemInfo
 * to the EmoCallback set through setListener or setEmoCallback. Any touch on a grid also fires
 * onEmoTouch, and with no callback set, taps are dropped.
 */
package com.support.libs.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.support.libs.R;
import com.support.libs.adapter.EmojiAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.model.ItemInfo;
import com.support.libs.utils.EmoUtils;

import java.util.ArrayList;
import java.util.List;

public class EmoFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Container height in pixels, taken from the arguments; 0 makes the container fill its parent
     * and also gives zero row spacing.
     */
    private int height;
    private ViewPager pager;
    private RelativeLayout faceLayout;
    private int currentPage = 0;
    private ArrayList<ImageView> dots;
    private LinearLayout dotLayout;
    /**
     * The single receiver of all three callbacks; a later setListener call replaces an earlier
     * one.
     */
    private EmoCallback listener;
    /**
     * Stores the layout resource under layoutResId and the requested container height in the
     * arguments; pass 0 to let the container fill its parent.
     */
    public static EmoFragment newInstance(int containerHeight) {
        Bundle args = new Bundle(1);
        EmoFragment fragment = new EmoFragment();
        args.putInt("layoutResId", R.layout.fragment_chat_emo_layout);
        args.putInt("height", containerHeight);
        fragment.setArguments(args);
        return fragment;
    }

    private void initPages() {
        // For example, widthScale 1.5 gives 15px, which means 7px of grid padding per side after
        // integer halving, and 15px dots with 15px margins.
        int padding = (int) (10.0F * StoragePaths.widthScale);
        // For example, a height of 600 gives 50px between grid rows.
        int vSpacing = height / 12;

        List<View> pagers = new ArrayList<View>();
        for(int i = 0; i < 4; i++) {
            // Each page asks for 27 items; in 7 columns these fill three full rows and six cells
            // of a fourth.
            List<ItemInfo> faceInfos = EmoUtils.getPageFaces(i, 27);
            GridView gridView = new GridView(mContext);
            EmojiAdapter adapter = new EmojiAdapter(mContext, faceInfos, R.layout.fragment_face_item_layout);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            gridView.setNumColumns(7);
            gridView.setBackgroundColor(Color.TRANSPARENT);
            gridView.setVerticalSpacing(vSpacing);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(Color.TRANSPARENT);
            gridView.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewPager.LayoutParams.FILL_PARENT,
                    ViewPager.LayoutParams.WRAP_CONTENT));
            gridView.setGravity(Gravity.CENTER);
            pagers.add(gridView);

            gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the event unconsumed, so the grid still scrolls and
                    // still delivers item clicks.
                    if (listener != null) {
                        listener.onEmoTouch();
                    }
                    return false;
                }
            });
        }

        pager.setAdapter(new EmoPagerAdapter(pagers));
        dots = new ArrayList<>();
        // The count matches the four pages built above, so each dot index equals a page position.
        for(int index = 0; index < 4; index ++) {
            ImageView dot = new ImageView(mContext);
            dot.setBackgroundResource(R.drawable.circle_selector);
            // Only the first dot starts active, because the pager opens on page 0.
            dot.setActivated(index == 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = padding;
            layoutParams.rightMargin = padding;
            layoutParams.width = padding;
            layoutParams.height = padding;
            dotLayout.addView(dot, layoutParams);
            dots.add(dot);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateDots(currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Activates only the dot whose index equals sel and clears the rest; a sel outside 0 to 3
     * clears them all.
     */
    private void updateDots(int sel) {
        int index = 0;
        for (ImageView dot : dots) {
           dot.setActivated(sel == index);
           index++;
        }
    }
    /**
     * Serves a fixed list of prebuilt views and reattaches the same instance each time a page is
     * instantiated.
     */
    public class EmoPagerAdapter extends PagerAdapter {
        List<View> views;

        public EmoPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in the list after removal, so it can be added again when the page
            // comes back.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }

    public void setListener(EmoCallback listener) {
        this.listener = listener;
    }

    /**
     * Behaves the same as setListener; both write the one listener field.
     */
    public void setEmoCallback(EmoCallback listener) {
        setListener(listener);
    }

    public interface EmoCallback {
        void onEmoSelected(ItemInfo emoInfo);
        void onEmoDeleted();
        void onEmoTouch();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (listener != null) {
            // Item i is looked up in the adapter of the grid that was tapped, so the position
            // counts from the start of that page.
            ItemInfo info = (ItemInfo) adapterView.getAdapter().getItem(i);
            // the delete icon removes the last emoticon instead of inserting one
            if (info.index == R.drawable.face_del) {
                listener.onEmoDeleted();
            } else if (!TextUtils.isEmpty(info.label)) {
                listener.onEmoSelected(info);
            }
        }
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View containerView) {
        // EmoUtils is initialised here, before initPages calls getPageFaces.
        EmoUtils.init(mContext);
        Bundle args = getArguments();
        height = args.getInt("height");
        faceLayout = (RelativeLayout) containerView.findViewById(R.id.ll_facechoose);
        faceLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height));
        pager = (ViewPager) containerView.findViewById(R.id.emo_pager);
        dotLayout = (LinearLayout) containerView.findViewById(R.id.dot_layout);
        // Runs last because it reads height, pager and dotLayout, which are assigned above.
        initPages();
    }
}
