/*
 * Shows a user's profile page as a fixed list of menu rows below a profile header; when the page
 * belongs to someone else, it also shows a footer with that user's latest topic. createView
 * compares the tag id with the logged-in user to set mSelf. It then builds the toolbar, the
 * header, the optional topic footer and a spacer. initData, requestData, resolveJson and the click
 * handlers all branch on mSelf. initData fills the rows from resource arrays, and for another user
 * it loads mUser, which requestData and the chat button read. onResume refreshes the header and
 * reloads data. resolveJson writes the server counts into the rows and binds the follow state and
 * the topic footer.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.adapter.PersonAdapter;
import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.MissionProcessActivity;
import cn.valrara.tangbang.activity.MyRecordTypeActivity;
import cn.valrara.tangbang.activity.MyShareEarnPointsActivity;
import cn.valrara.tangbang.activity.MyTopicActivity;
import cn.valrara.tangbang.activity.PersonalInfo2Activity;
import cn.valrara.tangbang.activity.ProfessionalInfoActivity;
import cn.valrara.tangbang.activity.SettingActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.model.PersonItem;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.support.libs.config.StoragePaths;
import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人信息界面
 */
public class PersonalFragment extends BaseDataListFragment<PersonItem> implements View.OnClickListener {
    /**
     * True when the tag id equals the logged-in user's id. It decides the toolbar title, which row
     * set is loaded, which request is sent, and whether the follow button and topic footer appear.
     */
    private boolean mSelf = false; // 是否是自己的主页
    /**
     * Profile of the viewed user, loaded in initData only when the page is not the user's own, so
     * it stays null on the self page.
     */
    private NewUser mUser;

    //顶部信息布局
    private TextView mNickNameView;
    private TextView mUserIdView;
    private ImageView mSexView;
    /**
     * Last avatar url bound to the header, so refreshPersonData can skip reloading an unchanged
     * image on every resume.
     */
    private String mHeadUrl;

    //底部话题信息
    private String mTitle;
    /**
     * Image urls taken from the topic summary; resolveJson always allocates three slots, and any
     * slot without an image stays null.
     */
    private String[] mImageUrl;
    private String mContent;
    private String mTime;
    private int mSee;
    private int mReply;
    /**
     * Side length of each square thumbnail: a third of the screen width after the margin
     * dimension. For example, a 1080 px screen with a 30 px margin gives 350 px.
     */
    private int mImageWidth;

    private ImageView mLeftButton;
    private ImageView mRightButton;
    private TextView mRightTextButton;

    private Button mFollowButton;

    private Toolbar mToolbar;

    private RoundedImageView mHeadView;

    private TextView mTitleView;
    private TextView mContentView;
    private TextView mTimeView;
    private TextView mSeeView;
    private TextView mReplyView;
    private View mImageLayout;
    private ImageView mSingleImageView;
    /**
     * The three grid thumbnails, filled in the same order as mImageUrl.
     */
    private ImageView[] mImageView;
    private View mSeeIconView;
    private View mReplyIconView;

    private Drawable mPlusDrawable;

    /**
     * Follow state read from the server. The button text shows 0 as not following, 1 as a pending
     * request and 2 as following.
     */
    private int mFollowStatus;

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        // An empty tag leaves no user to show, so the host activity is closed and nothing else is
        // built.
        if (TextUtils.isEmpty(mTag)) {
            mContext.finish();
            return;
        }

        mSelf = TextUtils.equals(mTag, UserManager.getUserId());

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mFollowButton = (Button) view.findViewById(R.id.follow_button);

        TextView actionBarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        actionBarTitle.setText(mSelf ? "个人中心" : "Ta的主页");

        // The follow button is hidden on the user's own page and shown for everyone else.
        mFollowButton.setVisibility(mSelf ? View.GONE : View.VISIBLE);
        mFollowButton.setOnClickListener(this);

        //创建头部信息布局
        View pheadLayout = inflater.inflate(R.layout.fragment_personal_head_layout, null);

        pheadLayout.findViewById(R.id.me_detail).setOnClickListener(this);

        mHeadView = (RoundedImageView) pheadLayout.findViewById(R.id.person_icon);
        mSexView = (ImageView) pheadLayout.findViewById(R.id.sex_icon);

