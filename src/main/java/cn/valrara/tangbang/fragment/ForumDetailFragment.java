/*
 * Shows one forum topic and its replies. The topic body is rendered into a list header, and the
 * replies come from a cursor loader over reply rows stored in the content provider. requestData
 * asks the server for one page of the topic, resolveJson writes the topic and its replies into the
 * provider, and loadFinish then reads the topic row back to fill the header while the loader
 * refreshes the reply list. Reply actions (quote, like, report, delete, copy) arrive through
 * ReplyAdapter callbacks, and topic likes, sharing and sending arrive through the child
 * InputFragment; the response listener fields patch the stored rows so the cursor shows each
 * change. The mAsk argument switches between a plain-post header and an expert-post header with a
 * playable voice clip, and it also changes the toolbar buttons and the reply rules. Paging state
 * (mPageNo, mJumpPage, viewAll) is shared by the toolbar toggle, the jump dialog, requestData and
 * resolveJson.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.adapter.ReplyAdapter;
import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.ImageActivity;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.activity.ShareActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.AudioPlayer;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.ForumDialog;
import cn.valrara.tangbang.widget.InputNumberDialog;
import cn.valrara.tangbang.widget.ReportDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.EmoUtils;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.MTextView;
import com.support.libs.widgets.MyRecyclerView;
import com.support.libs.widgets.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题帖子、回复
 */
public class ForumDetailFragment extends BaseCursorListFragment implements PlatformActionListener, ReplyAdapter.ReplyListener, InputFragment.ForumClickListener, InputFragment.ISendListener, MyRecyclerView.KeyboardStateListener {
    /**
     * Bundle key for the boolean that selects expert-post mode; newInstance stores it and
     * createView reads it into mAsk before anything else is built.
     */
    public static final String ARG_ASK_TAG = "ask_tag";

    /**
     * Header and input-bar widgets; which of them are non-null depends on mAsk. createView only
     * looks up head, medal, order, highlight, mLikeNumber and mTvSelected for plain posts, and
     * only looks up askHead and the voice views for expert posts. collect and praise are borrowed
     * from the InputFragment in loadFinish.
     */
    ImageView collect, praise, medal, highlight, order;
    TextView name, title, time, mLikeNumber, mReadNumber, mTvSelected;
    RoundedImageView head, askHead;
    LinearLayout content;
    View inputLayout;

    /**
     * Created and attached in createView; send, like and share clicks come back through this
     * fragment's listener interfaces.
     */
    private InputFragment mInputFragment; // 使用帖子详情的输入框

    /**
     * Only loadFinish sets it, and only for expert posts; onReplySuccessListener uses it to decide
     * whether a new reply is stored locally at once.
     */
    boolean canReply = false; // 是否能回复

    /**
     * mImageWidth is the screen width minus a dimension, set in onActivityCreated and used to
     * scale body images; mHeadWidth and mTopicMedalWidth are read from dimensions only for plain
     * posts.
     */
    private int mImageWidth, mHeadWidth, mTopicMedalWidth;
    /**
     * Topic author id and nickname from the stored topic row; they drive the own/other popup menu,
     * the chat intent and the topic report.
     */
    private String mHeadUserId;
    private String mHeadUserName;

    private PopupWindow mForumPopupWindow;
    private TextView mCenterTitleView;
    private ImageView mLeftImg;
    private ImageView mRightImg1;
    private TextView mRightText2;
    private Toolbar mToolbar;

    /**
     * Last page typed into the jump dialog; showJumpDialog preselects page 1 while this is still
     * 1, and the current mPageNo otherwise.
     */
    private int mJumpPageNo = 1;
    private boolean viewAll = true; // 是否显示全部，默认显示全部, false:只看楼主

    /**
     * mJumpPage is raised by the author-only toggle and by the jump dialog. It makes resolveJson
     * mark the first reply of the next loaded page as first_page even when mPageNo is not 1, and
     * resolveJson clears it once it has been used.
     */
    private boolean mJumpPage = false;
    private boolean mFromJump = false;

    private String mHeadTitle;
    private String mHeadImage;
    private String mHeadCategoryId;
    private String mHeadUrl;
    /**
     * Last rendered body text; loadFinish compares the new text with it and rebuilds the body
     * views only when they differ, so the image views are not rebuilt on every cursor refresh.
     */
    private String mHeadContent;
    /**
     * Topic category read in loadFinish and passed as the type when the post is reopened for
     * editing.
     */
    private int mCurlabel;
    /**
     * mHeadPraised and mHeadSupportSize mirror the stored praised flag and like count of the
     * topic; mPraiseListener changes them after the server confirms and writes them back to the
     * topic row.
     */
    private boolean mHeadPraised;
    private int mHeadSupportSize;
    /**
     * Reply count from the topic row; a stored new reply writes mSubmitNum + 1 as the topic's
     * reply_size.
     */
    private int mSubmitNum;
    private int mFavoriteSize;
    /**
     * Plain text of the body collected by addContent, without the image tags; showShareDialog uses
     * it as the share text.
     */
    private StringBuilder mTextContent;
    /**
     * Loaded from preferences under like_visitor plus the topic id, so a signed-out user can like
     * a topic only once; it is only ever set to true.
     */
    private boolean mIsVisitorLike; //游客是否已经喜欢

    private ImageCache mImageCache;
    private boolean mAsk;

    private TextView mVoiceLengthText;
    private ImageButton mVoiceButton;
    /**
     * Countdown and animation state for the expert post's voice clip. mPlayer is replaced or set
     * to null by playVoice, resetPlay and the countdown handler, so every use checks it for null
     * first.
     */
    private int mVoiceRes;
    private AudioPlayer mPlayer;
    private LinearLayout mVoiceLayout, mVoiceclickLayout;

