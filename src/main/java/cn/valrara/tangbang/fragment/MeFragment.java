/*
 * Shows the signed-in user's personal center: a toolbar with a message button and a daily sign-in
 * button, a profile header (avatar, gender, title badge, nickname, number) and rows of entries
 * that open other screens. setupViews requests the task list, builds the toolbar, stores the
 * header views in static fields so the static setters can refresh them from elsewhere, then fills
 * the name and requests the center statistics. Three ApiResponseListener fields handle the
 * task-list, statistics and sign-in responses; the sign-in handler requests the task list again,
 * and the task-list handler writes tasks to the mission provider and derives mIsSigned and the
 * right-button icon from them. onActivityResult refreshes the message dot on every return, then
 * dispatches avatar picking, cropping, QR scan and sign-in results by request code. onDestroyView
 * clears the static header views so the static setters turn into no-ops until the next setupViews.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.FriendSearchConditionActivity;
import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.MissionProcessActivity;
import cn.valrara.tangbang.activity.MyFavoriteActivity;
import cn.valrara.tangbang.activity.MyLikeActivity;
import cn.valrara.tangbang.activity.MyRecordTypeActivity;
import cn.valrara.tangbang.activity.MyShareEarnPointsActivity;
import cn.valrara.tangbang.activity.MyTopicActivity;
import cn.valrara.tangbang.activity.PersonalInfo2Activity;
import cn.valrara.tangbang.activity.ProfessionalInfoActivity;
import cn.valrara.tangbang.activity.SettingActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.activity.WebViewActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.BitmapFileUtil;
import cn.valrara.tangbang.util.SessionManager;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.listener.UploadListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the avatar and the entry rows; onClick tells them
 * apart by view id.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key read in onCreate: true shows the message button on the left of the toolbar,
     * false shows a back arrow that finishes the host activity.
     */
    public static final String ARG_IS_PERSONAL_CENTER = "is_personal_center";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: camera
     * capture, gallery before KitKat (IMAGE_REQUEST_CODE) or from KitKat on (SELECT_PIC_KITKAT),
     * and crop (RESULT_REQUEST_CODE).
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int DATA_MODIFY_BACK = 100;
    public static final String EXTRA_RESULT = "select_result";
    private static final String IMAGE_FILE_NAME = "face.jpg";
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int REQUEST_GET_IMAGE = 201;
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * Used when opening the mission screen from me_points; any non-cancelled return under this
     * code marks the user as signed in onActivityResult.
     */
    private static final int RESULT_SIGN = 300;
    /**
     * Scan results come back with a "scan_result" string extra, which onActivityResult routes to a
     * user profile or a web page.
     */
    public static final int SCAN_CODE = 131;
    private static final int SELECT_PIC_KITKAT = 3;
    /**
     * Evaluated once at class load; on API 19 and above initFragmentToolbar adds top padding equal
     * to the status bar height so the toolbar contents sit below the status bar.
     */
    private static final boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= 19; // 4.4 及以上
    private Toolbar mToolbar;
    private TextView mCenterTitleView;
    private ImageView mLeftImg;
    /**
     * Stays true until setupViews finishes, so onHiddenChanged does not repeat the refresh that
     * setupViews has just started.
     */
    private boolean mIsFirstTime = true;
    /**
     * Header views are static so the static setters can run without a fragment instance; they are
     * assigned in setupViews and set back to null in onDestroyView, which is why every static
     * setter checks for null first.
     */
    private static ImageView mPersonIcon;
    private static ImageView mIvMedal; // 头衔图标
    private static ImageView mSex; // 性别图标
    private static TextView mNickname;
    private static TextView mTvTDDNum;// 糖大大号码
    /**
     * Both widths are twice the matching dimension resource in pixels, set in setupViews.
     */
    private static int sImageWidth;
    private static int mMedalWidth; // 头衔宽度
    TextView mTvLike;
    TextView mTvForum;
    TextView mTvReply;

    /**
     * True once the task list reports status "2" for task "1" or the mission screen returns under
     * RESULT_SIGN; clickRightButton checks it to avoid sending a second sign-in request.
     */
    boolean mIsSigned ;
    ImageView mRightImg;
    /**
     * The default is replaced in onCreate by the value stored in the arguments.
     */
    boolean isPersonalCenter =  true;//是否需要显示左边按钮


    /**
     * Packs the layout resource under "layoutResId" next to the mode flag; the Bundle capacity of
     * 2 matches those two entries, and a null argument throws NullPointerException when putBoolean
     * unboxes it.
     */
    public static MeFragment newInstance(Boolean isPersonalCenter) {
        MeFragment fragment = new MeFragment();
        Bundle bundle = new Bundle(2);
        bundle.putInt("layoutResId", R.layout.fragment_me_layout);
        bundle.putBoolean(MeFragment.ARG_IS_PERSONAL_CENTER, isPersonalCenter);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance; any
        // other construction makes this line throw.
        isPersonalCenter = getArguments().getBoolean(ARG_IS_PERSONAL_CENTER);

    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {

        // The task-list response handler writes to mRightImg, which initFragmentToolbar assigns on
        // the next line.
        getMission();

        initFragmentToolbar(rootView);

        // Example: a dimension of 40px stores 80 in sImageWidth.
        sImageWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.leftFragment_head_width) * 2;
        mMedalWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.topic_medal_width) * 2;
        mPersonIcon = (ImageView) rootView.findViewById(R.id.person_icon);
        mIvMedal = (ImageView) rootView.findViewById(R.id.iv_medal);
        mSex = (ImageView) rootView.findViewById(R.id.sex_icon);
        mNickname = (TextView) rootView.findViewById(R.id.tv_name);
        mTvTDDNum = (TextView) rootView.findViewById(R.id.tv_tdd_num);
        mPersonIcon.setOnClickListener(this);
        mTvLike = (TextView) rootView.findViewById(R.id.tv_my_like);
        mTvForum = (TextView) rootView.findViewById(R.id.tv_my_topic);
        mTvReply = (TextView) rootView.findViewById(R.id.tv_my_reply);

        rootView.findViewById(R.id.me_detail).setOnClickListener(this);
        rootView.findViewById(R.id.me_records).setOnClickListener(this);
        rootView.findViewById(R.id.me_topics).setOnClickListener(this);
        rootView.findViewById(R.id.me_reply).setOnClickListener(this);
        rootView.findViewById(R.id.me_like).setOnClickListener(this);
        rootView.findViewById(R.id.me_shared).setOnClickListener(this);
        rootView.findViewById(R.id.me_points).setOnClickListener(this);
        rootView.findViewById(R.id.me_expert_record).setOnClickListener(this);
        rootView.findViewById(R.id.me_setting).setOnClickListener(this);
        rootView.findViewById(R.id.me_draft).setOnClickListener(this);
        rootView.findViewById(R.id.me_earn_points).setOnClickListener(this);
        rootView.findViewById(R.id.me_friend).setOnClickListener(this);

        // setNameView also refreshes avatar, gender and badge; setPersonDetail then fetches the
        // like, topic and reply counts, and clearing mIsFirstTime afterwards lets later showings
        // refresh through onHiddenChanged.
        setNameView();
        setPersonDetail();
        mIsFirstTime = false;
    }

    /**
     * 初始化Toolbar
     */
    private void initFragmentToolbar(View rootView) {
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The empty title keeps the Toolbar from showing its own text; the centered TextView
        // carries the title instead.
        mToolbar.setTitle("");
        // Together with onCreateOptionsMenu clearing the menu, this keeps the host activity's
        // options out; the toolbar shows only the menu it inflates itself.
        setHasOptionsMenu(true);

        if (IS_IMMERSIVE_STATUS_BAR) {//4.4
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
            mToolbar.setPadding(0, statusBarHeight, 0, 0);
        }

        mCenterTitleView = (TextView) rootView.findViewById(R.id.toolbar_title);
        mToolbar.inflateMenu(R.menu.menu_main);
        // Items are taken by position, so this depends on menu_main listing the search item first
        // and the second item next; both are hidden, leaving only the image buttons visible.
        MenuItem menuTdd=mToolbar.getMenu().getItem(1);
        menuTdd.setVisible(false);
        MenuItem searchItem = mToolbar.getMenu().getItem(0);
        searchItem.setVisible(false);

        mLeftImg = (ImageView) rootView.findViewById(R.id.toolbar_left_img);

        mRightImg = (ImageView) rootView.findViewById(R.id.toolbar_right_img);


        // Logged in: the right icon follows mIsSigned, and the left icon is a message button (with
        // or without the dot) or a back arrow depending on the mode. Logged out: both buttons are
        // hidden.
        if (UserManager.getCurrentUser().isLogin()) {
            mRightImg.setImageResource(mIsSigned ? R.drawable.my_unsign : R.drawable.my_sign);
            if (isPersonalCenter) {
                // Same mapping as in onActivityResult and changeMessageDot: showDot true gives
                // icon_message, false gives icon_message_notice.
                if (showDot()) {
                    mLeftImg.setImageResource(R.drawable.icon_message);
                } else {
                    mLeftImg.setImageResource(R.drawable.icon_message_notice);
                }
            } else {
                mLeftImg.setImageResource(R.drawable.back_bk);
            }


        } else {
            mRightImg.setVisibility(View.GONE);
            mLeftImg.setVisibility(View.GONE);
        }
        mCenterTitleView.setText("个人中心");


        mLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In personal-center mode a logged-in tap opens FragmentTitleActivity with ID 10
                // for a result, so the dot is refreshed when the user comes back; a logged-out tap
                // does nothing. In back mode the host activity is finished.
                if (isPersonalCenter) {
                    if (UserManager.getCurrentUser().isLogin()) {
                        Intent intent = new Intent(mContext, FragmentTitleActivity.class);
                        intent.putExtra("ID", 10);
                        startActivityForResult(intent, 201);
                    }
                } else {
                    mContext.finish();
                }
            }
        });
        mRightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is attached only to the right image, so the switch always matches
                // toolbar_right_img.
                switch (v.getId()) {
                    case R.id.toolbar_right_img:

                        clickRightButton();
                        break;
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing before super keeps the host activity's menu items out of this fragment's
        // screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * When already signed, only a toast is shown; otherwise task "1" is executed with the session
     * key, and mSignListener handles the reply.
     */
    public void clickRightButton() {

        if (mIsSigned) {
            ToastUtils.show(mContext, "亲，您已经签到过了");
        } else {
            Map<String, String> params_add = new HashMap<>();
            params_add.put("user_session_key", UserManager.getSessionKey());
            // Must match the task id that mApiResponseListener2 looks for when it decides the
            // sign-in state.
            params_add.put("id", "1");//传入task_id
            TangApi.sendRequest(mContext, "https://api.healthapp.example/im/api/v1/tasks/execute_task.json", params_add,
                    mSignListener, false);
        }
    }

    /**
     * Fetches the user's task list; mApiResponseListener2 stores the tasks and updates the sign-in
     * button. Called from setupViews and again after a successful sign-in.
     */
    public void getMission() {
        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getSessionKey());
        TangApi.sendRequest(mContext, "https://api.healthapp.example/im/api/v1/tasks/list_user_task.json", params,
                mApiResponseListener2, false);
    }


    /**
     * 个人中心详情
     */
    private void setPersonDetail() {
        // Offline, the method returns without a toast and the counts keep their previous text.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getSessionKey());

        TangApi.sendRequest(mContext, "https://api.healthapp.example/im/api/v1/users/query_user_center.json", params,
                mPersonResponseListener, false);
    }

    /**
     * Refreshes the header and counts each time the fragment becomes visible while logged in,
     * except on the first showing, which setupViews has already handled.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (UserManager.getCurrentUser().isLogin()) {
                if (!mIsFirstTime) {
                    setNameView();
                    setPersonDetail();
                }
            }
        }
    }

    /**
     * 设置用户头像
     */
    public static void setHeadView() {

        // Returns early when the view is destroyed or nobody is logged in, so other screens can
        // call it at any time.
        if (mPersonIcon == null)
            return;
        if (!UserManager.getCurrentUser().isLogin())
            return;
        // Gender "1" picks the male default; any other value, including null or empty, picks the
        // female default.
        int defaultIcon = TextUtils.equals(UserManager.getCurrentUser().gender, "1") ?
                R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
        String head = UserManager.getCurrentUser().head;
        // An empty value or the literal text "null" shows the default icon; otherwise Glide loads
        // the address center-cropped and falls back to the default if loading fails.
        if (!TextUtils.isEmpty(head) && !head.equals("null")) {
            Glide.with(TangApp.instance)
                    .load(head)
                    .centerCrop()
                    .error(defaultIcon)
                    .into(mPersonIcon);
        } else {
            mPersonIcon.setImageResource(defaultIcon);
        }
    }

    /**
     * 设置用户性别
     */
    public static void setSex() {
        // Same guards as setHeadView: no view or no login returns without change.
        if (mSex == null)
            return;
        if (!UserManager.getCurrentUser().isLogin())
            return;
        // An empty gender hides the icon; any other value shows it, with "1" picking the male
        // drawable as the fallback.
        if (!TextUtils.isEmpty(UserManager.getCurrentUser().gender)) {
            mSex.setVisibility(View.VISIBLE);

            int defaultIcon = TextUtils.equals(UserManager.getCurrentUser().gender, "1") ?
                    R.drawable.person_icon_sex_male : R.drawable.person_icon_sex_female;
            String head = UserManager.getCurrentUser().gender;
            if (!TextUtils.isEmpty(head) && !head.equals("null")) {
                Glide.with(TangApp.instance)
                        .load(head)
                        .centerCrop()
                        .error(defaultIcon)
                        .into(mSex);
            } else {
                mSex.setImageResource(defaultIcon);
            }
        } else {
            mSex.setVisibility(View.GONE);
        }

    }

    /**
     * 设置用户头衔
     */
    public static void setMedalView() {
        // When the badge value is empty or "null", the method returns and the view keeps whatever
        // image it already had.
        if (mIvMedal == null)
            return;
        if (!UserManager.getCurrentUser().isLogin())
            return;
        String medalImage = UserManager.getCurrentUser().medalImage;
        if (!TextUtils.isEmpty(medalImage) && !medalImage.equals("null")) {
            Glide.with(TangApp.instance).load(medalImage).into(mIvMedal);
        }

    }

    /**
     * 设置昵称
     */
    public static void setNameView() {
        // A destroyed nickname view skips only the text; the three setters below still run and do
        // their own null checks.
        if (mNickname != null) {
            if (!UserManager.getCurrentUser().isLogin()) {
                mNickname.setText("未登录");
            } else {
                String nick_name = UserManager.getCurrentUser().nick_name;
                String tdNum = UserManager.getCurrentUser().no;
                // An empty nickname falls back to the user id, e.g. nick_name "" and id "1024"
                // shows "1024".
                if (TextUtils.isEmpty(nick_name)) {
                    nick_name = UserManager.getUserId();
                }
                mNickname.setText(nick_name);
                mTvTDDNum.setText("糖大大号:" + tdNum);
            }
        }

        // 加载头像、性别和头衔

        setHeadView();
        setSex();
        setMedalView();

    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri 图片资源位置
     */
    public void startPhotoZoom(Uri uri) {
        // A null uri is only logged and no crop screen is opened.
        if (uri == null) {
            // 压缩的图片不存在
            Log.i("tag", "The uri is not exist.");
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            // From KitKat on, the picked content uri is turned into a file path through
            // BitmapFileUtil and passed to the crop intent as a file uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String path = BitmapFileUtil.getRealPath(mContext, uri);
                intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
            // 设置裁剪
            intent.putExtra("crop", "true");
            // aspectX aspectY是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX outputY是裁剪图片宽高
            intent.putExtra("outputX", 200);//200
            intent.putExtra("outputY", 200);//200
            // Asks the crop activity to return the cropped image in the result intent instead of
            // writing a file.
            intent.putExtra("return-data", true);
            // The crop result returns under RESULT_REQUEST_CODE, whose case in onActivityResult
            // only breaks.
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        }
    }

    /**
     * Handles the task list: each task becomes a ContentValues row, the rows are bulk-inserted
     * into the mission provider, and the inserted rows are then scanned for task "1" to set the
     * sign-in icon and flag.
     */
    protected ApiResponseListener mApiResponseListener2 = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {

            if (response != null) {
                // Assumes the response always has a "result" object; only status "OK" (any case)
                // is processed.
                if ("OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))) {
                    // If TangApp.instance is null the caught NullPointerException leaves resolver
                    // null, so nothing is stored and the sign-in state stays as it was.
                    ContentResolver resolver = null;
                    try {
                        resolver = TangApp.instance.getContentResolver();
                    } catch (NullPointerException e) {

                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray tasks_arr = data.optJSONArray("tasks");

                        int _len = tasks_arr.length();
                        ContentValues[] cvs = new ContentValues[_len];
                        for (int i = 0; i < _len; i++) {

                            JSONObject task = tasks_arr.optJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("id", task.optString("task_id"));
                            cv.put("current_times", task.optString("times"));
                            cv.put("status", task.optString("status"));
                            // Only the first row of the batch carries update=true.
                            if (i == 0) {
                                cv.put("update", true);
                            }
                            cvs[i] = cv;

                        }
                        if (resolver != null) {

                            // The sign-in state is updated only when bulkInsert reports at least
                            // one row written.
                            if (resolver.bulkInsert(ProviderContract.Mission.contentUri, cvs) > 0) {
                                for (ContentValues cv : cvs) {
                                    // "id" "1" 签到任务
                                    if (TextUtils.equals(cv.get("id").toString(), "1")) {
                                        isContaintSign = true;
                                        if (!TextUtils.equals("2", cv.get("status").toString())) {
                                            mRightImg.setImageResource(R.drawable.my_sign);
                                            mIsSigned = false;
                                        } else {
                                            mRightImg.setImageResource(R.drawable.my_unsign);
                                            mIsSigned = true;
                                        }
                                    }

                                }
                                // When no task in the inserted batch has id "1", the button falls
                                // back to the not-signed state.
                                if (!isContaintSign) {
                                    mRightImg.setImageResource(R.drawable.my_sign);
                                    mIsSigned = false;

                                }

                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onFail(String error) {

        }
    };
    /**
     * Instance field shared with mApiResponseListener2, which sets it when a task list contains
     * task "1".
     */
    boolean isContaintSign = false;


    /**
     * Fills the like, topic and reply counts from the user-center query and stores the badge level
     * and id in preferences.
     */
    protected ApiResponseListener mPersonResponseListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {

            if (response != null) {
                if ("OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))) {
                    JSONObject data = response.optJSONObject("data");
                    // A missing or empty "data" object shows a retry toast; a non-OK status shows
                    // nothing.
                    if (data != null && data.length() != 0) {
                        String focus_topics = data.optString("focus_topics");
                        // optInt returns 0 for missing keys, e.g. 3 supported replies and 4 liked
                        // topics show "7", and a missing key on both sides shows "0".
                        String liked_nums = String.valueOf(data.optInt("supported_topic_replies") + data.optInt("liked_topics"));
                        String created_topics = data.optString("created_topics"); //话题
                        String replied_nums = data.optString("replied_nums");
                        String badge_nums = data.optString("badge_nums");  //已获得勋章数目
                        String badge_id = data.optString("badge_id");  //勋章id
                        String level = data.optString("level");
                        // If the count views are not set, both the text update and the preference
                        // writes below are skipped.
                        if (mTvLike!=null&&mTvForum != null && mTvReply != null) {
                            mTvLike.setText(liked_nums);
                            mTvForum.setText(created_topics);
                            mTvReply.setText(replied_nums);
                            PrefHelper.putString2(mContext, "prefs_medal_level", level);
                            PrefHelper.putString2(mContext, "prefs_medal_id", badge_id);

                        }

                    } else {
                        ToastUtils.show(mContext, "获取个人信息失败，稍后重试");
                    }
                }
            }
        }

        @Override
        public void onFail(String error) {
            // Network or request failures show a toast; the counts keep their previous text.
            ToastUtils.show(mContext, "个人信息失败，稍后重试");
        }
    };

    /**
     * On success the button is first set to my_sign, then the task list is requested again so the
     * final icon and mIsSigned come from the server's task status.
     */
    protected ApiResponseListener mSignListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {
            if (response != null) {
                if ("OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))) {
                    mRightImg.setImageResource(R.drawable.my_sign);
                    getMission();
                }
            }
        }

        @Override
        public void onFail(String error) {

        }
    };

    /**
     * After an avatar upload, the returned address becomes the user's head in memory and in
     * preferences, and the profile is pushed with setUserInfo; when that call succeeds, cached
     * topic and user rows are updated and the header is redrawn.
     */
    private UploadListener mUploadListener = new UploadListener() {
        @Override
        public void onSuccess(final String result, String filePath) {

            try {
                UserManager.getCurrentUser().head = result;
                // 保存用户新头像到sharedpreference
                PrefHelper.putString2(mContext, "prefs_head_icon", result);
                TangApi.setUserInfo(mContext, UserManager.getCurrentUser(), new ApiResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers) {
                        if (isSuccess(response)) {
                            ContentResolver resolver = TangApp.instance.getContentResolver();
                            ContentValues cv = new ContentValues(1);
                            cv.put("user_head", UserManager.getCurrentUser().head);
                            // Rewrites the avatar column on every cached topic row owned by the
                            // current user so lists show the new head.
                            resolver.update(ProviderContract.Topic.contentUri, cv, "user_id=?",
                                    new String[]{UserManager.getUserId()});
                            // The same ContentValues is reused; clearing it drops user_head before
                            // the User2 table's head_icon column is written.
                            cv.clear();
                            cv.put("head_icon", UserManager.getCurrentUser().head);
                            resolver.update(ProviderContract.User2.contentUri, cv, "user_id=?",
                                    new String[]{UserManager.getUserId()});
                            ToastUtils.showLong(mContext, R.string.update_success);
                            setHeadView();
                            setMedalView();
                            setSex();
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (mContext != null)
                            ToastUtils.show(mContext, "上传失败：" + error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String result, String filePath) {
            if (mContext != null)
                ToastUtils.show(mContext, "上传失败：" + result);
            Log.d("upload", "IResponseUploadListener onFail:" + result);
        }
    };


    /**
     * Returns true only for status "OK". Code "4014" clears the SessionManager caches and opens
     * the login screen with show_dialog; any other failure shows the server message. Both failure
     * paths return false.
     */
    public boolean isSuccess(JSONObject response) {
        JSONObject result = response.optJSONObject("result");
        if (!"OK".equalsIgnoreCase(result.optString("status"))) {
            String error = result.optString("message");
            String code = result.optString("code");
            if (code.equals("4014")) {
                SessionManager.cacheList.clear();
                SessionManager.cacheMap.clear();
                Intent intent2 = new Intent(mContext, LoginNewActivity.class);
                intent2.putExtra("show_dialog", true);
                startActivity(intent2);
            } else {
                ToastUtils.show(mContext, error);
            }

            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the badge is refreshed here; name, avatar and counts refresh in setupViews and
        // onHiddenChanged.
        setMedalView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static fields stops them from keeping the destroyed views, and through them
        // the activity, alive, and makes the static setters return early until setupViews runs
        // again.
        mPersonIcon = null;
        mIvMedal = null;
        mSex = null;
        mNickname = null;
        mTvTDDNum = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs before the result code check, so the message dot is refreshed even when the
        // launched screen was cancelled.
        if (mLeftImg != null && isPersonalCenter) {
            mLeftImg.setImageResource(showDot() ? R.drawable.icon_message : R.drawable.icon_message_notice);
        }

        // 0 is Activity.RESULT_CANCELED, so every cancelled request returns here before the
        // switch.
        if (resultCode == 0) {
            return;
        }
        switch (requestCode) {
            case CAMERA_REQUEST_CODE: // 拍照
                // The camera was told to write face.jpg at the external storage root, so the crop
                // starts from that file; without mounted storage only a toast is shown.
                if (hasSdcard()) {
                    File PHOTO_DIR = Environment.getExternalStorageDirectory();
                    startPhotoZoom(Uri.fromFile(new File(PHOTO_DIR, IMAGE_FILE_NAME)));
                } else {
                    ToastUtils.showLong(mContext, "未找到存储卡，无法存储照片！");
                }
                break;
            case IMAGE_REQUEST_CODE: // 4.4以前则使用从相册选取头像
                // Both gallery codes crop the uri returned by the picker; the KitKat split only
                // changes how startPhotoZoom resolves the path.
                startPhotoZoom(data.getData());
                break;
            case SELECT_PIC_KITKAT: // 4.4及其以后则使用从相册选取头像
                startPhotoZoom(data.getData()); // 获得图片的uri
                break;
            case RESULT_REQUEST_CODE: // 取得裁剪后的图片
                break;
            // Returning from the profile screen redraws avatar and gender, which that screen may
            // have changed.
            case DATA_MODIFY_BACK:
                setHeadView();
                setSex();
                break;
            case SCAN_CODE:
                // If the text contains the site prefix and an "=", f[1] (the text between the
                // first and second "=") is used as the friend id, e.g. "...?uid=42" opens the
                // profile of "42"; any other text opens WebViewActivity with content_id 1004 and
                // the raw result.
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("scan_result");
                    String[] f = result.split("=");
                    if (result.contains("http://www.healthapp.example") && f.length > 1) {
                        Intent intent = new Intent(mContext, UserDetailActivity.class);
                        intent.putExtra("friend_id", f[1]);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebViewActivity.class);
                        intent.putExtra("content_id", 1004);
                        intent.putExtra("result", result);
                        startActivity(intent);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    ToastUtils.show(mContext, "无结果"); // Handle scan intent error
                }
                break;
            // Any non-cancelled return from the mission screen marks the user as signed, without a
            // new task-list request.
            case RESULT_SIGN:

                if (mRightImg != null) {
                    mRightImg.setImageResource(R.drawable.my_unsign);
                }
                mIsSigned = true;

                break;
        }
    }

    /**
     * 检查是否存在SDCard
     *
     * @return
     */
    protected boolean hasSdcard() {
        // Only the fully mounted state counts as usable; read-only or shared storage returns
        // false.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * The order fixes the dialog indices: 0 is the gallery and 1 is the camera.
     */
    private String[] items = new String[]{"图库", "拍照"};

    /**
     * 显示修改头像的对话框
     */
    private void showSettingFaceDialog() {
        new AlertDialog.Builder(getActivity()).setTitle("图片来源")
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*");
                                // Choosing the request code by API level lets onActivityResult
                                // tell the two gallery paths apart.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                                } else {
                                    startActivityForResult(intent, SELECT_PIC_KITKAT);
                                }
                                break;
                            case 1:
                                Intent intentFromCapture = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                // 判断存储卡是否可以用，可用进行存储
                                if (hasSdcard()) {
                                    File PHOTO_DIR = Environment
                                            .getExternalStorageDirectory();
                                    intentFromCapture.putExtra(
                                            MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(new File(PHOTO_DIR,
                                                    IMAGE_FILE_NAME)));
                                }
                                startActivityForResult(intentFromCapture,
                                        CAMERA_REQUEST_CODE);
                                break;
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_image_left:
                if (isPersonalCenter) {
                    startActivity(new Intent(getActivity(), FriendSearchConditionActivity.class));
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.me_detail:
                // Professional users ("1") open ProfessionalInfoActivity, everyone else
                // PersonalInfo2Activity; both are started for DATA_MODIFY_BACK so the header
                // refreshes on return.
                startActivityForResult(new Intent(mContext, (TextUtils.equals("1", UserManager.getCurrentUser().professional)) ? ProfessionalInfoActivity.class : PersonalInfo2Activity.class).putExtra("userId", UserManager.getUserId()),DATA_MODIFY_BACK);
                break;
            case R.id.me_topics:
                // 我的话题
                startActivity(new Intent(mContext, MyTopicActivity.class).putExtra("type", 3002));
                break;
            case R.id.me_reply:
                // 我的回复
                startActivity(new Intent(mContext, MyTopicActivity.class).putExtra("type", 3003));
                break;
            case R.id.me_like:
                startActivity(new Intent(mContext, MyLikeActivity.class));
                break;
            case R.id.me_shared:
                startActivity(new Intent(mContext, MyFavoriteActivity.class));
                break;
            case R.id.me_draft:
                // 草稿箱
                startActivity(new Intent(mContext, MyTopicActivity.class).putExtra("type", 3004));
                break;
            case R.id.me_points:
                // 积分任务
                startActivityForResult(new Intent(mContext, MissionProcessActivity.class), RESULT_SIGN);
                break;
            case R.id.me_records:
                // 我的记录
                startActivity(new Intent(mContext, MyRecordTypeActivity.class).putExtra("userId", UserManager.getUserId()));
                break;
            case R.id.me_setting:
                // 设置
                startActivity(new Intent(mContext, SettingActivity.class));
                break;
            case R.id.me_friend:
                // 我的好友（我关注的人）
                startActivity(new Intent(getActivity(), FragmentTitleActivity.class).putExtra("ID", 2).putExtra("FollowOrFans", "follow"));
                break;
            case R.id.me_earn_points:
                startActivity(new Intent(mContext, MyShareEarnPointsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 获取小红点数据
     */
    private boolean showDot() {
        // Counts Message2 rows with new = "1" for the current user, using "0" when there is no
        // user id; any exception gives false, and the finally block closes the cursor on both the
        // return and the exception path.
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ProviderContract.Message2.contentUri, new String[]{"new"}, "new=? AND userId=?",
                    new String[]{"1", UserManager.getUserId() == null ? "0" : UserManager.getUserId()}, null);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Public so the host can update the dot after new messages arrive; it does nothing before the
     * toolbar exists or in back-arrow mode.
     */
    public void changeMessageDot() {
        if (mLeftImg == null || !isPersonalCenter) return;
        if (showDot()) {
            mLeftImg.setImageResource(R.drawable.icon_message);
        } else {
            mLeftImg.setImageResource(R.drawable.icon_message_notice);
        }
    }
}