        mNickNameView = (TextView) pheadLayout.findViewById(R.id.tv_name);
        mUserIdView = (TextView) pheadLayout.findViewById(R.id.tv_tdd_num);
        // The header was inflated with a null parent, so its XML layout params are dropped;
        // explicit RecyclerView params give it full width and wrapped height.
        pheadLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        pheadLayout.setOnClickListener(this);
        mListView.addHeaderView(pheadLayout);

        // The topic footer is built only for other users, so the topic views stay null on the self
        // page.
        if (!mSelf) {
            //创建底部话题简介布局
            View bottomLayout = inflater.inflate(R.layout.fragment_friend_topic_bottom_layout, null);

            // Three thumbnails share the screen width left after the margin.
            mImageWidth = (StoragePaths.screenWidth - getResources().getDimensionPixelOffset(R.dimen.topic_image_margin)) / 3;

            mTitleView = (TextView) bottomLayout.findViewById(R.id.forum_topic_title);
            mContentView = (TextView) bottomLayout.findViewById(R.id.forum_user_content);
            mTimeView = (TextView) bottomLayout.findViewById(R.id.forum_user_time);
            mSeeView = (TextView) bottomLayout.findViewById(R.id.forum_user_view);
            mReplyView = (TextView) bottomLayout.findViewById(R.id.forum_user_comment);
            mImageLayout = bottomLayout.findViewById(R.id.forum_image_layout);
            mSeeIconView = bottomLayout.findViewById(R.id.forum_view_icon);
            mReplyIconView = bottomLayout.findViewById(R.id.forum_reply_icon);
            mSingleImageView = (ImageView) bottomLayout.findViewById(R.id.forum_image);

            // Three slots, matching the three entries resolveJson puts into mImageUrl.
            mImageView = new ImageView[3];
            mImageView[0] = (ImageView) bottomLayout.findViewById(R.id.forum_image1);
            mImageView[1] = (ImageView) bottomLayout.findViewById(R.id.forum_image2);
            mImageView[2] = (ImageView) bottomLayout.findViewById(R.id.forum_image3);

            bottomLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            // The topic footer is added before the spacer, so the spacer is always the last item
            // in the list.
            mListView.addFooterView(bottomLayout);
        }

        //底部占位

