/*
 * Shows a full-width dropdown that lays a list of strings out in a three-column grid inside the
 * given content view, with one item marked as selected. Tapping an item moves the selection in the
 * adapter, redraws the grid, and passes the position and its string to the listener set through
 * setOnItemClickListener, if one is set. The grid's layout manager sizes the list to fit its rows,
 * up to the height the RecyclerView would otherwise take.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.PopupListAdapter;
import cn.valrara.tangbang.widget.wheel.BackgroundDarkPopupWindow;

import java.util.List;

/**
 * 首页 下面的 下拉
 */
public class TopicPopupWindow extends BackgroundDarkPopupWindow {

    private Context context;
    private RecyclerView mRecycleView;
    private PopupListAdapter mTopicAdapter;
    private int mPosition;
    private List<String> mList;

    /**
     * The last int argument is the index selected at first, and contentview must contain a
     * RecyclerView with id recycler_view.
     */
    public TopicPopupWindow(Context context, View contentview, int position, List<String> mList, int mPosition) {
        super(contentview, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        this.mPosition = mPosition;
        this.mList = mList;
        setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.bg_popupwindow));
        // With the background drawable set above, a touch outside the window can close it.
        setOutsideTouchable(true);

        setAnimationStyle(R.style.HomeType);
        mRecycleView = (RecyclerView) contentview.findViewById(R.id.recycler_view);
        mRecycleView.setLayoutManager(new MyLayoutManager(context, 3));
        mTopicAdapter = new PopupListAdapter(context, mList);
        mRecycleView.setAdapter(mTopicAdapter);
        mTopicAdapter.setSelectedPosition(mPosition);
        mTopicAdapter.setListener(new PopupListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list from the constructor is read by adapter position, so it must hold the
                // same items in the same order as the adapter.
                mTopicAdapter.setSelectedPosition(position);
                mRecycleView.getAdapter().notifyDataSetChanged();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, TopicPopupWindow.this.mList.get(position));
                }
            }
        });
    }

    /**
     * 让recycleView 自适应高度
     */
    public class MyLayoutManager extends GridLayoutManager {

        /**
         * onMeasure counts one row for every 3 items, which matches the span count of 3 passed in
         * from the constructor.
         */
        public MyLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            // Runs the default measure first and uses the RecyclerView's measured height as a cap.
            // It then binds each item, measures only the first item of each row, and adds its
            // height and vertical margins. For example, 7 items of 40px with a 200px cap measure
            // items 0, 3 and 6, giving min(200, 120) = 120.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            int width = mRecycleView.getMeasuredWidth();
            int height = mRecycleView.getMeasuredHeight();
            int totalHeight = 0;
            int count = state.getItemCount();
            for (int i = 0; i < count; ++i) {
                View child = recycler.getViewForPosition(i);
                if (child != null) {
                    // Once the total reaches the cap, no more rows are added, but the later views
                    // are still bound and recycled.
                    if (totalHeight < height && i % 3 == 0) {
                        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                        child.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), lp.width), ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
                        totalHeight += child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

                    }
                    recycler.recycleView(child);
                }
            }

            setMeasuredDimension(width, Math.min(height, totalHeight));
        }
    }


    /**
     * The title is the string at that position in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, Object title);
    }


    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
