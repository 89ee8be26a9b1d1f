/*
 * Generic container that chooses one of several screens from the integer "ID" extra and gives it a
 * toolbar title. getLayoutResource copies all intent extras into fields, so it has to run before
 * createFragment, setupView and the toolbar callbacks that read them. createFragment switches on
 * the id and passes the optional user id, follow/fans flag, point total and discount to the chosen
 * fragment. getTitleText prefers a passed "title" and otherwise maps the same id to a fixed title.
 * Id 9 also gets a right-hand menu item that opens the medal rules screen, and id 2 reports
 * RESULT_OK when left through the left button.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.DraftFragment;
import cn.valrara.tangbang.fragment.FriendFragment;
import cn.valrara.tangbang.fragment.MedalWallFragment;
import cn.valrara.tangbang.fragment.MessageFragment;
import cn.valrara.tangbang.fragment.PersonDetailListFragment;
import cn.valrara.tangbang.fragment.PointExchangeFragment;
import cn.valrara.tangbang.fragment.PointShopFragment;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;

/**
 * fragment接入toolbar统一管理标题
 */
public class FragmentTitleActivity extends BaseActivity {

    /**
     * 我的收藏
     */
    public static final int TAG_ID_MY_FAVORITE = 3000;
    /**
     * 我的发帖
     */
    public static final int TAG_ID_MY_FORUM = 3002;
    /**
     * 我的勋章
     */
    public static final int TAG_ID_MY_MEDALWALL = 3004;
    /**
     * 我的回帖
     */
    public static final int TAG_ID_MY_REPLY = 3003;
    /**
     * 我的回帖点赞
     */
    public static final int TAG_ID_MY_REPLY_LIKE = 3004;
    /**
     * 我的帖子点赞
     */
    public static final int TAG_ID_MY_TOPIC_LIKE = 3005;
    private int mID;
    private String mUser_id;
    private String mTitle;

    private String FollowOrFans;
    private int allPoint;
    private Double discount;

    @Override
    public int getLayoutResource() {
        // The id defaults to -1 when absent; createFragment maps that to no fragment and
        // getTitleText maps it to an empty title.
        mID = getIntent().getIntExtra("ID", -1);
        FollowOrFans= getIntent().getStringExtra("FollowOrFans");
        mUser_id = getIntent().getStringExtra("user_id");
        mTitle = getIntent().getStringExtra("title");
        // allPoint defaults to 0 and discount to 1.0 when not passed; both are only used for id
        // 11.
        allPoint = getIntent().getIntExtra("allPoint",0);
        discount = getIntent().getDoubleExtra("discount",1.0);
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected Fragment createFragment() {
        Fragment fragment = new Fragment();
        // Ids 2 and 8 hide the toolbar before any fragment is chosen.
        if (mID == 2 || mID == 8) {
            //粉丝 or 关注的人
            mToolbar.setVisibility(View.GONE);
        }
        // Ids with no case here, such as 4, keep the plain Fragment created above. Id 8 also keeps
        // it when no user_id was passed.
        switch (mID) {
            case -1:
                fragment = null;
                break;
            case 1: //糖商城
                fragment = PointShopFragment.newInstance();
                break;
            case 2: //糖友圈
                // -1 is passed where case 8 passes the parsed user_id.
                fragment = FriendFragment.newInstance(FollowOrFans, -1);
                break;
            case 3: //我的收藏
                // Cases 3, 5 and 6 behave the same way: a non-empty user_id selects the
                // two-argument newInstance, and otherwise the one-argument form is used with only
                // the tag id.
                if (!TextUtils.isEmpty(mUser_id)) {
                    fragment = PersonDetailListFragment.newInstance(TAG_ID_MY_FAVORITE, mUser_id);
                } else {
                    fragment = PersonDetailListFragment.newInstance(TAG_ID_MY_FAVORITE);
                }
                break;
            case 5: //我的发帖
                if (!TextUtils.isEmpty(mUser_id)) {
                    fragment = PersonDetailListFragment.newInstance(TAG_ID_MY_FORUM, mUser_id);
                } else {
                    fragment = PersonDetailListFragment.newInstance(TAG_ID_MY_FORUM);
                }
                break;
            case 6: //我的回帖
                if (!TextUtils.isEmpty(mUser_id)) {
                    fragment = PersonDetailListFragment.newInstance(TAG_ID_MY_REPLY, mUser_id);
                } else {
                    fragment = PersonDetailListFragment.newInstance(TAG_ID_MY_REPLY);
                }
                break;
            case 7: //我的草稿
                fragment = DraftFragment.newInstance();
                break;
            case 8: //他人的粉丝 or 关注的人 tab: user_id
                if (!TextUtils.isEmpty(mUser_id))
                    fragment = FriendFragment.newInstance(FollowOrFans, CommonUtils.toInt(mUser_id));
                break;
            case 9: //我的勋章
                fragment = MedalWallFragment.newInstance();
                break;
            case 10: //我的消息
                fragment = MessageFragment.newInstance();
                break;
            case 11: //兑换
                fragment = PointExchangeFragment.newInstance(allPoint, discount);
                break;
        }
        return fragment;
    }

    @Override
    protected void setupView() {
        setTitleText(getTitleText());
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        // Only id 2 sets RESULT_OK before the base class handles the click, so its caller receives
        // a result from this exit.
        if (mID == 2) { //糖友圈
            setResult(RESULT_OK);
        }
        super.clickLeftButton();
    }

    @Override
    protected void clickRightButton() {
        // Only id 9 reacts, matching the menu item that setupToolBarRight shows for the same id.
        switch (mID) {
            case 9:
                //我的勋章界面
                Intent intent = new Intent(this, MedalRulesActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void setupToolBarRight() {
        switch (mID) {
            case 9:
                // Takes the toolbar menu's second item (index 1), makes it visible and swaps its
                // icon for the text 规则.
                MenuItem menuItem = mToolbar.getMenu().getItem(1);
                menuItem.setVisible(true);
                menuItem.setTitle("规则");
                menuItem.setIcon(null);
                break;
        }
    }

    public String getTitleText() {
        String title = "";

        // A passed title wins over the id mapping. For id 8, 的糖友圈 is appended, so a title X
        // becomes X的糖友圈.
        if (!TextUtils.isEmpty(mTitle)) {
            title = mTitle;
            if (mID == 8) {
                title =  title + "的糖友圈";
            }
            return title;
        }

        // Id 8 without a passed title, and any id not listed, return the empty string.
        switch (mID) {
            case -1:
                title = "";
                break;
            case 1: //糖商城
                title = "糖商城";
                break;
            case 2: //糖友圈
                title = "糖友圈";
                break;
            case 3: //我的收藏
                title = "我的收藏";
                break;
            case 4:
                title = "我的赞";
                break;
            case 5: //我的发帖
                title = "我的发帖";
                break;
            case 6: //我的回帖
                title = "我的回帖";
                break;
            case 7: //我的草稿
                title = "我的草稿";
                break;
            case 9: //我的勋章
                title = "我的徽章";
                break;
            case 10: //我的消息
                title = "消息";
                break;
            case 11: //兑换
                title = "兑换记录";
                break;
        }
        return title;
    }

    @Override
    public void onClick(View v) {

    }
}