        View bottomSpaceHolder = new View(mContext);
        // A 5 dp white strip closes the list.
        RecyclerView.LayoutParams bottomSpaceParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(mContext, 5));
        bottomSpaceHolder.setLayoutParams(bottomSpaceParams);
        bottomSpaceHolder.setBackgroundColor(getResources().getColor(R.color.white));
        mListView.addFooterView(bottomSpaceHolder);


        // Pull-to-refresh is off; onResume reloads the data instead.
        setRefreshEnable(false);

        initToolbar();
    }

    /**
     * Called from resolveJson after the friend's latest topic is parsed. It strips bracket tags
     * from the title and content before showing them.
     */
    private void bindTopicData() {

        if (!TextUtils.isEmpty(mTitle)) {
            mTitle = CommonUtils.removeBracketTags(mTitle);
            mTitleView.setText(mTitle);
        }

        if (!TextUtils.isEmpty(mContent)) {
            // Newlines are removed so the summary shows as one continuous run of text.
            mContent = mContent.replaceAll("\n", "");
            mContent = CommonUtils.removeBracketTags(mContent);
            mContentView.setText(mContent);

            mTimeView.setText(CommonUtils.formatTimeAgo(mTime));
            // Counts are capped for display: 100000 views shows as 99999+, and 1000 replies shows
            // as 999+.
            mSeeView.setText(mSee > 99999 ? "99999+" : String.valueOf(mSee));
            mReplyView.setText(mReply > 999 ? "999+" : String.valueOf(mReply));

            // Thumbnails are only bound when the topic has content text.
            setImageContent();
        } else {
            // With no content, the view and reply icons are hidden; the time and count texts keep
            // whatever they held before.
            mSeeIconView.setVisibility(View.GONE);
            mReplyIconView.setVisibility(View.GONE);
        }
    }


    private void initToolbar() {

        setHasOptionsMenu(true);

        // With an immersive status bar, top padding equal to the status bar height keeps the
        // toolbar contents below it.
        if (IS_IMMERSIVE_STATUS_BAR) {
            int statusHeight = StatusBarUtils.getStatusBarHeight(mContext);
            mToolbar.setPadding(0, statusHeight, 0, 0);
        }

        mToolbar.inflateMenu(R.menu.menu_main);
        // Menu items are picked by position, so this depends on the order of items in menu_main;
        // both are hidden.
        MenuItem addHealthItem = mToolbar.getMenu().getItem(1);
        MenuItem shareItem = mToolbar.getMenu().getItem(0);
        addHealthItem.setVisible(false);
        shareItem.setVisible(false);

        mLeftButton = (ImageView) mToolbar.findViewById(R.id.toolbar_left_img);
        mRightButton = (ImageView) mToolbar.findViewById(R.id.toolbar_right_img);
        mRightTextButton = (TextView) mToolbar.findViewById(R.id.toolbar_right_text);

        // On the user's own page, a logged-in user gets a sign-in icon on the right and a message
        // icon on the left; when not logged in, both buttons are hidden.
        if (mSelf) {

            //自己的信息不显示back箭头
            if (UserManager.getCurrentUser().isLogin()) {
                mRightButton.setImageResource(R.drawable.my_unsign);
                if (mSelf) {
                    //显示未读消息的图标
                    mLeftButton.setImageResource(showDot() ? R.drawable.icon_message : R.drawable.icon_message_notice);
                } else {
                    mLeftButton.setImageResource(R.drawable.back_bk);
                }
            } else {
                mRightButton.setVisibility(View.GONE);
                mLeftButton.setVisibility(View.GONE);
            }
        } else {
            // On another user's page, the left button is a back arrow, the right image is hidden
            // and the text button opens a chat.
            mLeftButton.setImageResource(R.drawable.back_bk);
            mRightButton.setVisibility(View.GONE);

            //添加发信息的按钮
            mRightTextButton.setVisibility(View.VISIBLE);
            mRightTextButton.setOnClickListener(this);
        }

        // Listeners are set whether or not the buttons are visible; onClick decides what each does
        // from mSelf.
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
    }


    /**
     * Returns null for an empty id, so callers must check the result. Otherwise it puts the user
     * id, a zero load id and the personal layout into a bundle sized for these three entries.
     */
    public static PersonalFragment newInstance(String user_id) {

        if (!TextUtils.isEmpty(user_id)) {

            Bundle args = new Bundle(3);
            args.putString("tagId", user_id);
            args.putInt("load_id", 0);
            args.putInt("layoutResId", R.layout.fragment_personal_layout);

            PersonalFragment fragment = new PersonalFragment();
            fragment.setArguments(args);

            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Fills the header from the current user on the own page, or from mUser otherwise. The null
     * checks skip views that have not been created yet.
     */
    private void refreshPersonData() {

        NewUser user;
        if (mSelf) {
            user = UserManager.getCurrentUser();
        } else {
            user = mUser;
        }

        if (mNickNameView != null) {

            //未登录
            if (mSelf && !user.isLogin()) {
                mNickNameView.setText("未登录");
            } else {
                String nickname = user.nick_name;
                String tm = user.no;

                // When the nickname is empty, the user id is shown in its place.
                if (TextUtils.isEmpty(nickname)) {
                    nickname = user.userId;
                }

                mNickNameView.setText(nickname);
                mUserIdView.setText("示例号:" + tm);
            }
        }

        if (mSexView != null) {
            if (!TextUtils.isEmpty(user.gender)) {
                mSexView.setVisibility(View.VISIBLE);
                // Gender "1" gets the male icon; any other non-empty value gets the female icon.
                int sex = TextUtils.equals(user.gender, "1") ? R.drawable.person_icon_sex_male : R.drawable.person_icon_sex_female;
                mSexView.setImageResource(sex);
            } else {
                mSexView.setVisibility(View.GONE);
            }
        }

        // The avatar is updated for another user, or for the own page only when logged in.
        if (mHeadView != null && (!mSelf || user.isLogin())) {
            String head = user.head;

            // Reloads only when the url changed. The placeholder is the man or woman default head,
            // chosen by gender "1". An empty url or the literal string "null" shows the default
            // head directly.
            if (!TextUtils.equals(mHeadUrl, head)) {
                int context = TextUtils.equals(user.gender, "1") ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
                if (!TextUtils.isEmpty(head) && !head.equals("null")) {
                    Glide.with(TangApp.appContext).load(head)
                            .centerCrop()
                            .placeholder(context).into(mHeadView);
                } else {
                    mHeadView.setImageResource(context);
                }

                mHeadUrl = head;
            } else if (TextUtils.isEmpty(head)) {
                int context = TextUtils.equals(user.gender, "1") ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
                Glide.with(TangApp.appContext).load(head)
                        .centerCrop()
                        .placeholder(context).into(mHeadView);
            }
        }

        // On the own page, each refresh also updates the unread-message icon.
        if (mSelf) {
            changeMessageDot();
        }
    }

    /**
     * Three non-empty urls show the three-image grid. A non-empty first url with a missing second
     * or third shows one large image. An empty first url hides both layouts.
     */
    private void setImageContent() {

        // Needs exactly three slots; a null array, which is the state before any topic is parsed,
        // leaves the images untouched.
        if (mImageUrl == null || mImageUrl.length != 3) return;

        if (!TextUtils.isEmpty(mImageUrl[0])) {

            if (!TextUtils.isEmpty(mImageUrl[1]) && !TextUtils.isEmpty(mImageUrl[2])) {

                mSingleImageView.setVisibility(View.GONE);

                mImageLayout.setVisibility(View.VISIBLE);
                int i = 0;
                for (String image_url : mImageUrl) {
                    mImageView[i].setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = mImageView[i].getLayoutParams();
                    // Layout params are only reset when the width differs, turning each thumbnail
                    // into a mImageWidth square.
                    if (params != null && params.width != mImageWidth) {
                        params.width = mImageWidth;
                        params.height = mImageWidth;
                        mImageView[i].setLayoutParams(params);

                    }

                    // Urls containing .gif are loaded as animated GIFs with the source data cached
                    // on disk.
                    if (image_url.contains(".gif")) {
                        Glide.with(mContext).load(image_url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(mContext.getResources().getDrawable(R.drawable.topic_default_image)).into(mImageView[i]);
                        mSingleImageView.setTag(R.id.image_glide_url, image_url);
                    } else {
                        Glide.with(mContext).load(image_url).placeholder(R.drawable.topic_default_image).into(mImageView[i]);
                    }
                    i++;
                }
            } else {

                mSingleImageView.setVisibility(View.VISIBLE);
                mImageLayout.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = mSingleImageView.getLayoutParams();
                if (params != null && params.width != mImageWidth) {
                    params.width = mImageWidth;
                    params.height = mImageWidth;
                    mSingleImageView.setLayoutParams(params);
                }

                if (mImageUrl[0].contains(".gif")) {
                    Glide.with(mContext).load(mImageUrl[0]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mSingleImageView);
                } else {
                    Glide.with(mContext).load(mImageUrl[0]).placeholder(R.drawable.topic_default_image).into(mSingleImageView);
                }

                // The single image's url is stored as a view tag under image_glide_url.
                mSingleImageView.setTag(R.id.image_glide_url, mImageUrl[0]);
            }
        } else {

            mSingleImageView.setVisibility(View.GONE);
            mImageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new PersonAdapter(mContext, mData);
    }

    @Override
    protected void initData() {

        // mUser is loaded only for another user's page; the self page reads UserManager's current
        // user instead.
        if (!mSelf) {
            mUser = UserManager.loadUser(mContext, mTag);
        }

        // Row names and icons come from parallel resource arrays, chosen by mSelf.
        String[] itemNames = getResources().getStringArray(mSelf ? R.array.personal_items : R.array.friend_items);
        TypedArray itemIconArray = getResources().obtainTypedArray(mSelf ? R.array.personal_item_icons : R.array.friend_item_icons);
        int[] itemIcons = new int[itemIconArray.length()];

        for (int i = 0; i < itemIcons.length; i++) {
            // Resource ids are copied out before recycle releases the TypedArray.
            itemIcons[i] = itemIconArray.getResourceId(i, 0);
        }
        itemIconArray.recycle();

        // The loop runs over the names, so the icon array must have at least as many entries.
        for (int i = 0; i < itemNames.length; i++) {

            PersonItem item = new PersonItem();
            item.name = itemNames[i];
            item.icon = itemIcons[i];
            // Arrows start on only for the own page; for a friend, row 0 gets an arrow in
            // resolveJson once following.
            item.showArrow = mSelf;

            mData.add(item);
        }

        mPlusDrawable = getResources().getDrawable(R.drawable.icon_friend_right_1);

        //自己的主页第一项不显示箭头
        if (mSelf) {
            // On the own page, the first row never shows an arrow.
            mData.get(0).showArrow = false;
        }
    }

    @Override
    protected boolean canLoadMoreItems() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_detail:
                // Opens the professional info screen when the current user's professional flag is
                // "1", otherwise the personal info screen, passing the logged-in user's id.
                startActivity(new Intent(mContext, TextUtils.equals("1", UserManager.getCurrentUser().professional) ? ProfessionalInfoActivity.class : PersonalInfo2Activity.class).putExtra("userId", UserManager.getUserId()));
                break;
            case R.id.toolbar_left_img:
                // On the own page, the left button opens the message centre (ID 10) with request
                // code 201, and only when logged in. On others' pages it is a back arrow that
                // finishes the activity.
                if (mSelf) {
                    //未登录不能进入信息中心
                    if (UserManager.getCurrentUser().isLogin()) {
                        Intent intent = new Intent(mContext, FragmentTitleActivity.class);
                        intent.putExtra("ID", 10);
                        startActivityForResult(intent, 201);
                    }
                } else {
                    mContext.finish();
                }
                break;
            case R.id.toolbar_right_img:
                // The sign-in button only shows a toast.
                ToastUtils.show(mContext, "亲，您已经签到过了");
                break;
            case R.id.toolbar_right_text:
                // Only reachable on another user's page, where the text button is visible and
                // mUser is loaded; it passes their id and nickname to the chat screen.
                Intent intent = new Intent(mContext, ChatActivity.class);
                //准备数据
                intent.putExtra("chat_friend_id", mUser.userId);
                intent.putExtra("chat_room_name",mUser.nick_name);
                startActivity(intent);
                break;
            case R.id.follow_button:
                // Status 1 (pending) only shows a toast. Status 2 sends an unfollow request with
                // followed=1. Any other status sends a follow request with followed=0, which
                // mAddFollowListener reads back from the params.
                if (mFollowStatus == 1) {
                    ToastUtils.show2(mContext, "已申请关注对方");
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_session_key", UserManager.getUserToken());
                    params.put("user_id", mTag);
                    params.put("platform", "2");
                    params.put("followed", mFollowStatus == 2 ? "1" : "0");
                    TangApi.sendRequest(mContext, mFollowStatus == 2 ? "https://api.app.example/im/api/v1/friends/cancel_follow.json" : "https://api.app.example/im/api/v1/friends/follow_user.json", params, mAddFollowListener, false);
                }

                break;
            default:
                break;
        }    

    }

    @Override
    protected void itemClicked(int position, PersonItem item) {

        // Rows are dispatched by icon resource id rather than position, because the self and
        // friend row sets differ in order and content.
        switch (item.icon) {
            case R.drawable.person_icon_my_topic://我的话题
                if (mSelf) {
                    startActivity(new Intent(mContext, MyTopicActivity.class).putExtra("type", 3002));
                } else {
                    // A friend's topics open only while following (status 2), matching the arrow
                    // resolveJson shows on that row.
                    if (mFollowStatus == 2) {
                        Intent intent = new Intent(mContext, FragmentTitleActivity.class);
                        intent.putExtra("type", 0);
                        intent.putExtra("ID", 5);
                        intent.putExtra("title", "Ta发表的帖子");
                        intent.putExtra("user_id", mTag);
                        startActivity(intent);
                    }
                }
                break;
            case R.drawable.person_icon_my_make:
                startActivity(new Intent(mContext, MyShareEarnPointsActivity.class));
                break;
            case R.drawable.person_icon_my_draft:
                startActivity(new Intent(mContext, MyTopicActivity.class).putExtra("type", 3004));
                break;

            case R.drawable.person_icon_my_health:
                Intent intent = new Intent(mContext, MyRecordTypeActivity.class);
                intent.putExtra("userId", UserManager.getUserId());
                startActivity(intent);
                break;


            case R.drawable.person_icon_my_friend:

                // Opens the friend list screen (ID 2) on its follow tab.
                startActivity(new Intent(getActivity(), FragmentTitleActivity.class)
                        .putExtra("ID", 2)
                        .putExtra("FollowOrFans", "follow")
                );


                break;

            case R.drawable.person_icon_my_reply:
                startActivity(new Intent(mContext, MyTopicActivity.class).putExtra("type", 3003));
                break;

            case R.drawable.person_icon_my_point:
                startActivity(new Intent(mContext, MissionProcessActivity.class).putExtra("isShow", true));
                break;
            case R.drawable.person_icon_my_setting:
                startActivity(new Intent(mContext, SettingActivity.class));

                break;
        }
    }

    @Override
    protected void setEmptyDataView() {

    }

    @Override
    protected void onRequestError(String errorMessage) {
        // The base error handling runs first, then a toast tells the user the profile failed to
        // load.
        super.onRequestError(errorMessage);

        ToastUtils.show(mContext, "个人信息失败，稍后重试");
    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {

        if (jsonObject != null && mContext != null) {
            JSONObject resultJsonObject = jsonObject.optJSONObject("result");
            String status = resultJsonObject.optString("status");
            if ("OK".equalsIgnoreCase(status)) {

                JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                if (dataJsonObject != null && dataJsonObject.length() != 0) {

                    if (mSelf) {
                        String badge_id = dataJsonObject.optString("badge_id");
                        String level = dataJsonObject.optString("level");

                        // Row order must follow personal_items: rows 0 to 2 receive the share
                        // count, the created-topic count and the replied-topic count.
                        mData.get(0).numbers = dataJsonObject.optInt("topic_share_num");
                        mData.get(1).numbers = dataJsonObject.optInt("created_topics");
                        mData.get(2).numbers = dataJsonObject.optInt("replied_topics");

                        // The medal level and badge id are saved to preferences on each load of
                        // the own page.
                        PrefHelper.putString2(mContext, "prefs_medal_level", level);
                        PrefHelper.putString2(mContext, "prefs_medal_id", badge_id);

                    } else {
                        // For another user, this needs a user object in the data; its number
                        // replaces the header id line only when it is non-empty.
                        JSONObject user = dataJsonObject.optJSONObject("user");
                        String no = user.optString("no");
                        if (!TextUtils.isEmpty(no)) {
                            mUserIdView.setText("示例号:" + no);
                        }

                        JSONObject userCenter = dataJsonObject.optJSONObject("userCenter");
                        if (userCenter != null) {
                            // Rows 0 to 3 of the friend set receive the created and shared topic
                            // counts, then the follower and following counts.
                            mData.get(0).numbers = userCenter.optInt("created_topics");//话题数
                            mData.get(1).numbers = userCenter.optInt("topic_share_num");
                        }
                        mData.get(2).numbers = dataJsonObject.optInt("follow_me_num");
                        mData.get(3).numbers = dataJsonObject.optInt("my_follow_num");
                        mFollowStatus = dataJsonObject.optInt("follow_status");
                        // For example, status 1 shows the waiting text and leaves the button
                        // unselected; status 0 or 2 selects it.
                        mFollowButton.setText(mFollowStatus == 2 ? "取消关注" : mFollowStatus == 0 ? "查看更多帖子请点击关注" : "等待对方回复");
                        mFollowButton.setSelected(mFollowStatus != 1);

                        if (mFollowStatus == 2) {
                            // Once following, the topic row becomes clickable in itemClicked, so
                            // it gets an arrow.
                            mData.get(0).showArrow = true;
                        }

                        JSONObject topic = dataJsonObject.optJSONObject("topic");
                        if (topic != null) {
                            mTitle = topic.optString("title");

                            if (!TextUtils.isEmpty(topic.optString("summary"))) {
                                JSONObject summary = null;
                                try {
                                    // The summary is itself a JSON string. Its images field is a
                                    // JSON array of JSON-string objects, each holding a url, and
                                    // its text field holds the content.
                                    summary = new JSONObject(topic.optString("summary"));

                                    String imagesStr = summary.optString("images");
                                    if (!TextUtils.isEmpty(imagesStr)) {
                                        JSONArray imagesJsonArray = new JSONArray(imagesStr);
                                        mImageUrl = new String[3];
                                        // At most three images are kept: five images fill all
                                        // three slots, while one image leaves slots 1 and 2 null,
                                        // so setImageContent shows a single image.
                                        int length = imagesJsonArray.length() > 3 ? 3 : imagesJsonArray.length();
                                        for (int i = 0; i < length; i++) {
                                            String imageJsonStr = imagesJsonArray.optString(i);
                                            JSONObject imageJsonObject = new JSONObject(imageJsonStr);

                                            String url = imageJsonObject.optString("url");
                                            mImageUrl[i] = url;
                                        }
                                    }
                                    //内容
                                    mContent = summary.optString("text");
                                    mTime = topic.optString("created_at");
                                    //查看的次数
                                    mSee = topic.optInt("view_size");
                                    mReply = topic.optInt("reply_size");
                                } catch (Exception e) {

                                }
                            }
                        }
                        // Runs even when there is no topic, binding whatever the topic fields
                        // currently hold.
                        bindTopicData();
                    }

                    if (mListView != null) {
                        // Redraws the rows so the new counts and arrows appear.
                        mListView.getAdapter().notifyDataSetChanged();
                    }

                } else {
                    ToastUtils.show(mContext, "获取个人信息失败，稍后重试");
                }
            }
        }
        return false;
    }

    @Override
    protected void requestData() {
        // Nothing is requested unless CommonUtils.checkLogin passes. Another user's page asks for
        // the homepage with friend_id, and the own page asks for the user centre; both replies go
        // to mApiResponseListener.
        if (CommonUtils.checkLogin(mContext)) {
            if (!mSelf) {
                Map<String, String> params = new HashMap<>();
                params.put("user_session_key", UserManager.getUserToken());
                params.put("friend_id", mUser.userId);
                TangApi.sendRequest(mContext, "https://api.app.example/im/api/v1/users/user_homepage.json", params, mApiResponseListener, false);
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("user_session_key", UserManager.getUserToken());
                TangApi.sendRequest(mContext, "https://api.app.example/im/api/v1/users/query_user_center.json", params, mApiResponseListener, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is refreshed from local user data first, then the server data is reloaded on
        // every resume.
        refreshPersonData();

        loadData(true, false);
    }

    //显示未读消息

    private boolean showDot() {

        // Counts message rows with new=1 for the current user, using "0" when there is no user id.
        // Any exception yields false, and the cursor is always closed in finally.
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ProviderContract.Message2.contentUri,
                    new String[]{"new"}, "new=? AND userId=?", new String[]{"1", UserManager.getUserId() == null ? "0" : UserManager.getUserId()}, null);
            // True as soon as one unread row exists.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void changeMessageDot() {
        // Only acts on the own page, after initToolbar has found the left button.
        if (mLeftButton != null && mSelf) {
            mLeftButton.setImageResource(showDot() ? R.drawable.icon_message : R.drawable.icon_message_notice);
        }
    }

    /**
     * Handles the replies to both the follow and the unfollow request sent from onClick.
     */
    private ApiResponseListener mAddFollowListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> params) {
            if (TangApi.checkResult(jsonObject)) {
                if (mFollowButton != null) {

                    // A followed value of "1" marks an unfollow request: the status becomes 0 and
                    // the button returns to the follow prompt. A follow request sets status 1 and
                    // shows the waiting text.
                    boolean followed = params.get("followed").equals("1");
                    mFollowStatus = followed ? 0 : 1;
                    ToastUtils.show(mContext, followed ? "取消关注成功" : "关注申请已发送");
                    mFollowButton.setSelected(followed);
                    mFollowButton.setText(followed ? "查看更多帖子请点击关注" : "等待对方回复");

                    if (followed) {
                        // After an unfollow, the current user's follow_size string drops by one; a
                        // non-numeric value makes Integer.parseInt throw NumberFormatException.
                        int followCount = Integer.parseInt(UserManager.getCurrentUser().follow_size) - 1;
                        UserManager.getCurrentUser().follow_size = String.valueOf(followCount);
                    }
                }
            }
        }

        @Override
        public void onFail(String url) {

        }
    };
}
