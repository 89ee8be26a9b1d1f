/*
 * Emoji picker panel: four pages of faces, each shown as a seven-column grid inside a ViewPager,
 * with a row of dot indicators. The pager holds a transparent blank page before and after the face
 * pages; when either blank page is selected the pager moves back to the nearest face page, which
 * makes the ends feel blocked. current tracks the selected face page so a grid click can be mapped
 * to its adapter, and taps, scrolls and selections are reported to the registered
 * OnEmoSelectedListener. onCreateView must build the pages first, then the dots, then the pager
 * adapter, since the later steps read pageViews.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.ChatEmoji;
import cn.valrara.tangbang.model.FaceAdapter;
import cn.valrara.tangbang.model.ViewPagerAdapter;
import com.support.libs.model.ItemInfo;
import com.support.libs.utils.EmoUtils;

import java.util.ArrayList;
import java.util.List;

public class EmoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The attached activity, used to build the page and dot views.
     */
    private Context context;
    ViewPager vp_face;
    private List emojis;
    /**
     * One dot per pager page, with the same indices as pageViews; the first and last are hidden.
     */
    ArrayList pointViews;
    private LinearLayout layout_point;
    private ArrayList pageViews;
    /**
     * Index into faceAdapters for the selected face page, which is the pager position minus 1.
     */
    int current = 0;
    private List faceAdapters;
    private int height;
    private RelativeLayout layout;
    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.emotion_panel, container, false);
        // Panel height in pixels from newInstance; the face layout takes full width at this
        // height.
        height = getArguments().getInt("height");
        layout = (RelativeLayout) view.findViewById(R.id.layoutFace);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        vp_face = (ViewPager) view.findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) view.findViewById(R.id.iv_image);
        emojis = new ArrayList();
        // Four face pages, each requested from EmoUtils with a page size of 20.
        for (int i = 0; i < 4; i++) {
            List<ChatEmoji> page = new ArrayList<ChatEmoji>();
            for (ItemInfo info : EmoUtils.getPageFaces(i, 20)) {
                page.add(new ChatEmoji(info.index, info.label));
            }
            emojis.add(page);
        }
        Init_viewPager();
        Init_Point();
        Init_Data();
        return view;
    }

    private void Init_Data() {
        vp_face.setAdapter(new ViewPagerAdapter(pageViews));
        // Starts on pager position 1, the first face page after the leading blank, which is
        // faceAdapters index 0.
        vp_face.setCurrentItem(1);
        current = 0;
        vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Every scroll callback is reported as a touch outside the faces.
                if (mListener != null) {
                    mListener.onEmoTocuch();
                }

            }

            @Override
            public void onPageSelected(int arg0) {
                // Example: position 3 sets current to 2. With four face pages, positions 0 and 5
                // are the blanks.
                current = arg0 - 1;
                // 描绘分页点
                draw_Point(arg0);
                // 如果是第一屏或者是最后一屏禁止滑动
                if (arg0 == pointViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        vp_face.setCurrentItem(arg0 + 1);// 第二屏 会再次实现该回调方法实现跳转.
                        ((ImageView) pointViews.get(1)).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_face.setCurrentItem(arg0 - 1);// 倒数第二屏
                        ((ImageView) pointViews.get(arg0 - 1)).setBackgroundResource(R.drawable.d2);

                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void Init_Point() {

        pointViews = new ArrayList();
        ImageView imageView;
        // Built from pageViews, so Init_viewPager must have run; dots are 8 by 8 pixels with
        // 10-pixel side margins.
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            // Dots for the blank pages are hidden, and the dot for position 1 starts highlighted
            // to match the initial page.
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);

        }
    }

    private void Init_viewPager() {
        // The leading blank page is index 0, so face page i sits at pager position i + 1.
        pageViews = new ArrayList();
        View nullView1 = new View(context);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);
        faceAdapters = new ArrayList();
        for (int i = 0; i < emojis.size(); i++) {
            FaceAdapter faceAdapter;
            GridView view = new GridView(context);
            // faceAdapters keeps the same order as emojis so current picks the right adapter on
            // click.
            faceAdapter = new FaceAdapter(context, (List) emojis.get(i));
            view.setAdapter(faceAdapter);
            faceAdapters.add(faceAdapter);
            // All grids share this fragment as click listener; onItemClick uses current rather
            // than parent to find the adapter.
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(32);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 5, 5, 5);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mListener != null) {
                        mListener.onEmoTocuch();
                    }
                    // Returning false lets the grid still handle the touch, so item clicks keep
                    // working.
                    return false;
                }
            });
            
        }
        View nullView2 = new View(context);
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);

    }

    /**
     * 描绘分页点
     */
    final void draw_Point(int index) {
        // Starts at 1 since dot 0 belongs to the hidden leading blank.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                ((ImageView) pointViews.get(i)).setBackgroundResource(R.drawable.d2);
            } else {
                ((ImageView) pointViews.get(i)).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    /**
     * May be null; each callback site checks it first.
     */
    OnEmoSelectedListener mListener;

    public interface OnEmoSelectedListener {
        /**
         * 点击表情
         * 
         * @param emoji
         */
        void onEmoSelected(ChatEmoji emoji);
        
        /**
         * 点击其他地方
         */
        void onEmoTocuch();

        /**
         * 删除按钮事件响应
         */
        void onEmoDeleted();
    }

    public void setOnEmoSelectedListener(OnEmoSelectedListener mListener) {
        this.mListener = mListener;
    }

    public static EmoFragment newInstance(int height) {
        // Height is passed through arguments so onCreateView can read it.
        EmoFragment fragment = new EmoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("height", height);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        FaceAdapter faceAdapter = (FaceAdapter) faceAdapters.get(current);
        ChatEmoji emoji = (ChatEmoji) faceAdapter.getItem(position);
        // The delete face is recognised by its drawable id; the character check below runs
        // independently, so an item matching both fires both callbacks.
        if (emoji.getId() == R.drawable.btn_face_del) {
            if (mListener != null) {
                mListener.onEmoDeleted();
            }
        }
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (mListener != null) {
                mListener.onEmoSelected(emoji);
            }
        }
    }

}