    /**
     * 举报
     */
    ApiResponseListener onReportUserSuccessListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            // A toast appears only for an OK result; onFail does nothing, so a failed report shows
            // no message.
            if (TangApi.isResultOk(response)) {
                ToastUtils.show(mContext, "举报成功");
            }
        }

        @Override
        public void onFail(String error) {

        }
    };


    /**
     * 删除回复
     */
    ApiResponseListener onDeleteReplySuccessListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            // The loading indicator is dismissed first, so it goes away whether or not the result
            // is OK.
            TangApi.dismissLoading();
            if (TangApi.isResultOk(response)) {
                ToastUtils.show(mContext, "删除成功");
                // The reply id is taken from the request parameters that deleteReply sent, so the
                // response body is not parsed. The reply row and its list entry are both removed;
                // the list entry matches list_type 5000, the table and type that createLoader
                // reads.
                String replyId = params.get("id");
                ContentResolver resolver = mContext.getContentResolver();
                resolver.delete(ProviderContract.Reply.contentUri, "reply_id=?",
                        new String[]{replyId});
                resolver.delete(ProviderContract.ReplyIds.contentUri, "list_type=? AND list_ids=?",
                        new String[]{String.valueOf(5000), replyId});
            }
        }

        @Override
        public void onFail(String error) {
        }
    };


    /**
     * 点赞结果回调
     */
    protected ApiResponseListener mPraiseListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            try {
                if (TangApi.isResultOk(response)) {
                    JSONObject result = response.optJSONObject("result");
                    String status = result.optString("status");

                    if ("OK".equalsIgnoreCase(status)) {
                        String topic_id = params.get("id");
                        ContentValues cv = new ContentValues();
                        // Signed-out users can only add a like: the visitor flag is forced to
                        // true, the count goes up by one, and a preference remembers the like so
                        // likeClick will not send again. Signed-in users toggle, and the count
                        // moves by one in the direction of the new state.
                        if (!UserManager.getCurrentUser().isLogin()) {
                            mIsVisitorLike = true;
                            cv.put("praised", mIsVisitorLike ? 1 : 0);
                            mHeadSupportSize += (mIsVisitorLike ? 1 : -1);
                            PrefHelper.putBoolean2(mContext, "like_visitor" + mTag, true);
                            if (praise != null)
                                praise.setImageResource(mIsVisitorLike ? R.drawable.detail_praise_checked : R.drawable.detail_praise_uncheck);
                            ToastUtils.show(mContext, "点赞成功");
                        } else {
                            mHeadPraised = !mHeadPraised;
                            if (praise != null)
                                praise.setImageResource(mHeadPraised ? R.drawable.detail_praise_checked : R.drawable.detail_praise_uncheck);
                            cv.put("praised", mHeadPraised ? 1 : 0);
                            mHeadSupportSize += (mHeadPraised ? 1 : -1);
                            ToastUtils.show(mContext, (mHeadPraised ? "" : "取消") + "点赞成功");
                        }
                        // Example: a count of 7 with a signed-in user who had not liked gives
                        // mHeadPraised true, praise_size 8 in the topic row and the label 8点赞 from
                        // setNumberText.
                        cv.put("praise_size", mHeadSupportSize);
                        setNumberText(mLikeNumber, mHeadSupportSize);
                        // The topic row is matched by the id that went out in the request;
                        // likeClick always sends mTag as that id.
                        mContext.getContentResolver().update(ProviderContract.Topic.contentUri, cv,
                                "topic_id =? ", new String[]{topic_id});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String error) {
        }
    };
    /**
     * Distinct image URLs of the topic body, appended by addContent in reading order and handed to
     * the image viewer when a body image is tapped; refresh clears it.
     */
    private ArrayList<String> mUrlArray = new ArrayList<String>();

    /**
     * 回帖
     */
    ApiResponseListener onReplySuccessListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            // A reply counts as created only when data.data is present; without it, the server's
            // result message is shown and the topic is reloaded.
            if (TangApi.isResultOk(response)) {
                JSONObject data = response.optJSONObject("data");
                JSONObject object = data.optJSONObject("data");
                if (object != null) {
                    // The sent content is parsed as JSON, and its text field is only used for the
                    // length rule below; if parsing fails, text stays empty.
                    String content = params.get("content");
                    JSONObject json = null;
                    try {
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String text = "";
                    if (json != null) {
                        text = json.optString("text");
                    }
                    // The new reply is stored locally at once when canReply is true, or otherwise
                    // when its text is longer than five characters; shorter replies only get a
                    // toast saying they await review. canReply is only set for expert posts, so on
                    // plain posts the length rule always decides. Example: hello (5 characters)
                    // gets the review toast, and hello! (6 characters) is inserted.
                    if (canReply) {
                        // The row is tagged with the list_type and topic id that createLoader
                        // selects on, so it joins the reply list in floor order.
                        ContentValues cv[] = new ContentValues[]{resolveReplyJson(object)};
                        cv[0].put("list_type", 5000);
                        cv[0].put("category_type", mTag);
                        JSONObject extData = response.optJSONObject("ext_data");
                        // A present ext_data object suppresses the success toast; the topic's
                        // reply_size is raised by one only when the insert added a row.
                        if (mContext.getContentResolver().bulkInsert(ProviderContract.ReplyIds.contentUri, cv) > 0) {
                            if (extData == null) {
                                ToastUtils.show(mContext, "评论成功");
                            }
                            ContentValues cv2 = new ContentValues(1);
                            cv2.put("reply_size", mSubmitNum + 1);
                            mContext.getContentResolver().update(ProviderContract.Topic.contentUri, cv2, "topic_id=?", new String[]{mTag});
                        }
                    } else {
                        if (text.length() > 5) {
                            ContentValues cv[] = new ContentValues[]{resolveReplyJson(object)};
                            cv[0].put("list_type", 5000);
                            cv[0].put("category_type", mTag);
                            JSONObject extData = response.optJSONObject("ext_data");
                            if (mContext.getContentResolver().bulkInsert(ProviderContract.ReplyIds.contentUri, cv) > 0) {
                                if (extData == null) {
                                    ToastUtils.show(mContext, "评论成功");
                                }
                                ContentValues cv2 = new ContentValues(1);
                                cv2.put("reply_size", mSubmitNum + 1);
                                mContext.getContentResolver().update(ProviderContract.Topic.contentUri, cv2, "topic_id=?", new String[]{mTag});
                            }
                        } else {
                            if (response.optJSONObject("ext_data") == null) {
                                ToastUtils.show(mContext, "评论成功，需等待审核通过");
                            }
                        }
                    }
                } else {
                    data.toString();
                    JSONObject result = response.optJSONObject("result");
                    String message = result.optString("message");
                    ToastUtils.show(mContext, message);
                    // Reloads with the same loadData call that createView makes, so the list
                    // matches the server again.
                    loadData(true, false);
                }
            }
        }

        @Override
        public void onFail(String error) {
        }
    };


    /**
     * 回复点赞结果回调
     */
    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            try {
                if (TangApi.isResultOk(response)) {
                    JSONObject result = response.optJSONObject("result");
                    String status = result.optString("status");
                    // The op parameter of the original request tells whether this was a cancel; it
                    // decides both the toast and the direction of the count change.
                    boolean cancel = TextUtils.equals(params.get("op"), "cancel");
                    if ("OK".equalsIgnoreCase(status)) {
                        ToastUtils.show(mContext, cancel ? "取消点赞成功" : "点赞成功");
                    }
                    // The current support_size is read from the stored reply row rather than the
                    // cursor, then moved by one. If no row is found, size starts at 0, so a like
                    // would store 1.
                    String reply_id = params.get("reply_id");
                    int size = 0;
                    Cursor replyCursor = mContext.getContentResolver().query(ProviderContract.Reply.contentUri, null,
                            "reply_id =? ", new String[]{reply_id}, null);
                    if (replyCursor != null) {
                        if (replyCursor.moveToFirst())
                            size = replyCursor.getInt(replyCursor.getColumnIndex("support_size"));
                        replyCursor.close();
                    }
                    size += (cancel ? -1 : 1);
                    ContentValues cv = new ContentValues(2);
                    cv.put("praised", cancel ? 0 : 1);
                    cv.put("support_size", size);
                    mContext.getContentResolver().update(ProviderContract.Reply.contentUri, cv,
                            "reply_id =? ", new String[]{reply_id});
                    // requery reloads mCursor so the adapter shows the new like state.
                    mCursor.requery();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String error) {
            ToastUtils.show(mContext, error);
        }
    };

    /**
     * Factory for the fragment: the topic id goes under tagId and is used as mTag throughout, and
     * ask_tag chooses expert-post mode.
     */
    public static BaseCursorListFragment newInstance(int loadID, String tagId, int layoutResID, boolean ask_tag) {
        ForumDetailFragment localFragment = new ForumDetailFragment();
        Bundle localBundle = new Bundle(3);
        localBundle.putString("tagId", tagId);
        localBundle.putInt("load_id", loadID);
        localBundle.putInt("layoutResId", layoutResID);
        localBundle.putBoolean(ARG_ASK_TAG, ask_tag);
        localFragment.setArguments(localBundle);
        Log.d("Lib.Fragment", "ForumDetailFragment created " + loadID + " ,tagId " + tagId);
        return localFragment;
    }


    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        // The adapter is created without a cursor; reply rows reach it through the loader.
        return new ReplyAdapter(mContext, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Reads the stored reply list of this topic: rows with list_type 5000 and category_type
        // equal to mTag, ordered by floor. resolveJson, onReplySuccessListener and the delete
        // listener write to or delete from this same table.
        return new CursorLoader(mContext, ProviderContract.ReplyIds.contentUri, null,
                "list_type=? AND category_type=? ",
                new String[]{String.valueOf(5000), mTag}, "floor");
    }

    @Override
    protected void createView(LayoutInflater inflater, View contentView) {
        Resources localResources = getResources();
        // mAsk must be known before initFragmentToolbar runs, because the toolbar shows its
        // right-hand buttons only for plain posts.
        mAsk = getArguments().getBoolean(ARG_ASK_TAG);
        // logo、中间标题、右边按钮
        initFragmentToolbar(contentView);

        View view;
        // The views looked up after this branch (name, content, title, time, view count) are
        // shared, so both header layouts must define those ids.
        if (!mAsk) { //普通贴
            mHeadWidth = localResources.getDimensionPixelOffset(R.dimen.chat_head_width);
            mTopicMedalWidth = localResources.getDimensionPixelOffset(R.dimen.topic_medal_width);
            view = inflater.inflate(R.layout.fragment_forum_head_layout, null);
            head = (RoundedImageView) view.findViewById(R.id.forum_head_icon); // 楼主头像
            medal = (ImageView) view.findViewById(R.id.forum_medal_icon); //勋章
            order = (ImageView) view.findViewById(R.id.forum_order);  //置顶
            highlight = (ImageView) view.findViewById(R.id.forum_highlight);  //加亮
            mLikeNumber = (TextView) view.findViewById(R.id.forum_user_read_number);
            mTvSelected = (TextView) view.findViewById(R.id.tv_selected);
        } else { //专家贴
            view = inflater.inflate(R.layout.fragment_expert_head_layout, null);
            askHead = (RoundedImageView) view.findViewById(R.id.head_ask);
            mVoiceLayout = (LinearLayout) view.findViewById(R.id.voice_top_layout);
            mVoiceButton = (ImageButton) view.findViewById(R.id.chat_voice);
            mVoiceclickLayout = (LinearLayout) view.findViewById(R.id.voice_layout);
            mVoiceLengthText = (TextView) view.findViewById(R.id.voice_length_text);
        }


        view.setBackgroundResource(R.color.white);
        view.setPadding(0, 0, 0, 0); // 去除边距
        name = (TextView) view.findViewById(R.id.forum_user_name);
        content = (LinearLayout) view.findViewById(R.id.forum_user_content); //帖子详情内容
        title = (TextView) view.findViewById(R.id.forum_title);
        time = (TextView) view.findViewById(R.id.forum_user_time);
        mReadNumber = (TextView) view.findViewById(R.id.forum_user_view_number);
        // The topic body lives in a list header, so it scrolls together with the replies.
        mListView.addHeaderView(view);

        mListView.setClickable(false);
        mListView.setKeyboardStateListener(this);

        // The input bar is a child fragment placed in input_container. The send listener is
        // attached right after the commit, and loadData starts the first request only once the
        // header views exist.
        inputLayout = contentView.findViewById(R.id.input_container);
        FragmentTransaction localFragmentTransaction = getChildFragmentManager().beginTransaction();
        if (mAsk) {
            mInputFragment = InputFragment.newInstance(null, null, 0, false);
        } else {
            mInputFragment = InputFragment.newInstance(null, null, 0, true);
        }
        localFragmentTransaction.add(R.id.input_container, mInputFragment);
        localFragmentTransaction.show(mInputFragment);
        localFragmentTransaction.commit();
        mInputFragment.setSendListener(this);

        loadData(true, false);
    }

    @Override
    public void showPanel() {
        // Called through the input fragment's listener interface; it rebinds every row of the
        // list.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setEmptyDataView() {
        // The list stays visible with no replies because the topic itself sits in the header, and
        // the empty view is always hidden.
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected void setFooterVisibility() {
        if (mAdapter.getItemCount() < ITEMS_NUM_PER_PAGE / 2) {
        }
    }

    @Override
    protected void itemClicked(Cursor cursor) {
    }

    @Override
    public void clickImage(View view) {
        // Reply images open with the image list stored in the tapped view's tag, not with the
        // topic body's list.
        browseImage(view, false);
    }

    @Override
    public void clickContent(View view) {
    }

    @Override
    public void longClickContent(View view) {
    }

    /**
     * 回复
     *
     * @param view
     */
    @Override
    public void clickComment(View view) {
        // Each adapter callback gets the row position from the view tag and bounds-checks it
        // against mCursor before reading columns. Here the reply id becomes the quote id for the
        // next send, and the hint shows the quoted user's nickname.
        int position = (Integer) view.getTag();
        if (position >= 0 && position < mCursor.getCount()) {
            if (mCursor.moveToPosition(position)) {
                mInputFragment.setQuote(mCursor.getString(mCursor.getColumnIndex("reply_id")),
                        "回复：" + mCursor.getString(mCursor.getColumnIndex("user_nickname")));
            }
        }
    }

    @Override
    public void clickUser(View view) {
        seeUser(view);
    }

    /**
     * Likes or unlikes a reply straight from the list. The request is sent without a listener, and
     * the stored row is updated at once from the cursor values, so the screen changes before the
     * server answers. Example: a reply with praised 0 and support_size 4 becomes praised 1 and 5;
     * tapping again sends op=cancel and returns it to 0 and 4.
     */
    public void clickPraise(View view) {
        int position = (Integer) view.getTag();
        if (position >= 0 && position < mCursor.getCount()) {
            if (mCursor.moveToPosition(position)) {
                String reply_id = mCursor.getString(mCursor.getColumnIndex("reply_id"));
                Map<String, String> params = new HashMap<String, String>();
                params.put("reply_id", reply_id);
                params.put("platform", "2");
                params.put("user_session_key", UserManager.getUserToken());
                boolean praised = mCursor.getInt(mCursor.getColumnIndex("praised")) == 1;
                if (praised) {
                    params.put("op", "cancel");
                }
                TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/support_topic.json", params, null, false);

                int size = mCursor.getInt(mCursor.getColumnIndex("support_size"));
                size += (praised ? -1 : 1);

                ContentValues cv = new ContentValues(2);
                cv.put("praised", praised ? 0 : 1);
                cv.put("support_size", size);
                mContext.getContentResolver().update(ProviderContract.Reply.contentUri, cv,
                        "reply_id =? ", new String[]{reply_id});
                mCursor.requery();
            }
        }
    }

    /**
     * 点击举报
     *
     * @param view
     */
    @Override
    public void clickReport(View view) {
        // The dialog gets the own-reply flag when the reply's user_id matches the current user.
        // onOneselfClick then deletes the reply in that case and opens the report dialog
        // otherwise.
        int position = (Integer) view.getTag();
        if (position >= 0 && position < mCursor.getCount()) {
            if (mCursor.moveToPosition(position)) {
                String userId = mCursor.getString(mCursor.getColumnIndex("user_id"));
                final String content = mCursor.getString(mCursor.getColumnIndex("content"));
                final String replyId = mCursor.getString(mCursor.getColumnIndex("reply_id"));
                ForumDialog forumDialog;

                if (TextUtils.equals(userId, UserManager.getUserId())) {
                    forumDialog = new ForumDialog(mContext, false, true, true);
                } else
                    forumDialog = new ForumDialog(mContext, false, false, true);

                // A final copy lets the anonymous listener capture the user id.
                final String finalUserId = userId;
                forumDialog.setOnItemClickListener(new ForumDialog.OnItemClickListener() {
                    @Override
                    public void onLikeClick(View view) {
                    }

                    @Override
                    public void onOneselfClick(View view) {
                        if (TextUtils.equals(finalUserId, UserManager.getUserId())) {
                            deleteReply(replyId);
                        } else {
                            showReportDialog(finalUserId);
                        }
                    }

                    @Override
                    public void onCopyClick(View view) {
                        // Uses the android.text ClipboardManager, whose setText puts the reply
                        // text on the clipboard.
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(content);
                    }
                });
                forumDialog.show();
            }
        }
    }

    /**
     * 查看用户信息
     *
     * @param v
     */
    private void seeUser(View v) {
        // The user id is read from the view's forum_user_id tag, and an empty id does nothing.
        // Viewing oneself opens the profile without a friend_id extra; any other user is passed as
        // friend_id and started for a result, which onActivityResult forwards to the input
        // fragment. Any exception, such as a tag that is not a String, is swallowed.
        try {
            String userId = null;
            userId = (String) v.getTag(R.id.forum_user_id);
            if (!TextUtils.isEmpty(userId)) {
                Intent intent = new Intent(mContext, UserDetailActivity.class);
                if (TextUtils.equals(UserManager.getUserId(), userId)) {
                    startActivity(intent);
                } else {
                    intent.putExtra("friend_id", userId);
                    startActivityForResult(intent, 505);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * 点击右上角按钮
     *
     * @param view
     */
    public void clickRightButton(View view) {
        // onClick passes mToolbar rather than the tapped icon, so the popup's y offset is based on
        // the toolbar's height.
        try {
            showDetailPopMenu(view); // view: mToolbar
        } catch (Exception e) {
        }
    }


    /**
     * 只看楼主与全部查看帖子
     *
     * @param view
     */
    public void clickRightButton2(View view) {
        // Toggles between all replies and author-only replies and restarts from page 1.
        // requestData adds the replier_id filter when viewAll is false, mJumpPage makes
        // resolveJson tag the first reply of the result as first_page, and resolveJson later sets
        // the button's selected state.
        mPageNo = 1;
        if (viewAll) {// 显示的是全部
            viewAll = false;
        } else {
            viewAll = true;
        }
        if (canRequest(true, false, 0L)) {
            mLoading = true;
            requestData();
        }
        mInitialize = true;
        mJumpPage = true;
    }

    /**
     * 点赞
     */
    @Override
    public void likeClick() {
        // Signed-in users send their token, plus op=cancel when the topic is already liked.
        // Signed-out users send only the topic id, and only if they have not liked it yet;
        // otherwise nothing is sent. mPraiseListener applies the result.
        Map<String, String> params = new HashMap<String, String>();
        String token = UserManager.getCurrentUser().userToken;
        if (!TextUtils.isEmpty(token)) {
            params.put("user_session_key", token);
            params.put("id", mTag);
            if (mHeadPraised)
                params.put("op", "cancel");
            TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/like_topic.json", params, mPraiseListener, true);
        } else if (!mIsVisitorLike) {
            params.put("id", mTag);
            TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/like_topic.json", params, mPraiseListener, true);
        }
    }


    /**
     * 显示popupwindow菜单
     */
    private void showDetailPopMenu(View parent) {

        View view = View.inflate(mContext, R.layout.friend_popu_detail_layout, null);
        LinearLayout ownLayout = (LinearLayout) view.findViewById(R.id.forum_own_layout);
        LinearLayout othersLayout = (LinearLayout) view.findViewById(R.id.forum_others_layout);
        // The topic author sees the edit and jump items, and everyone else sees chat, report and
        // jump; every item click goes to this fragment's onClick.
        if (TextUtils.equals(mHeadUserId, UserManager.getUserId())) {
            ownLayout.setVisibility(View.VISIBLE);
            othersLayout.setVisibility(View.GONE);
        } else {
            ownLayout.setVisibility(View.GONE);
            othersLayout.setVisibility(View.VISIBLE);
        }
        TextView ownEdit = (TextView) view.findViewById(R.id.forum_own_edit);
        TextView ownJump = (TextView) view.findViewById(R.id.forum_own_jump);
        TextView chat = (TextView) view.findViewById(R.id.forum_detail_chat);
        TextView report = (TextView) view.findViewById(R.id.forum_detail_report);
        TextView jump = (TextView) view.findViewById(R.id.forum_detail_jump);
        ownEdit.setOnClickListener(this);
        ownJump.setOnClickListener(this);
        chat.setOnClickListener(this);
        report.setOnClickListener(this);
        jump.setOnClickListener(this);
        // The popup is built once and reused, with only its content replaced on each call. The
        // background drawable, together with outside-touchable and focusable, lets a touch outside
        // the popup or the back key close it.
        if (mForumPopupWindow == null) {
            mForumPopupWindow = new PopupWindow(mContext);
            mForumPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mForumPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mForumPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mForumPopupWindow.setOutsideTouchable(true);
            mForumPopupWindow.setFocusable(true);
        }
        mForumPopupWindow.setContentView(view);
        // x puts the popup's left edge 50dp left of the screen centre, and y places it just below
        // the toolbar. In immersive mode the toolbar already carries the status bar height as top
        // padding (see initFragmentToolbar), so only its height is used; otherwise the status bar
        // height is added. Example: a 1080-pixel screen at 3x density gives x = 540 - 150 = 390.
        mForumPopupWindow.showAtLocation(parent, Gravity.TOP, AppConfig.screenWidth / 2 - CommonUtils.dpToPx(mContext, 50.0F), IS_IMMERSIVE_STATUS_BAR ? parent.getHeight() : parent.getHeight() + StatusBarUtils.getStatusBarHeight(mContext));
        // update re-applies the popup's layout after it is shown.
        mForumPopupWindow.update(); //刷新界面
    }


    @Override
    public void onClick(View v) {
        // Handles the toolbar, the popup menu items, the author's head and the body images; each
        // popup item first closes the popup and stops there if closePopupWidow returns true.
        switch (v.getId()) {
            case R.id.toolbar_left_img:
                mContext.finish();
                break;
            case R.id.toolbar_right_img1:
                clickRightButton(mToolbar);
                break;
            case R.id.toolbar_right_img2:
                clickRightButton2(v);
                break;
            case R.id.forum_own_edit:
                if (closePopupWidow()) {
                    return;
                }
                // 重新编辑
                ArrayList<String> urls = new ArrayList<String>();
                int type = mCurlabel;
                // The image list is always empty here, so null is passed along with the stored
                // category, title and body.
                PublishForumActivity.start(mContext, 2, type, mTag, mHeadCategoryId, mHeadTitle, mHeadContent, urls.size() <= 0 ? null : urls);
                break;
            case R.id.forum_own_jump:
            case R.id.forum_detail_jump:
                if (closePopupWidow()) {
                    return;
                }
                showJumpDialog();
                break;
            case R.id.forum_detail_chat:
                if (closePopupWidow()) {
                    return;
                }
                // Opens a chat with the topic author, using the id and nickname read by the last
                // loadFinish.
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("chat_friend_id", mHeadUserId);
                intent.putExtra("chat_room_name", mHeadUserName);
                startActivityForResult(intent, 505);
                break;
            case R.id.forum_detail_report:
                if (closePopupWidow()) {
                    return;
                }
                ReportDialog dialog = new ReportDialog(mContext);
                dialog.setOnItemClickListener(new ReportDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The chosen reason is the text of the tapped row. Reports on the topic
                        // author use type 2 and include the topic id; showReportDialog sends type
                        // 3 for reply authors.
                        String content = ((TextView) view).getText().toString();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_session_key", UserManager.getCurrentUser().userToken);
                        params.put("report_user_id", mHeadUserId);
                        params.put("content", content);
                        params.put("type", "2");
                        params.put("topic_id", mTag);
                        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/report/report_user.json", params, onReportUserSuccessListener, false);
                    }
                });
                dialog.show();
                break;
            case R.id.forum_head_icon: // 点击楼主头像查看资料
                // Only the plain-post head has this listener, and its forum_user_id tag holds the
                // author id set in loadFinish.
                if (null != mContext && CommonUtils.checkLogin(mContext)) {
                    seeUser(v);
                }
                break;

            case R.id.forum_image1:
            case R.id.forum_image2:
                browseImage(v, false);
                break;
        }
    }

    /**
     * Returns true when the caller should stop. The popup is dismissed if it exists, and the
     * result is true when there is no activity or the login check fails.
     */
    private boolean closePopupWidow() {
        if (mForumPopupWindow != null) {
            mForumPopupWindow.dismiss();
        }
        if (null == mContext || !CommonUtils.checkLogin(mContext)) {
            return true;
        }
        return false;
    }

    private void showJumpDialog() {
        // On confirm, the typed page becomes both mJumpPageNo and mPageNo, and a request starts at
        // once if canRequest allows it; mInitialize and mJumpPage are set as in clickRightButton2.
        // An empty entry only shows a toast.
        final InputNumberDialog dialog = new InputNumberDialog(mContext, new InputNumberDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, String string) {
                if (TextUtils.isEmpty(string)) {
                    ToastUtils.show2(mContext, "请输入页数！");
                    return;
                } else {
                    mFromJump = true;
                    mJumpPageNo = Integer.valueOf(string);
                    mPageNo = mJumpPageNo;
                    ToastUtils.show2(mContext, "跳转第" + string + "页");
                    if (canRequest(true, false, 0L)) {
                        mLoading = true;
                        requestData();
                    }
                    mInitialize = true;
                    mJumpPage = true;
                }
            }
        });
        // 获取当前帖子的回复数
        int count = 0;
        // The page count comes from reply_size in the stored topic row; a missing row or any error
        // leaves count at 0, which shows the no-replies toast instead of the dialog.
        try {
            Cursor cursor = mContext.getContentResolver().query(ProviderContract.Topic.contentUri, null, "topic_id=?",
                    new String[]{mTag}, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("reply_size"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            // Rounds up to whole pages: if ITEMS_NUM_PER_PAGE were 20, 40 replies would give 2
            // pages and 45 would give 45 / 20 + 1 = 3.
            if (count % ITEMS_NUM_PER_PAGE == 0) {
                dialog.setMaxPage(count / ITEMS_NUM_PER_PAGE);
            } else {
                dialog.setMaxPage(count / ITEMS_NUM_PER_PAGE + 1);
            }
            // Preselects page 1 until a jump has been made, and the current page after that.
            if (mJumpPageNo == 1) {
                dialog.setCurrentPage(mJumpPageNo);
            } else
                dialog.setCurrentPage(mPageNo);
            dialog.setEditTextLength(10);
            dialog.show();
        } else
            ToastUtils.show2(mContext, "该帖子没有回复！");
    }


    /**
     * 初始化ToolBar
     */
    private void initFragmentToolbar(View contentView) {
        // The toolbar's own title is emptied because the centred TextView shows the title instead.
        mToolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setHasOptionsMenu(true); // 使用menu

        // In immersive mode the toolbar is padded down by the status bar height so its content
        // sits below the status bar; showDetailPopMenu relies on this padding when placing the
        // popup.
        if (IS_IMMERSIVE_STATUS_BAR) {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
            mToolbar.setPadding(0, statusBarHeight, 0, 0);
        }

        mCenterTitleView = (TextView) contentView.findViewById(R.id.toolbar_title);
        // The first two items of the inflated menu are hidden; actions use the toolbar's own image
        // and text views instead.
        mToolbar.inflateMenu(R.menu.menu_main);
        MenuItem item = mToolbar.getMenu().getItem(1);
        MenuItem item2 = mToolbar.getMenu().getItem(0);
        item.setVisible(false);
        item2.setVisible(false);
        //设置toolbar左右点击事件
        mLeftImg = (ImageView) contentView.findViewById(R.id.toolbar_left_img);
        mLeftImg.setOnClickListener(this);
        // Only plain posts get the menu button and the author-only toggle; for expert posts
        // mRightImg1 and mRightText2 stay null, which is why resolveJson checks mAsk before
        // touching mRightText2.
        if (!mAsk) {
            mCenterTitleView.setText("帖子详情");
            mRightImg1 = (ImageView) contentView.findViewById(R.id.toolbar_right_img1);
            mRightText2 = (TextView) contentView.findViewById(R.id.toolbar_right_img2);
            mRightImg1.setVisibility(View.VISIBLE);
            mRightText2.setVisibility(View.VISIBLE);
            mRightImg1.setOnClickListener(this);
            mRightText2.setOnClickListener(this);
        } else {
            mCenterTitleView.setText("专家回复");
        }
    }

    /**
     * 打开图片预览页面
     */
    private void browseImage(View view, boolean isHead) {
        // Body images (isHead true) pass the whole mUrlArray so the viewer can page through every
        // image of the topic; reply images pass the list stored in the view's image_list tag.
        String url = (String) view.getTag(R.id.image_glide_url);
        ArrayList<String> tag = (ArrayList<String>) view.getTag(R.id.image_list);
        Intent intent = new Intent(mContext, ImageActivity.class);
        if (isHead) {
            intent.putStringArrayListExtra("urlArray", mUrlArray);
        }
        if (!isHead) {
            intent.putStringArrayListExtra("urlArray", tag);
        }
        intent.putExtra("url", url);
        intent.putExtra("isLocal", false);
        startActivity(intent);
    }

    /**
     * Splits the body at each <img tag into alternating text views and image views appended to
     * content, and collects the text parts in mTextContent. Each loop pass either emits the text
     * before the next tag or, when the text starts with a tag, takes the URL between the first
     * http and the tag's closing /> and cuts the tag off.
     */
    private void addContent(LinearLayout content, String text) {
        mTextContent = new StringBuilder();
        int pdd = getResources().getDimensionPixelOffset(R.dimen.mission_divider) * 2;
        // pbb, twice a dimension, is the bottom padding under each text and image piece.
        int pbb = getResources().getDimensionPixelOffset(R.dimen.food_unit_select_height) * 2;
        // With empty text, nothing is removed or added.
        if (TextUtils.isEmpty(text))
            return;
        int indexImg = -1;
        content.removeAllViews();
        // Each pass removes a prefix of text, so the loop ends once no <img remains; any text
        // after the last tag is added after the loop.
        while ((indexImg = text.indexOf("<img")) != -1) {
            String t = null;
            if (indexImg != 0) {
                // 提取文本
                t = text.substring(0, indexImg);
                // 添加文本,该view必须重新获取
                MTextView textView = (MTextView) (mContext.getLayoutInflater().inflate(R.layout.fragment_forum_content_text_layout, null));
                // Spacing is scaled by AppConfig.widthScale; unit 1 in setTextSize is
                // TypedValue.COMPLEX_UNIT_DIP, so the size is 16dp.
                textView.setTextSpace(2.0f * AppConfig.widthScale);
                textView.setLineSpace(10.0f * AppConfig.widthScale);
                textView.setTextSize(1, 16);
                textView.setTextColor(mContext.getResources().getColor(R.color.message_content_color));
                textView.setMText(CommonUtils.createSpannableString(mContext, t, (int) textView.getTextSize()));
                textView.setPadding(0, 0, 0, pbb);
                // For expert posts the color set above is replaced with record_text.
                if (mAsk)
                    textView.setTextColor(getResources().getColor(R.color.record_text));
                content.addView(textView);
                // 剪切之前的文本
                text = text.substring(indexImg, text.length());
                mTextContent.append(t);
                continue;
            }
            // 获取图片http在文本中的位置
            int indexImg2 = text.indexOf("/>") + 2;
            int indexHttp = text.indexOf("http");
            String imgText = null;
            if (indexImg2 > indexHttp + 5) {
                imgText = text.substring(indexHttp, indexImg2);
            }
            int indexHttp2 = imgText == null ? -1 : imgText.length() - 3;
            if (imgText != null && imgText.contains(" ")) { //判断是否包含空格
                indexHttp2 = imgText.indexOf(" ") - 1;
            }

            //以下两种都表示包含http,且http是第一次出现
            if (indexHttp2 > indexHttp + 5 && indexHttp != -1) {
                // 获取图片的url
                String url = imgText.substring(0, indexHttp2);
                // Each image gets a full-width view 480 pixels tall until Glide reports the real
                // size.
                ImageView imgView = new ImageView(mContext);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 480);
                imgView.setPadding(0, 0, 0, pbb);// 设置图片之间的padding
                content.addView(imgView, lParams);
                // url必须保存在tag中,否则和viewType,同一种类型元素一块加载时,不同item会取到同一图片
                imgView.setTag(R.id.image_glide_url, url);
                // A repeated URL is added only once, so the viewer list has one entry per distinct
                // image.
                if (!mUrlArray.contains(url))
                    mUrlArray.add(mUrlArray.size(), url);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        browseImage(view, true);
                    }
                });
                //gif不缩放
                if (url.contains(".gif")) {
                    // GIFs keep the fixed 480-pixel height, and only other images are resized in
                    // the listener. The source data is cached on disk, and a default picture
                    // replaces a failed load.
                    Glide.with(mContext).load(url).asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.topic_default_image).into(imgView);
                } else {
                    // 缩放图片
                    Glide.with(mContext).load(url)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.topic_default_image)
                            .listener(new RequestListener<String, GlideDrawable>() {

                                @Override
                                public boolean onException(Exception arg0, String arg1, Target<GlideDrawable> arg2, boolean arg3) {
                                    // Returning false keeps Glide's default handling, so the error
                                    // drawable is still shown.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable arg0, String arg1, Target<GlideDrawable> arg2, boolean arg3, boolean arg4) {
                                    // Returning false below lets Glide still set the drawable. The
                                    // height follows the image's aspect ratio at mImageWidth: an
                                    // 800 x 600 image with mImageWidth 1000 gets 600 * 1000 / 800
                                    // = 750 pixels, stretched with FIT_XY.
                                    if (imgView != null) {
                                        if (imgView.getScaleType() != ImageView.ScaleType.FIT_XY)
                                            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        int iw = arg0.getIntrinsicWidth();
                                        int ih = arg0.getIntrinsicHeight();
                                        int fh = ih * mImageWidth / iw;
                                        ViewGroup.LayoutParams params = imgView.getLayoutParams();
                                        params.height = fh;
                                        imgView.setLayoutParams(params);
                                    }
                                    return false;
                                }
                            }).into(imgView);
                }
            }
            // Drops the whole tag from text. If no /> is found, indexOf gives -1 and indexImg2 is
            // 1, so one character is dropped and the loop still moves on; a tag whose URL does not
            // pass the check above adds no view.
            text = text.substring(indexImg2, text.length());
        }
        // The tail after the last tag gets the same kind of view, but with line spacing 5 instead
        // of 10 and without the explicit text size and color.
        if (!TextUtils.isEmpty(text)) {
            MTextView textView = (MTextView) (mContext.getLayoutInflater().inflate(R.layout.fragment_forum_content_text_layout, null));
            textView.setTextSpace(2.0f * AppConfig.widthScale);
            textView.setLineSpace(5.0f * AppConfig.widthScale);
            textView.setMText(CommonUtils.createSpannableString(mContext, text, (int) textView.getTextSize()));
            if (mAsk)
                textView.setTextColor(getResources().getColor(R.color.record_text));
            textView.setPadding(0, 0, 0, pbb);
            content.addView(textView);
            mTextContent.append(text);
        }
    }

    /**
     * 设置数字
     *
     * @param view
     * @param data
     */
    private void setNumberText(TextView view, int data) {
        // Zero or negative counts show as 0; the label is the number followed by 点赞, so 12 gives
        // 12点赞 and -1 gives 0点赞.
        if (view != null) {
            StringBuilder builder = new StringBuilder();
            if (data <= 0) {
                builder.append(String.valueOf(0));
            } else
                builder.append(String.valueOf(data));
            view.setText(builder.append("点赞 ").toString());
        }
    }


    /**
     * 加载数据完成后,在加载head
     */
    @Override
    protected void loadFinish(Cursor cursor) {
        // After the base class handles the reply cursor, the header is filled from the stored
        // topic row. Any exception, such as a missing row or a null column, is caught and printed,
        // and the fields already set stay as they are; the cursor is closed in finally.
        super.loadFinish(cursor);
        Cursor localCursor = null;
        try {
            localCursor = mContext.getContentResolver().query(ProviderContract.Topic.contentUri, null, "topic_id=?",
                    new String[]{mTag}, null);
            localCursor.moveToFirst();
            SpannableString build = EmoUtils.parseEmoji(mContext, localCursor.getString(localCursor.getColumnIndex("content")));
            String headContent = build == null ? "" : build.toString(); // 内容
            // b records whether the body text changed since the last call; only then is addContent
            // run at the end, after the head fields have been refreshed.
            boolean b = !TextUtils.equals(mHeadContent, headContent);
            mHeadContent = headContent;
            int topic_category = localCursor.getInt(localCursor.getColumnIndex("category"));
            // mCurlabel and mHeadCategoryId both come from the category column, one as an int and
            // one as a string.
            mCurlabel = topic_category;
            mHeadUserId = localCursor.getString(localCursor.getColumnIndex("user_id"));
            mHeadUserName = localCursor.getString(localCursor.getColumnIndex("user_nickname"));
            mHeadTitle = localCursor.getString(localCursor.getColumnIndex("title"));
            mSubmitNum = localCursor.getInt(localCursor.getColumnIndex("reply_size"));

            if (mAsk) {
                String user_nickname = localCursor.getString(localCursor.getColumnIndex("user_nickname"));
                if (TextUtils.isEmpty(user_nickname)) {
                    user_nickname = localCursor.getString(localCursor.getColumnIndex("user_id"));
                }
                // 作者昵称问专家顾问团
                String text = user_nickname + "问专家顾问团：";
                // Only the nickname part of the line gets the style span, which ends at the
                // nickname's length; an empty nickname is replaced by the user id first.
                SpannableString ss = new SpannableString(text);
                TextAppearanceSpan textSpan = new TextAppearanceSpan(mContext, R.style.Feedback_style1);
                ss.setSpan(textSpan, 0, user_nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(ss, TextView.BufferType.SPANNABLE);
                // 头像
                String url = localCursor.getString(localCursor.getColumnIndex("user_head"));
                // resolveJson stores the user's gender under voice_length; 1 selects
                // user_default_head_man and any other value user_default_head_woman.
                int gender = localCursor.getInt(localCursor.getColumnIndex("voice_length")); //使用gender
                int defaultHead = gender == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
                // A URL equal to the text null is treated like an empty one.
                if (TextUtils.isEmpty(url) || url.equals("null")) {
                    askHead.setImageResource(defaultHead);
                } else {
                    Glide.with(mContext).load(url).centerCrop()
                            .placeholder(defaultHead).into(askHead);
                }
                //能否回复
                canReply = false;
                // canReply is recomputed on every load: true when the current user's role string
                // is 32 or the current user wrote the topic. The input bar is hidden otherwise,
                // and the same flag is passed to the adapter.
                String role = UserManager.getCurrentUser().role;//用户的角色：32为专家
                if (TextUtils.equals(role, "32") || TextUtils.equals(UserManager.getUserId(), mHeadUserId)) {
                    canReply = true;
                }
                inputLayout.setVisibility(canReply ? View.VISIBLE : View.GONE);
                if (mAdapter instanceof ReplyAdapter) {
                    ((ReplyAdapter) mAdapter).setOwnerCanComment(canReply); // 是否可回复
                }
                //时间
                time.setText(CommonUtils.formatTimeAgo(localCursor.getString(localCursor.getColumnIndex("create_time"))));

                // 专家贴的语音
                String image = localCursor.getString(localCursor.getColumnIndex("summary"));
                // resolveJson stores has_audio in the summary column and the raw summary JSON in
                // voice_url. A summary of 1 hides the title and body, and the first entry of the
                // audios array feeds the player.
                if (TextUtils.equals("1", image)) {
                    title.setVisibility(View.GONE);
                    content.setVisibility(View.GONE);
                    if (mVoiceLayout != null) {
                        mVoiceLayout.setVisibility(View.VISIBLE);
                        String voiceJson = localCursor.getString(localCursor.getColumnIndex("voice_url"));
                        try {
                            JSONArray audios = new JSONObject(voiceJson).optJSONArray("audios");
                            if (audios != null && audios.length() != 0) {
                                JSONObject audio = audios.optJSONObject(0);
                                if (audio != null) {
                                    final String voiceUrl = audio.optString("url");
                                    final int length = audio.optInt("length");
                                    mVoiceLengthText.setText(String.valueOf(length) + "”");
                                    // The row and the button both toggle: a tap while playing
                                    // stops the clip and resets the countdown; otherwise playback
                                    // starts. length is shown as seconds and is also where the
                                    // countdown starts.
                                    mVoiceclickLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mPlayer != null && mPlayer.isPlaying()) {
                                                resetPlay(length);
                                            } else
                                                playVoice(voiceUrl, length);
                                        }
                                    });
                                    mVoiceButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mPlayer != null && mPlayer.isPlaying()) {
                                                resetPlay(length);
                                            } else
                                                playVoice(voiceUrl, length);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

            } else { //普通贴

                // Plain posts take the like and collect icons from the input fragment and register
                // this fragment for their clicks; the collect icon is shown as a share icon, and
                // its click arrives in shareClick.
                collect = mInputFragment.getCollectImg();
                praise = mInputFragment.getLikeImg();
                mInputFragment.setForumClickListener(this);

                mHeadSupportSize = localCursor.getInt(localCursor.getColumnIndex("praise_size"));
                mHeadUrl = localCursor.getString(localCursor.getColumnIndex("url"));
                setNumberText(mLikeNumber, mHeadSupportSize);
                //是否喜欢
                mHeadCategoryId = localCursor.getString(localCursor.getColumnIndex("category"));
                mHeadPraised = localCursor.getInt(localCursor.getColumnIndex("praised")) == 1;
                // Signed-in users see the server's liked flag; signed-out users see the visitor
                // like remembered in preferences.
                if (UserManager.getCurrentUser().isLogin()) {
                    praise.setImageResource(mHeadPraised ? R.drawable.detail_praise_checked : R.drawable.detail_praise_uncheck);
                } else {
                    mIsVisitorLike = PrefHelper.getBoolean2(mContext, "like_visitor" + mTag, false);
                    praise.setImageResource(mIsVisitorLike ? R.drawable.detail_praise_checked : R.drawable.detail_praise_uncheck);
                }

                collect.setImageResource(R.drawable.icon_share); // 收藏-->分享


                String user_nickname = localCursor.getString(localCursor.getColumnIndex("user_nickname"));
                if (TextUtils.isEmpty(user_nickname)) {
                    user_nickname = localCursor.getString(localCursor.getColumnIndex("user_id"));
                }
                name.setText(user_nickname); // 作者昵称

                // The author id is kept on the head view: seeUser reads it for the profile, and
                // requestData reads it as replier_id for the author-only filter, so the filter
                // uses the id from the latest load.
                head.setTag(R.id.forum_user_id, mHeadUserId);//楼主ID

                // The pin and highlight icons show for any non-zero stored value.
                order.setVisibility(localCursor.getInt(localCursor.getColumnIndex("order_num")) == 0 ? View.GONE : View.VISIBLE); // 置顶
                highlight.setVisibility(localCursor.getInt(localCursor.getColumnIndex("high_light")) == 0 ? View.GONE : View.VISIBLE); // 加亮
                //可以使用 head.getTag(R.id.forum_user_id); 获取用户ID
                head.setOnClickListener(this);// 增加点击事件

                String userhead = localCursor.getString(localCursor.getColumnIndex("user_head"));
                //使用gender(性别)
                int gender = localCursor.getInt(localCursor.getColumnIndex("voice_length"));
                //使用默认头像的时候,需要根据男女来切换默认头像
                int defaultHead = gender == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;

                if (!TextUtils.isEmpty(userhead) && !userhead.equals("null")) {
                    Glide.with(mContext).load(userhead).centerCrop()
                            .placeholder(defaultHead).into(head);
                } else
                    head.setImageResource(defaultHead);


                String medalImage = localCursor.getString(localCursor.getColumnIndex("user_medal_image")); //medal
                if (!TextUtils.isEmpty(medalImage) && !medalImage.equals("null")) {
                    medal.setVisibility(View.GONE);
                } else {
                    medal.setVisibility(View.GONE);
                }

                int view_num = localCursor.getInt(localCursor.getColumnIndex("view_size"));

                // A negative view count is shown as 0.
                if (view_num <= 0)
                    view_num = 0;
                mReadNumber.setText(String.valueOf(view_num + "人已阅读"));


                String create_time = localCursor.getString(localCursor.getColumnIndex("create_time"));
                // A 19-character create_time is cut to its first 10 characters; any other length
                // is shown unchanged.
                if (create_time.length() == 19) {
                    time.setText(create_time.substring(0, 10));
                } else
                    time.setText(create_time);

                inputLayout.setVisibility(View.VISIBLE);
            }

            // The title is set for both post types, even when it is hidden for a voice-only expert
            // post.
            title.setText(CommonUtils.createSpannableString(mContext, mHeadTitle, (int) title.getTextSize()));
            if (b) // 内容改变
                addContent(content, build.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localCursor != null)
                localCursor.close();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reply adapter callbacks come back to this fragment, and the adapter's owner-only mode
        // follows mAsk.
        if (mAdapter instanceof ReplyAdapter) {
            ((ReplyAdapter) mAdapter).setClickListener(this);
            ((ReplyAdapter) mAdapter).setOwnerOnly(mAsk);
        }
        Resources localResources = getResources();
        int i = localResources.getDisplayMetrics().widthPixels;
        int j = localResources.getDimensionPixelOffset(R.dimen.topic_image_width_show_cut_small);
        // Example: a 1080-pixel-wide screen and a 60-pixel dimension give mImageWidth 1020, the
        // width body images are scaled to.
        mImageWidth = (i - j);
        mImageCache = TangApp.instance.getImageCache();
    }


    @Override
    protected void requestData() {
        // Before any cursor exists, the request always asks for page 1.
        if (mCursor == null)
            mPageNo = 1;
        Map<String, String> localHashMap = new HashMap<String, String>();
        localHashMap.put("topic_id", mTag);
        localHashMap.put("page", String.valueOf(mPageNo));
        localHashMap.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        localHashMap.put("platform", "2");
        String userToken = UserManager.getUserToken();
        if (!TextUtils.isEmpty(userToken))
            localHashMap.put("user_session_key", userToken);
        // In author-only mode, replier_id is the topic author id that loadFinish stored in the
        // head view's tag.
        if (!viewAll) {
            String userId = null;
            try {
                userId = (String) head.getTag(R.id.forum_user_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            localHashMap.put("replier_id", userId);
        }
        localHashMap.put("html", "1");
        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/show_topic.json",
                localHashMap, mApiResponseListener, false);
    }

    /**
     * 解析返回的json字符串
     *
     * @param response
     * @return true 代表已保存，false：未保存
     */
    @Override
    protected boolean resolveJson(JSONObject response) {
        // Nothing is stored without an activity. The return value is true only when reply rows
        // were inserted.
        if (mContext == null) {
            return false;
        }
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            JSONObject topic = data.optJSONObject("topic");
            // A page past the end is clamped to the last page, so a jump to 99 on a 3-page topic
            // leaves mPageNo at 3; a reported page count of 0 lowers mPageNo to 0.
            int totalPage = data.optInt("pages");
            if (mPageNo > totalPage)
                mPageNo = totalPage;
            // The topic row is inserted only when the response also carries a user object, because
            // the insert sits inside that check.
            if (topic != null) {
                ContentValues tValues = new ContentValues();
                tValues.put("channel", topic.optString("channel"));
                tValues.put("create_time", topic.optString("created_at"));
                tValues.put("topic_id", topic.optString("id"));
                tValues.put("reply_size", topic.optString("reply_size"));
                tValues.put("title", topic.optString("title"));
                tValues.put("url", topic.optString("topic_url"));
                // The raw summary JSON goes into the images column, which showShareDialog parses
                // for the share picture.
                tValues.put("images", topic.optString("summary"));
                tValues.put("view_size", topic.optString("view_size"));
                tValues.put("category", topic.optString("tag_id"));
                tValues.put("high_light", topic.optInt("highlighted"));
                tValues.put("praised", topic.optInt("liked"));
                tValues.put("other", topic.optInt("favorite_num"));
                tValues.put("praise_size", topic.optInt("like_num"));
                tValues.put("collected", topic.optInt("is_favorite"));
                // 专家贴字段
                int type = topic.optInt("has_audio");
                if (type == 1) {
                    tValues.put("summary", type);
                    tValues.put("voice_url", topic.optString("summary"));
                }
                // 若存在content
                String content = topic.optString("content");
                // Only the text field of the content JSON is stored; if content is not valid JSON,
                // the column is left out of the row.
                try {
                    tValues.put("content", new JSONObject(content).optString("text")); //使用text字段
                } catch (Exception e) {
                }
                JSONObject user = topic.optJSONObject("user");
                if (user != null) {
                    tValues.put("areas_of_expertise", user.optString("areas_of_expertise"));
                    tValues.put("head_icon", user.optString("head_icon"));
                    tValues.put("user_id", user.optString("id"));
                    tValues.put("numId", user.optString("no"));
                    tValues.put("location", user.optString("location"));
                    tValues.put("nick_name", user.optString("nick_name"));
                    tValues.put("medal_image", user.optString("badge_icon"));
                    //使用gender(性别)
                    tValues.put("voice_length", user.optString("gender"));
                    tValues.put("user_title", user.optString("title"));
                    tValues.put("user_medal_image", user.optString("badge_icon"));
                    mContext.getContentResolver().insert(ProviderContract.Topic.contentUri, tValues);
                }
            }

            JSONArray replies = data.optJSONArray("replies");
            if (replies != null) {
                int length = replies.length();
                ContentValues[] result = new ContentValues[length];
                // Each reply is converted by resolveReplyJson, and only index 0 gets first_page,
                // list_type and category_type here. first_page is set on page 1 or after a jump or
                // filter toggle, and that one-time flag is then cleared.
                for (int i = 0; i < length; i++) {
                    ContentValues cValues = resolveReplyJson(replies.optJSONObject(i));
                    if (i == 0) {
                        // 第一页第一个回复
                        if (mPageNo == 1 || mJumpPage) { // 首页或是跳转上来的
                            cValues.put("first_page", true);
                            mJumpPage = false; // 跳转后不再使用
                        }
                        cValues.put("list_type", 5000);
                        cValues.put("category_type", mTag);
                    }
                    result[i] = cValues;
                }
                // On a non-empty insert, the author-only button shows as selected while the filter
                // is on; mRightText2 exists only for plain posts.
                int insert = mContext.getContentResolver().bulkInsert(ProviderContract.ReplyIds.contentUri, result);
                if (insert > 0) {
                    if (!mAsk) {
                        if (!viewAll) {
                            mRightText2.setSelected(true);
                        } else {
                            mRightText2.setSelected(false);
                        }
                    }
                    return true;
                }
            } else {
                // mPageNo is 0 here when the server reported zero pages and the clamp above
                // lowered it; the topic's stored reply list is then deleted and the
                // selected-replies label hidden.
                if (mPageNo == 0) {
                    if (!mAsk) {
                        if (!viewAll) {
                            ToastUtils.show2(mContext, "楼主还没有回帖");
                            mRightText2.setSelected(true);
                        } else {
                            mRightText2.setSelected(false);
                        }
                    }
                    mContext.getContentResolver().delete(ProviderContract.ReplyIds.contentUri, "list_type=? AND category_type=? ",
                            new String[]{String.valueOf(5000), mTag});
                    if (mTvSelected != null)
                        mTvSelected.setVisibility(View.GONE);
                }
                // The header is refreshed from the stored topic here even though no replies came
                // back.
                loadFinish(mCursor);
            }
        }
        return false;
    }

    /**
     * 删除回复
     *
     * @param replyId
     */
    private void deleteReply(String replyId) {
        // The reply id goes out as id; onDeleteReplySuccessListener reads it back from the params
        // to delete the local rows.
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", replyId);
        params.put("user_session_key", UserManager.getUserToken());
        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/delete_reply.json", params, onDeleteReplySuccessListener, true);
    }


    /**
     * 显示举报窗口
     */
    private void showReportDialog(final String userId) {
        // Reports on a reply author use type 3, while the topic-author report in onClick uses type
        // 2; both include the topic id and use onReportUserSuccessListener.
        ReportDialog dialog = new ReportDialog(mContext);
        dialog.setOnItemClickListener(new ReportDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String content = ((TextView) view).getText().toString();
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_session_key", UserManager.getUserToken());
                params.put("report_user_id", userId);
                params.put("content", content);
                params.put("type", "3");
                params.put("topic_id", mTag);
                TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/report/report_user.json", params, onReportUserSuccessListener, false);
            }
        });
        dialog.show();
    }


    /**
     * 解析回复数据
     */
    private ContentValues resolveReplyJson(JSONObject object) {
        // Maps one reply object to provider columns, with optString supplying defaults for missing
        // fields; reply_id is also copied into list_ids at the end, which is the column the delete
        // listener matches.
        ContentValues cv = new ContentValues();
        cv.put("comment_size", object.optString("comment_size"));
        cv.put("create_time", object.optString("created_at"));
        cv.put("reply_id", object.optString("id"));
        cv.put("support_size", object.optString("support_size"));
        cv.put("praised", object.optString("is_supported"));
        cv.put("topic_id", object.optString("topic_id"));
        cv.put("floor", object.optString("floor"));
        // 若存在content
        try {
            JSONObject content = new JSONObject(object.optString("content"));
            String text = content.optString("text"); //使用text字段
            try {
                // At most two images are kept, and each array entry is itself a JSON string whose
                // url is taken. With one image, image_url_2 is stored as null; without an images
                // array the exception is swallowed and neither column is written.
                JSONArray jsonArray = content.optJSONArray("images"); //先获取发帖的图片
                String images[] = new String[2];
                int length = (jsonArray.length() > 2 ? 2 : jsonArray.length());
                for (int i = 0; i < length; i++) {
                    String optString = jsonArray.optString(i);
                    String raw = new JSONObject(optString).optString("url");
                    images[i] = raw;
                }
                cv.put("image_url_1", images[0]);
                cv.put("image_url_2", images[1]);
            } catch (Exception e) {
            }
            // If content is not valid JSON, the content and both image columns are all left out.
            cv.put("content", text);
        } catch (Exception e) {
        }
        JSONObject user = object.optJSONObject("user");
        if (user != null) {
            cv.put("areas_of_expertise", user.optString("areas_of_expertise"));
            cv.put("head_icon", user.optString("head_icon"));
            cv.put("user_id", user.optString("id"));
            cv.put("location", user.optString("location"));
            cv.put("nick_name", user.optString("nick_name"));
            cv.put("nick_name", user.optString("nick_name"));
            cv.put("medal_image", user.optString("badge_icon"));
            cv.put("user_title", user.optString("title"));
            cv.put("user_role", user.optString("role_id"));
            cv.put("user_medal", user.optString("badge_icon"));
            cv.put("quote_reply_id", user.optString("gender"));
        }
        //存在引用回复的时候
        String string = object.optString("quote_content");// 本次回复哪一条回复
        // A quoted reply is handled like the reply's own content: up to two image URLs and the
        // text, plus the quoted user's id, nickname and role from quote_user.
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject quotObject = new JSONObject(string);
                String text = quotObject.optString("text"); //使用text字段
                try {
                    JSONArray jsonArray = quotObject.optJSONArray("images"); //先获取发帖的图片
                    String images[] = new String[2];
                    int length = (jsonArray.length() > 2 ? 2 : jsonArray.length());
                    for (int i = 0; i < length; i++) {
                        String optString = jsonArray.optString(i);
                        String raw = new JSONObject(optString).optString("url");
                        images[i] = raw;
                    }
                    cv.put("quote_image_url_1", images[0]);
                    cv.put("quote_image_url_2", images[1]);
                } catch (Exception e) {
                }
                cv.put("quote_text", text);
                JSONObject quote_user = object.optJSONObject("quote_user");
                if (quote_user != null) {
                    cv.put("quote_user_id", quote_user.optString("id"));
                    cv.put("quote_user_nickname", quote_user.optString("nick_name"));
                    cv.put("quote_user_role", quote_user.optString("role_id"));
                }
            } catch (Exception e) {
            }

        }
        cv.put("list_ids", cv.getAsString("reply_id"));
        return cv;
    }


    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // After a successful share, the server is notified by a request with no listener, and the
        // activity result is set to 10 for the screen that opened it.
        ToastUtils.show(mContext, "分享成功");

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_session_key", UserManager.getCurrentUser().userToken);
        params.put("topic_id", mTag);
        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/share_topic.json", params, null, false);

        mContext.setResult(10);
    }

    /**
     * A failed or cancelled share only shows a toast; nothing is sent to the server.
     */
    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        ToastUtils.show(mContext, "分享失败");
    }

    @Override
    public void onCancel(Platform platform, int i) {
        ToastUtils.show(mContext, "取消分享");
    }


    /**
     * 分享
     */
    private void showShareDialog() {
        // Builds the share sheet from the header fields of the last loadFinish: the topic title
        // and URL, the first image of the stored summary JSON or else a default image path, and
        // the body text collected by addContent. Errors while reading the picture are swallowed
        // and leave mHeadImage unchanged.
        Cursor cursor = null;
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(mHeadTitle);
        oks.setTitleUrl(mHeadUrl);
        oks.setUrl(mHeadUrl);
        try {
            cursor = mContext.getContentResolver().query(ProviderContract.Topic.contentUri, null, "topic_id=?", new String[]{mTag}, null);
            if (cursor.moveToNext()) {
                String summary = cursor.getString(cursor.getColumnIndex("images"));
                JSONObject object = new JSONObject(summary);
                JSONArray images = object.optJSONArray("images");
                if (images != null) {
                    // Only the first image's url is used.
                    mHeadImage = images.optJSONObject(0).optString("url");
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!TextUtils.isEmpty(mHeadImage))
            oks.setImageUrl(mHeadImage);
        else
            oks.setImagePath(AppConfig.shareImagePath);
        // Topics with no text part, such as image-only bodies, share a fixed fallback text.
        String text = mTextContent == null ? null : mTextContent.toString();
        if (TextUtils.isEmpty(text)) {
            mTextContent = new StringBuilder();
            mTextContent.append("图片分享");
        }
        oks.setText(mTextContent.toString());
        oks.setSite("示例社区");
        oks.setVenueName("示例社区");
        oks.setUrl(mHeadUrl);
        oks.setSiteUrl(mHeadUrl);
        // 直接分享帖子
        try {
            // The custom entry opens ShareActivity with the same fields after a login check. If
            // decoding its logo runs out of memory, the entry is left out.
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.valrara);
            oks.setCustomerLogo(logo, "示例社区好友", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (null != mContext && CommonUtils.checkLogin(mContext)) {
                        Intent intent = new Intent(mContext, ShareActivity.class);
                        intent.putExtra("id", mTag);
                        intent.putExtra("type", "web");
                        intent.putExtra("title", mHeadTitle);
                        intent.putExtra("image", mHeadImage);
                        intent.putExtra("content", mTextContent.toString());
                        intent.putExtra("url", mHeadUrl);
                        startActivity(intent);
                        mContext.setResult(10);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
        }

        // Share results arrive in onComplete, onError and onCancel.
        oks.setCallback(this);

        // 启动分享GUI
        oks.show(mContext);
    }

    /**
     * Callback from InputFragment.ForumClickListener; it only opens the share sheet.
     */
    @Override
    public void shareClick() {
        showShareDialog();
    }


    @Override
    public void clickExtend(View view, boolean isPositionA) {
        // Works like clickReport, but the dialog also offers liking and gets isPositionA. Here the
        // like goes through onSuccessListener, which changes the stored row only after the server
        // answers, unlike clickPraise.
        int position = (Integer) view.getTag();
        if (position >= 0 && position < mCursor.getCount()) {
            if (mCursor.moveToPosition(position)) {
                String userId = mCursor.getString(mCursor.getColumnIndex("user_id"));
                final String content = mCursor.getString(mCursor.getColumnIndex("content"));
                final String replyId = mCursor.getString(mCursor.getColumnIndex("reply_id"));
                // The praised state is captured when the dialog opens, so the like item sends
                // cancel if the reply was liked at that moment.
                final boolean replyPraised = mCursor.getInt(mCursor.getColumnIndex("praised")) == 1;
                ForumDialog dialog;
                if (TextUtils.equals(userId, UserManager.getUserId())) {
                    dialog = new ForumDialog(mContext, isPositionA, true, false);
                } else
                    dialog = new ForumDialog(mContext, isPositionA, false, false);
                final String finalUserId = userId;
                dialog.setOnItemClickListener(new ForumDialog.OnItemClickListener() {
                    @Override
                    public void onLikeClick(View view) {
                        //点赞
                        String reply_id = replyId;
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("reply_id", reply_id);
                        params.put("platform", "2");
                        params.put("user_session_key", UserManager.getUserToken());
                        boolean praised = replyPraised;
                        if (praised) {
                            params.put("op", "cancel");
                        }
                        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/support_topic.json", params, onSuccessListener, false);
                    }

                    @Override
                    public void onOneselfClick(View view) {
                        if (TextUtils.equals(finalUserId, UserManager.getUserId())) {
                            deleteReply(replyId);
                        } else {
                            showReportDialog(finalUserId);
                        }
                    }

                    @Override
                    public void onCopyClick(View view) {
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(content);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onKeyBoardStateChange(int state) {
        // 软键盘收起且输入框为空时，恢复默认提示
        if (-2 == state && mInputFragment.getDot().getVisibility() != View.VISIBLE
                && TextUtils.isEmpty(mInputFragment.getmEditText().getText().toString()) && mInputFragment != null) {
            // Clearing the quote id means the next send carries no quote_id.
            mInputFragment.setQuote(null, "请输入评论...");
        }
    }

    /**
     * 发送评论
     */
    @Override
    public void send(String content) {
        // Returns when not logged in or detached. The input is cleared before the content is
        // checked, so an empty or {} message is dropped with only a toast.
        if (!CommonUtils.checkLogin(mContext) || mContext == null || mInputFragment == null) {
            return;
        }
        mInputFragment.clear();
        if (TextUtils.isEmpty(content) || content.equals("{}")) {
            ToastUtils.show(mContext, "发送内容不能为空");
            return;
        }
        String session = UserManager.getUserToken();
        if (CommonUtils.checkLogin(mContext)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_session_key", session);
            params.put("topic_id", this.mTag);
            // A quote set by clickComment is sent as quote_id, and the response goes to
            // onReplySuccessListener.
            String quoteId = mInputFragment.getQuoteId();
            if (!TextUtils.isEmpty(quoteId))
                params.put("quote_id", quoteId);
            params.put("content", content);
            params.put("platform", "2");
            TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/topics/reply_topic.json", params, onReplySuccessListener, true);
        }
    }


    protected void playVoice(String url, final int length) {
        // A non-positive length does nothing. A clip that is already playing is stopped and a
        // fresh player is made, and any pending countdown message is removed before a new one
        // starts.
        if (length <= 0)
            return;
        Bundle bundle;
        if (mPlayer == null) {
            mPlayer = new AudioPlayer(mContext);
        }
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer = new AudioPlayer(mContext);
        }
        mHandler.removeMessages(0);
        mVoiceRes = R.drawable.icon_play_receive;
        mVoiceLengthText.setText(String.valueOf(length) + "”");
        mVoiceButton.setImageResource(mVoiceRes);
        mPlayer.play(url);
        // Starts a countdown with one step per second: the message carries the remaining and total
        // length and the label and button to update, and mHandler reposts it until it reaches
        // zero.
        Message msg = Message.obtain();
        bundle = new Bundle();
        bundle.putInt("length", length);
        bundle.putInt("allLength", length);
        msg.setData(bundle);
        msg.what = 0;
        msg.obj = new Object[]{mVoiceLengthText, mVoiceButton};
        mHandler.sendMessageDelayed(msg, 1000);
        // The static play icon is swapped for the frame animation, which starts at once.
        mVoiceButton.setImageResource(R.drawable.anim_frame_receive_play);
        AnimationDrawable drawable1 = (AnimationDrawable) mVoiceButton.getDrawable();
        drawable1.start();
    }


    /**
     * 停止语音播放并复位显示
     */
    private void resetPlay(final int length) {
        // Removes every pending handler message, which ends the countdown, then stops and drops
        // the player and shows the full length again.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.stop();
        }
        mPlayer = null;
        if (mVoiceLengthText != null && mVoiceButton != null) {
            mVoiceLengthText.setText(String.valueOf(length) + "”");
            mVoiceButton.setImageResource(R.drawable.icon_play_receive);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also forwarded to the input fragment.
        super.onActivityResult(requestCode, resultCode, data);
        if (mInputFragment != null) {
            mInputFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 处理返回按钮
     *
     * @return 输入框是否处理了返回事件
     */
    public boolean onBackPressed() {
        // Returns the input fragment's answer, or false when there is no input fragment.
        if (mInputFragment != null)
            return mInputFragment.onBackPressed();
        return false;
    }

    @Override
    public void onDestroy() {
        // Pending countdown messages are removed before the views go away, and playback stops.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null)
            mPlayer.stop();
        super.onDestroy();
    }

    /**
     * Drives the voice countdown. Each message holds the remaining length, the total and an array
     * of label and button; the handler subtracts one, then either shows the new value and reposts
     * after one second or, at zero, restores the total and the play icon and drops the player.
     * Example: length 3 shows 2 after one second and 1 after two, and at three seconds shows 3
     * again with the play icon.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Object[] objects = (Object[]) msg.obj;
            boolean isReceive = data.getBoolean("isReceive");
            int length = data.getInt("length") - 1;
            if (length <= 0) {
                if (objects.length == 2) {
                    Object object = objects[0];
                    Object object1 = objects[1];
                    if (object != null && object instanceof TextView) {
                        ((TextView) object).setText(data.get("allLength") + "”");
                    }
                    if (object1 != null && object1 instanceof ImageView) {
                        ((ImageView) object1).setImageResource(R.drawable.icon_play_receive);
                    }
                }
                mPlayer = null;
            } else {
                Bundle bundle = new Bundle();
                if (objects.length == 2) {
                    Object object = objects[0];
                    if (object != null && object instanceof TextView) {
                        ((TextView) object).setText(String.valueOf(length) + "”");
                    }
                }
                bundle.putInt("length", length);
                bundle.putInt("allLength", data.getInt("allLength"));
                bundle.putBoolean("isReceive", isReceive);
                Message build = Message.obtain();
                build.setData(bundle);
                build.what = 0;
                build.obj = objects;
                mHandler.sendMessageDelayed(build, 1000);
            }
        }
    };

    @Override
    protected void refresh() {
        // Clears the body's image list so the reloaded body collects its URLs afresh.
        super.refresh();
        mUrlArray.clear();
    }

}
