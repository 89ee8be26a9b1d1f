/*
 * Shows a topic list for the tag id passed in the "tagId" extra, with a title chosen from that id
 * and a publish button. mTagId is set before super.onCreate, so it is already available if the
 * base class calls createFragment or setupView from there. The publish button opens
 * PublishForumActivity only when CommonUtils.checkLogin accepts the current login state.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.TopicItemFragment;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;

public class ProductActivity extends BaseActivity{
    public static final String PRODUCT_TAG_ID = "24";
    public static final String ESSENCE_TAG_ID = "26";
    public static final String FOLK_TAG_ID = "20";
    public static final String DRAG_TAG_ID = "22";
    private String mTagId;
    @Override
    protected void clickRightButton() {
        if(CommonUtils.checkLogin((Context) this)){
            // Publishing always uses "24", both as a string and as an int converted by
            // CommonUtils.toInt, whatever mTagId holds.
            PublishForumActivity.start(this, 1,CommonUtils.toInt("24"),null,"24",null,null,null);
        }
    }

    @Override
    protected Fragment createFragment() {
        return TopicItemFragment.newInstance(mTagId,false);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected int getRightButtonResId() {
        return R.drawable.ic_publish;
    }

    @Override
    protected void setupView() {
        // Only the exact id "24" selects the first title; any other id, such as "26", shows the
        // second one.
        setTitleText(mTagId.equals("24")?"养生糖":"精华帖");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the fragment and the title both see the tag id.
        mTagId = getIntent().getStringExtra("tagId");
        super.onCreate(savedInstanceState);
    }
}
