/*
 * Runs the screen for writing a forum post: a title, and a body in which images and emoticons sit
 * inline. The same screen publishes a new post, saves an edited one or saves a draft. Each inline
 * image is stored in the body text as an `<img src='…'/>` tag, and an ImageSpan covering that tag
 * draws the picture. Gallery and camera results come in through onActivityResult and are placed by
 * GetDrawableTask. A publish or save starts in checkTextImage, which collects the image paths from
 * the spans. checkResource and the upload listener then upload local files one at a time, swapping
 * each path for the returned URL, before send posts the JSON content. The listeners then update
 * the content provider and finish the activity.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.VoiceQuestionActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.ChannelItem;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import cn.valrara.tangbang.util.ImageUtils;
import cn.valrara.tangbang.util.Logger;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;
import android.os.AsyncTask;
import cn.valrara.tangbang.widget.CustomDialog;
import cn.valrara.tangbang.widget.VerticalImageSpan;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.model.ItemInfo;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.fragment.EmoFragment;
import com.support.libs.utils.EmoUtils;
import com.support.libs.utils.InputPanelDetector;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.listener.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicTopicFragment extends BaseFragment implements VoiceSendFragment.OnAudioSendListener, EmoFragment.EmoCallback, InputPanelDetector.OnButtonClickListener {

    /**
     * Values for mType. A zero type, meaning none was passed, makes onCreate finish the activity.
     */
    public final static int TYPE_PUBLIC_FORUM = 1;
    public final static int TYPE_EDIT_FORUM = 2;

    private int mType = 0;

    /**
     * Every camera capture writes to this one fixed path, so each new photo overwrites the last.
     * onActivityResult copies the decoded image to a uniquely named file before it is used.
     */
    private final static String CAMERA_PATH = AppConfig.tempDir + "tmp.jpg";

    /**
     * Argument keys read back in onCreate. ARG_IS_FORM_DRAFT is set only by the second newInstance
     * overload.
     */
    public final static String ARG_TYPE = "type";
    public final static String ARG_ID = "id";
    public final static String ARG_CATEGORY_ID = "category_id";
    public final static String ARG_LABEL = "label";
    public final static String ARG_TITLE = "title";
    public final static String ARG_TEXT = "text";
    public final static String ARG_IMAGES = "images";
    public final static String EXTRA_RESULT = "select_result";
    public final static String ARG_IS_FORM_DRAFT = "is_form_draft";

    private EditText mEditText;
    private TextView mTitleCenter;
    private TextView mSaveText;
    private int mCheckedId;
    private LinearLayout mInputPanel;
    private ImageView mAddPic;
    private ImageView mAddCamera;
    private ImageView mAddEmo;
    private ImageView mAddVoice;
    private ScrollView scrollview;
    private EmoFragment mEmoFragment;
    private Toolbar mToolbar;
    private TextView mRightPublic;
    /**
     * Label id from the arguments. Throughout the class it is compared with label 25, which hides
     * the save link, shows the voice button, skips the draft prompt and the save dialog, and is
     * sent as tag_id.
     */
    private int mCurLabel;
    /**
     * Body text as a plain string that includes the img tags. The upload listener rewrites the
     * local paths in it to uploaded URLs before send reads it.
     */
    private String mText;
    private String mTitle;
    private Drawable mDefaultDrawable;
    private int mDefaultDrawableWidth;
    private int mDefaultDrawableHeight;
    private File mCameraFile;
    /**
     * Local image paths still waiting to be uploaded. checkTextImage rebuilds this list, and the
     * upload listener removes each path as its upload succeeds.
     */
    private ArrayList<String> mImages;
    /**
     * A TreeMap keyed by the span's start offset, so send emits the images in the order they
     * appear in the text. Each value is a local path until its upload returns a URL.
     */
    private Map<Integer, String> mUploadImages;
    private Fragment mCurrentFragment;
    private EditText mTitleText;
    private InputPanelDetector mDetector;
    private String mId;
    private int mPosition;
    /**
     * mNeedCheckText is set in beforeTextChanged and acted on in onTextChanged. mReplaceText keeps
     * the watcher from acting again on its own corrective edits.
     */
    private boolean mReplaceText;
    private boolean mNeedCheckText;
    private int mScreenWidth;
    private String mCategoryId;
    private ArrayAdapter<ChannelItem> mLabelAdapter;
    private String mCurLabeName;
    private PopupWindow mForumPopupWindow;
    private LinearLayout mBackground;
    private int mPersonIconWidth;
    private int mDraftSize = 0;
    /**
     * When true, send posts to the draft endpoint instead of the topic endpoint. send clears it
     * after each request, so it must be set again before every draft save.
     */
    private boolean mIsDraft = false;
    /**
     * True when an existing draft is being edited. Saving it then does not raise the stored draft
     * count.
     */
    private boolean mIsFromDraft = false;//编辑草稿

    private static final int ACTION_REQUEST_GALLERY = 1000;
    /**
     * 相机的请求码
     */
    private static final int ACTION_REQUEST_CAMERA = 1001;

    // 添加图片
    private static final int REQUEST_GET_IMAGE = 202;
    // 是否是沉浸状态栏
    private final static boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /**
     * Packs every argument into a Bundle, including the layout id under layoutResId. onCreateView
     * looks all of its views up in the view returned by super.onCreateView. The draft flag is left
     * out, so getBoolean in onCreate reads false.
     */
    public static PublicTopicFragment newInstance(int type, String id, String categoryId, int label, String title, String text, ArrayList<String> images) {
        PublicTopicFragment fragment = new PublicTopicFragment();
        Bundle arg = new Bundle(10);
        arg.putInt("layoutResId", R.layout.fragment_publish_topic_layout2);
        arg.putInt(ARG_TYPE, type);
        arg.putInt(ARG_LABEL, label);
        arg.putString(ARG_TITLE, title);
        arg.putString(ARG_TEXT, text);
        arg.putString(ARG_ID, id);
        arg.putString(ARG_CATEGORY_ID, categoryId);
        arg.putStringArrayList(ARG_IMAGES, images);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Same as the overload above, but also records whether the post being opened comes from the
     * draft box.
     */
    public static PublicTopicFragment newInstance(int type, String id, String categoryId, int label, String title, String text, ArrayList<String> images, boolean isFormDraft) {
        PublicTopicFragment fragment = new PublicTopicFragment();
        Bundle arg = new Bundle(10);
        arg.putInt("layoutResId", R.layout.fragment_publish_topic_layout2);
        arg.putInt(ARG_TYPE, type);
        arg.putInt(ARG_LABEL, label);
        arg.putString(ARG_TITLE, title);
        arg.putString(ARG_TEXT, text);
        arg.putString(ARG_ID, id);
        arg.putString(ARG_CATEGORY_ID, categoryId);
        arg.putStringArrayList(ARG_IMAGES, images);
        arg.putBoolean(ARG_IS_FORM_DRAFT, isFormDraft);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Runs the save check, which either finishes the activity or asks whether to keep a draft. It
     * then returns false.
     */
    public boolean onBackPressed() {
        isNeedSave();
        return false;
    }

    /**
     * Picks the toolbar title text from whether the label equals the given one and from mType. It
     * hides menu items 0 and 1 and labels the right-hand text as publish or save according to the
     * type. Both toolbar controls lead to the same handlers as the back key and the publish flow.
     */
    private void initFragmentToolbar(View view, int label) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mRightPublic = (TextView) view.findViewById(R.id.tv_right_public);
        mToolbar.setTitle("");
        mTitleCenter = (TextView) view.findViewById(R.id.toolbar_title);
        if (mCurLabel == label) {
            mTitleCenter.setText(mType == TYPE_PUBLIC_FORUM ? "提问" : "问专家");
        } else {
            mTitleCenter.setText(mType == TYPE_PUBLIC_FORUM ? "" : "编辑帖子");
        }
        // With options menus enabled, onCreateOptionsMenu clears whatever the activity adds, so
        // only the toolbar's own inflated menu remains.
        setHasOptionsMenu(true);
        if (IS_IMMERSIVE_STATUS_BAR) {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
            mToolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        mToolbar.setNavigationIcon(R.drawable.back_bk);
        mToolbar.inflateMenu(R.menu.menu_main);
        mToolbar.getMenu().getItem(1).setVisible(false);
        if (mType == TYPE_PUBLIC_FORUM) {
            mRightPublic.setText("发布");
        } else {
            mRightPublic.setText("保存");
        }
        mToolbar.getMenu().getItem(0).setVisible(false);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickLeftButton();
            }
        });
        mRightPublic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickRightButton();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() on a zero type is only requested; the rest of onCreate still runs with the
        // remaining arguments.
        mType = getArguments().getInt(ARG_TYPE);
        mCurLabel = getArguments().getInt(ARG_LABEL);
        mId = getArguments().getString(ARG_ID);
        mTitle = getArguments().getString(ARG_TITLE);
        mText = getArguments().getString(ARG_TEXT);
        mCategoryId = getArguments().getString(ARG_CATEGORY_ID);
        mIsFromDraft = getArguments().getBoolean(ARG_IS_FORM_DRAFT);
        // Resolved through the content provider as soon as the label is known.
        mCurLabeName = getCurLabelName(mCurLabel);
        if (mType == 0)
            mContext.finish();
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mDefaultDrawable = getResources().getDrawable(R.drawable.topic_default_image);
        // The image width is the screen width minus a fixed margin, and the height keeps the
        // placeholder's aspect ratio. For example, a 1080 px screen with a 60 px cut gives 1020
        // px; a 400×300 placeholder then gives 1020*300/400 = 765 px. Multiplying before the
        // integer division keeps the rounding loss under one pixel.
        mDefaultDrawableWidth = mScreenWidth
                - getResources().getDimensionPixelOffset(R.dimen.topic_image_width_cut);
        mDefaultDrawableHeight = mDefaultDrawableWidth * mDefaultDrawable.getIntrinsicHeight() / mDefaultDrawable.getIntrinsicWidth();
        mDefaultDrawable.setBounds(0, 0, mDefaultDrawableWidth, mDefaultDrawableHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Label 25, parsed from text; it is the value mCurLabel is compared with below.
        final int label = CommonUtils.toInt("25");

        initFragmentToolbar(view, label);
        scrollview = (ScrollView) view.findViewById(R.id.scrollView);
        // 保存使用
        mSaveText = (TextView) view.findViewById(R.id.topic_save);
        // The save-as-draft link is hidden in label-25 mode.
        mSaveText.setVisibility(mCurLabel == label ? View.GONE : View.VISIBLE);
        mSaveText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty body blocks saving. It also needs an empty title, except in label-25
                // mode where the body alone counts. So a title with no body passes here unless the
                // label is 25.
                if (TextUtils.isEmpty(mEditText.getText().toString()) && (TextUtils.isEmpty(mTitleText.getText().toString()) || mCurLabel == label)) {
                    ToastUtils.show2(mContext, "你还没有填写内容");
                } else {
                    Editable editable = mEditText.getText();
                    mText = editable.toString().trim();
                    // Drops the newline that image insertion places before each tag, so the saved
                    // text has the tag right after the preceding text.
                    mText = mText.replace("\n<img", "<img");
                    checkTextImage(editable);
                    mIsDraft = true;
                    // With local images pending, checkResource starts the upload chain and send is
                    // called later from mUploadListener. Otherwise the draft is sent at once. The
                    // draft counter below is raised before the request finishes.
                    if (mImages != null && mImages.size() > 0) {
                        checkResource();
                    } else {
                        send();
                    }
                    // This save path adds one to the draft count only for a new draft, not for a
                    // draft being edited.
                    if (!mIsFromDraft) {
                        int draft_count = PrefHelper.getInt2(mContext, "draft_count", 0);
                        draft_count++;
                        PrefHelper.putInt2(mContext, "draft_count", draft_count);
                    }
                }
            }
        });
        // setOnClickListener makes the view clickable, so this call follows it to start the link
        // disabled. The text watchers enable it once either field has text.
        mSaveText.setClickable(false);
        scrollview.setHorizontalFadingEdgeEnabled(false);
        mEditText = (EditText) view.findViewById(R.id.topic_edit);

        //草稿
        mDraftSize = PrefHelper.getInt2(mContext, "draft_count", 0);
        // addContent has not run yet, so the body is still empty here. In practice the prompt
        // depends on a positive stored draft count, on this not being an opened draft, and on the
        // label not being 25.
        if (TextUtils.isEmpty(mEditText.getText().toString().trim()) && mDraftSize > 0 && !mIsFromDraft && mCurLabel != label) {
            CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
            builder.setMessage("您的草稿箱中还有" + mDraftSize + "封草稿！");
            builder.setTitle("提示");
            builder.setPositiveButton("前往", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 前往我的草稿
                    startActivity(new Intent(mContext, FragmentTitleActivity.class).putExtra("ID", 7));
                    getActivity().finish();
                }
            });
            builder.setNegativeButton("取消",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The body's minimum height is the screen height less a fixed dp allowance, which is
        // smaller in label-25 mode. At density 3 on a 1920 px screen, 170 dp = 510 px gives 1410
        // px.
        int height = mCurLabel == label ? 140 : 170;
        height = metrics.heightPixels - CommonUtils.dpToPx(mContext, height);
        mEditText.setMinimumHeight(height);
        mTitleText = (EditText) view.findViewById(R.id.topic_title);
        // 设置发布按钮为不可点击
        mRightPublic.setSelected(false);
        if (!TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mText) && checkContentEditText(mTitle, mText)) {
            mRightPublic.setSelected(true);
        }
        // 添加话题内容
        if (!TextUtils.isEmpty(mText))
            addContent(mText);
        if (!TextUtils.isEmpty(mTitle))
            mTitleText.setText(CommonUtils.createSpannableString(mContext, mTitle, (int) mTitleText.getTextSize()));
        // 标题输入监听
        mTitleText.addTextChangedListener(new TextWatcher() {
            // Keeps the publish state and the save link in step with the title. Either field
            // having text enables the link.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkContentEditText(s.toString(), mEditText.getText().toString())) {
                    mRightPublic.setSelected(true);
                } else {
                    mRightPublic.setSelected(false);
                }
                if (TextUtils.isEmpty(s.toString()) && TextUtils.isEmpty(mEditText.getText().toString())) {
                    mSaveText.setSelected(false);
                    mSaveText.setClickable(false);
                } else {
                    mSaveText.setSelected(true);
                    mSaveText.setClickable(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 话题内容
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks the publish rule against the new body text on every change.
                if (checkContentEditText(mTitleText.getText().toString(), s.toString())) {
                    mRightPublic.setSelected(true);
                } else {
                    mRightPublic.setSelected(false);
                }
                // This runs when beforeTextChanged found the cursor strictly inside an image tag.
                // The typed characters are moved past the tag's closing ">". For example, with a
                // tag spanning 0..14 and the cursor at 13, typing "x" gives "…/x>".
                // replace(13,15,">") restores "…/>", and inserting "x" at 14 puts it after the
                // tag.
                if (mNeedCheckText) {
                    if (!mReplaceText) {
                        mReplaceText = true;
                        CharSequence temp = s.subSequence(start, start + count);
                        mEditText.getText().replace(start, start + count + 1, ">");
                        mEditText.setSelection(start + 1);
                        mEditText.getText().insert(start + 1, temp);
                        scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
                // Both flags are cleared after every change, including the nested watcher calls
                // triggered by the replace and insert above.
                mReplaceText = false;
                mNeedCheckText = false;
                if (TextUtils.isEmpty(s.toString()) && TextUtils.isEmpty(mTitleText.getText().toString())) {
                    mSaveText.setSelected(false);
                    mSaveText.setClickable(false);
                } else {
                    mSaveText.setSelected(true);
                    mSaveText.setClickable(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!mReplaceText) {
                    if (checkText(mEditText)) {
                        mNeedCheckText = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // Key-down events return false, so the editor's own deletion happens then. On
                // key-up, doDelete additionally runs and the event is consumed.
                if (KeyEvent.KEYCODE_DEL == keyCode) {
                    if (KeyEvent.ACTION_UP == action) {// 仅在KeyUp中处理
                        doDelete((EditText) v);
                        return true;
                    }
                }
                return false;
            }
        });

        mInputPanel = (LinearLayout) view.findViewById(R.id.fragment_container);
        mInputPanel.setVisibility(View.GONE);
        mAddEmo = (ImageView) view.findViewById(R.id.radio_btn_emo);
        mAddPic = (ImageView) view.findViewById(R.id.radio_btn_pic);
        mAddCamera = (ImageView) view.findViewById(R.id.radio_btn_camera);
        mAddVoice = (ImageView) view.findViewById(R.id.radio_btn_voice);

        // 特定机型隐藏拍照按钮
        String androidId = Build.MODEL;
        // The camera button is hidden on one specific device model, read from Build.MODEL.
        if (!TextUtils.isEmpty(androidId) && TextUtils.equals("SM-N9008", androidId)) {
            mAddCamera.setVisibility(View.GONE);
        } else {
            mAddCamera.setVisibility(View.VISIBLE);
        }

        // The voice button and its click handler are wired only in label-25 mode, and the button
        // is visible only for a new post.
        if (mCurLabel == label) {
            mAddVoice.setVisibility(mType == TYPE_PUBLIC_FORUM ? View.VISIBLE : View.GONE);
            mAddVoice.setOnClickListener(this);
        }
        if (IS_IMMERSIVE_STATUS_BAR) {
            // The detector is bound to the title editor and the camera and picture buttons. Their
            // clicks arrive through onButtonClick, which passes the detector on so the panel can
            // be hidden.
            mDetector = InputPanelDetector.with(mContext).setPanel(mInputPanel).bindEditText(mTitleText).addButton(mAddCamera).addButton(mAddPic).build();
            mDetector.setOnButtonClickListener(this);
        } else {
            mAddPic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFragmentItem(mAddPic.getId(), null);
                }
            });
            mAddCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFragmentItem(mAddCamera.getId(), null);
                }
            });
        }
        // 按配置隐藏拍照按钮
        if (AppConfig.isSamsung) {
            View btncamera = view.findViewById(R.id.radio_btn_camera);
            btncamera.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Request code 100 starts the voice question screen. onActivityResult finishes this activity
     * when that screen returns result code 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_btn_voice:
                startActivityForResult(new Intent(mContext, VoiceQuestionActivity.class), 100);
                break;
            default:
                break;
        }
    }

    /**
     * Labels of 3 or more, and label 0, are looked up as label 15. Only other values, such as 1
     * and 2, are queried as given. Returns null when no row matches or the query throws.
     */
    private String getCurLabelName(int label) {
        if (label >= 3 || label == 0) {
            label = 15;
        }
        Cursor cursor = null;
        String labelName = null;
        try {
            cursor = mContext.getContentResolver().query(ProviderContract.Label.contentUri, null, "label_id=?", new String[]{String.valueOf(label)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                labelName = cursor.getString(cursor.getColumnIndex("label_name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return labelName;
    }

    /**
     * Builds a ChannelItem from the current cursor row's label_id, label_name and selected
     * columns. The cursor must already be positioned on a row.
     */
    private ChannelItem getItem(Cursor cursor) {
        ChannelItem item = new ChannelItem();
        item.setId(cursor.getInt(cursor.getColumnIndex("label_id")));
        item.setName(cursor.getString(cursor.getColumnIndex("label_name")));
        item.setSelected(cursor.getInt(cursor.getColumnIndex("selected")));
        return item;
    }

    /**
     * Sets the window's alpha, so 0.6 dims the whole activity behind the guide popup and 1
     * restores it.
     */
    private void changeBackground(Float backgroundAlpha) {
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = backgroundAlpha;
        mContext.getWindow().setAttributes(lp);
    }

    /**
     * Both the camera and the gallery use REQUEST_GET_IMAGE. onActivityResult tells them apart by
     * whether any result data came back. When called from the detector, its panel is hidden first.
     */
    private void setFragmentItem(int checkedId, InputPanelDetector detector) {
        switch (checkedId) {
            case R.id.radio_btn_camera:
                if (detector != null) {
                    detector.hidePanel();
                }
                // The capture is written to CAMERA_PATH. The temp directory is created first, and
                // a failure while creating it is ignored.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mCameraFile = new File(CAMERA_PATH);
                try {
                    File outFileDir = new File(AppConfig.tempDir);
                    if (!outFileDir.exists()) {
                        outFileDir.mkdirs();
                    }
                } catch (Exception e) {
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
                startActivityForResult(intent, REQUEST_GET_IMAGE);
                break;
            case R.id.radio_btn_pic:
                if (detector != null) {
                    detector.hidePanel();
                }
                startActivityForResult(new Intent(mContext, MultiImageSelectorActivity.class)
                                .putExtra("select_count_mode", 0)
                                .putExtra("show_camera", false)
                                .putExtra("center_title", getString(R.string.picture))
                        ,
                        REQUEST_GET_IMAGE);
                break;
            default:
                break;
        }
    }

    /**
     * 删除点击表情,或者会动退一格
     */
    private boolean doDelete(EditText editText) {
        try {
            int backspaceSize = 1;
            int start = editText.getSelectionStart();
            String text = editText.getText().toString();
            if (start > text.length()) {
                start = text.length();
            }
            // 判断是否可以整个删除字符串
            if (start > 0) {
                String result = text.substring(start - backspaceSize, start);
                if ("]".equals(result)) {
                    int subString = text.substring(0, start).lastIndexOf("[");
                    if (start - subString < 6) {
                        return true;
                    }
                } else {
                    if (deleteEditTextSpan(editText, start)) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error("Lib.Fragment", "failed to delete text:" + e.getMessage());
        }
        return false;
    }

    /**
     * 删除ImageSpan
     */
    private boolean deleteEditTextSpan(EditText editText, int selectPosition) {
        boolean result = false;
        int spanStart = 0;
        // 得到文本编辑器可编辑内容
        Spanned spanText = editText.getEditableText();
        // 得到文本编辑器内容返回所有ImageSpan的数组
        ImageSpan[] imageSpans = spanText.getSpans(0, spanText.length(), ImageSpan.class);
        // 通过反向循环找到选标位置对应的ImageSpan
        for (int i = imageSpans.length - 1; i >= 0; i--) {
            spanStart = spanText.getSpanStart(imageSpans[i]);
            int spanEnd = spanText.getSpanEnd(imageSpans[i]);
            if (selectPosition > spanStart && selectPosition <= spanEnd) {
                // 删除选标位置对应的ImageSpan
                mEditText.getText().delete(spanStart, spanEnd);
                result = true;
                break;
            }
        }
        try {
            if (result && TextUtils.equals("\n", mEditText.getText().subSequence(spanStart - 1, spanStart).toString())) {
                mEditText.getText().delete(spanStart - 1, spanStart);
                mEditText.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when the cursor is strictly inside a non-VerticalImageSpan image. For a span covering
     * 5..20, a cursor at 5 or 20 gives false and a cursor at 12 gives true.
     */
    private boolean checkText(EditText editText) {
        // 获取当前选标的位置
        int selectPosition = editText.getSelectionStart();
        // 得到文本编辑器可编辑内容
        Spanned spanText = editText.getEditableText();
        // 得到文本编辑器内容返回所有ImageSpan的数组
        ImageSpan[] imageSpans = spanText.getSpans(0, spanText.length(), ImageSpan.class);
        // 通过反向循环找到选选标位置对应的ImageSpan
        for (int i = imageSpans.length - 1; i >= 0; i--) {
            if (imageSpans[i] instanceof VerticalImageSpan) {
                continue;
            }
            int spanStart = spanText.getSpanStart(imageSpans[i]);
            int spanEnd = spanText.getSpanEnd(imageSpans[i]);
            if (selectPosition > spanStart && selectPosition < spanEnd) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when inserting emoticons. If the cursor touches or lies inside any image span, bounds
     * included, it returns that span's end so the insertion lands after the whole tag. Otherwise
     * it returns the cursor unchanged.
     */
    private int getSelectPosition(EditText editText) {
        // 获取当前选标的位置
        int selectPosition = editText.getSelectionStart();
        // 得到文本编辑器可编辑内容
        Spanned spanText = editText.getEditableText();
        // 得到文本编辑器内容返回所有ImageSpan的数组
        ImageSpan[] imageSpans = spanText.getSpans(0, spanText.length(), ImageSpan.class);
        // 通过反向循环找到选选标位置对应的ImageSpan
        for (int i = imageSpans.length - 1; i >= 0; i--) {
            int spanStart = spanText.getSpanStart(imageSpans[i]);
            int spanEnd = spanText.getSpanEnd(imageSpans[i]);
            if (selectPosition >= spanStart && selectPosition <= spanEnd) {
                return spanEnd;
            }
        }
        return selectPosition;
    }

    @Override
    public void OnAudioSend(String fileName, int voiceLabel) {

    }

    /**
     * Clears the activity's menu before the base class adds to it, leaving only the toolbar's own
     * items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Callback from InputPanelDetector. The button id selects camera or gallery, and the detector
     * is passed along so its panel is hidden.
     */
    @Override
    public void onButtonClick(View v, int checkedId) {
        setFragmentItem(v.getId(), mDetector);
    }

    @Override
    public void onEmoTouch() {

    }

    /**
     * Sends the delete key code through a spawned "input keyevent" process, so the deletion goes
     * through the same key handling as the soft keyboard. An IOException is only printed.
     */
    @Override
    public void onEmoDeleted() {
        try {
            Runtime.getRuntime().exec("input keyevent " + KeyEvent.KEYCODE_DEL);  //模拟按下删除键
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts into whichever editor has focus, drawing the emoticon 3 px larger than the text. The
     * result must stay under 20 characters for the title and 1000 for the body. A body of 995
     * characters takes a 4-character code, giving 999, but one of 996 does not. Any exception is
     * swallowed.
     */
    @Override
    public void onEmoSelected(ItemInfo item) {
        try {
            EditText et;
            if (mTitleText.hasFocus()) {
                et = mTitleText;
            } else {
                et = mEditText;
            }
            SpannableString ss = EmoUtils.createEmoSpannable(getActivity(), item.index, item.label, (int) et.getTextSize() + 3);
            int selectPosition = getSelectPosition(et);
            int length = et.getText().length();
            if (length + item.label.length() < (mTitleText.hasFocus() ? 20 : 1000)) {
                // An empty field is appended to, otherwise the emoticon goes at the position
                // getSelectPosition returns. The cursor is then placed after it.
                if (length != 0) {
                    et.getText().insert(selectPosition, ss);
                } else {
                    et.append(ss);
                }
                et.setSelection(ss.length() + selectPosition);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            String imagePath = null;
            // The camera is started with EXTRA_OUTPUT and returns no data, so null data means the
            // photo is in mCameraFile. Otherwise the first path picked in the gallery is used,
            // falling back to mCameraFile when no path was picked.
            if (data == null) {
                if (mCameraFile != null) {
                    imagePath = mCameraFile.getAbsolutePath();
                }
            } else {
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                if (images != null) {
                    imagePath = images.get(0);
                } else if (mCameraFile != null) {
                    imagePath = mCameraFile.getAbsolutePath();
                }
            }
            if (!TextUtils.isEmpty(imagePath)) {
                // Paths containing ".gif" are inserted as they are, with no decoding or re-saving.
                if (imagePath.contains(".gif")) {
                    addChooseImage(imagePath);
                    return;
                }
                Bitmap bitmap = null;
                try {
                    // Other images are decoded and saved as a new JPEG in the temp directory under
                    // the current time in milliseconds. The inserted tag therefore points at that
                    // copy, not at the picked file or the shared camera file. The decoded bitmap
                    // is recycled once it is saved.
                    bitmap = ImageUtils.decodeFile(imagePath);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        String path = AppConfig.tempDir + System.currentTimeMillis() + ".jpg";
                        CommonUtils.saveBitmap(path, bitmap);
                        addChooseImage(path);
                    } else {
                        ToastUtils.show(getActivity(), "获取图片失败!");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (bitmap != null)
                        bitmap.recycle();
                }
            }
        } else if (requestCode == 100 && resultCode == 1) {
            mContext.setResult(100);
            mContext.finish();
        }
    }

    /**
     * Does nothing before the view exists. It creates both image collections on first use, records
     * the path as pending upload, and focuses the body. The task then inserts a newline and the
     * image at the cursor position read at this moment.
     */
    public void addChooseImage(String imagePath) {
        if (mEditText == null)
            return;
        if (mImages == null) {
            mImages = new ArrayList<String>();
            mUploadImages = new TreeMap<Integer, String>();
        }
        mImages.add(imagePath);
        if (!mEditText.hasFocus()) {
            mEditText.requestFocus();
        }
        new GetDrawableTask(mEditText.getSelectionStart(), true).execute(imagePath);
    }

    private void closeSoftInput() {
        try {
            CommonUtils.hideSoftInput(mContext, mEditText);
            CommonUtils.hideSoftInput(mContext, mTitleText);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard from both editors so it does not stay open after the screen closes.
        // Failures are ignored.
        closeSoftInput();
    }

    /**
     * Loads an image off the main thread and returns a span for the editor. mLocal selects between
     * inserting at mInsertPosition for a new pick and overwriting an existing placeholder of equal
     * length when a saved post is loaded.
     */
    private class GetDrawableTask extends AsyncTask<String, Integer, SpannableString> {
        private int mInsertPosition;
        private boolean mLocal;

        public GetDrawableTask(int insertPosition, boolean local) {
            mInsertPosition = insertPosition;
            mLocal = local;
        }

        @Override
        protected SpannableString doInBackground(String... params) {
            String url = null;
            try {
                url = params[0];
                if (TextUtils.isEmpty(url))
                    return null;
                // Remote images are downloaded once into picDir, named by extractHeadIconName.
                // They are then decoded from that file.
                if (url.startsWith("http")) {
                    String temp = AppConfig.picDir + CommonUtils.extractHeadIconName(url);
                    if (!new File(temp).exists()) {
                        HttpUtils.downloadFile(TangApp.instance, url, temp);
                    }
                    url = temp;
                }
            } catch (Throwable e) {
                Logger.error("Lib.Fragment", "failed to load image");
                return null;
            }

            try {
                ImageCache imageCache = TangApp.instance.getImageCache();
                // Looks up the memory cache first. On a miss, the bitmap is decoded within the
                // screen's dimensions and added to the cache under the same path.
                BitmapDrawable drawable = imageCache.getBitmapFromMemCache(url);
                if (drawable == null) {
                    Resources res = getResources();
                    DisplayMetrics displayMetrics = res.getDisplayMetrics();
                    int maxImageWidth = displayMetrics.widthPixels;
                    int maxImageHeight = displayMetrics.heightPixels;
                    Bitmap bitmap = BitmapDecoder.decode(url, maxImageWidth, maxImageHeight, imageCache, false);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        imageCache.addBitmapToCache(url, bitmap, res);
                        drawable = new BitmapDrawable(res, bitmap);
                    }
                }
                if (drawable != null) {
                    // Scales the image to the fixed content width and keeps its aspect ratio. For
                    // example, a 600×900 image at a width of 1020 gets 1020*900/600 = 1530 px.
                    int imageHeight = mDefaultDrawableWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                    drawable.setBounds(0, 0, mDefaultDrawableWidth, imageHeight);
                    // The tag text uses params[0], the original argument, not the downloaded file
                    // path. For remote images the text therefore keeps the URL that send will
                    // post.
                    String msg = "<img src='" + params[0] + "'/>";
                    SpannableString spannableString = getDrawableSpannable(drawable, msg);
                    return spannableString;
                }
            } catch (Throwable t) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(SpannableString result) {
            if (result != null && mEditText != null) {
                Log.d("Lib.Fragment", "insert position:" + mInsertPosition + ",origin text:" + mEditText.getText().toString());
                try {
                    // A local pick gets a newline and then the span at the saved position. For a
                    // remote image, addContent appended a placeholder built from the same "<img
                    // src='url'/>" string, so replacing result.length() characters swaps exactly
                    // that placeholder. If the offset no longer fits, the span is appended at the
                    // end.
                    if (mLocal) {
                        mEditText.getText().insert(mInsertPosition, "\n");
                        mEditText.getText().insert(mInsertPosition + 1, result);
                        CommonUtils.showSoftInput2(mContext, mEditText);
                    } else {
                        mEditText.getText().replace(mInsertPosition, mInsertPosition + result.length(), result);
                    }
                } catch (Exception e) {
                    mEditText.append(result);
                }
            }
        }
    }

    /**
     * One ImageSpan covers the whole tag string, so the tag stays in the editable text while only
     * the drawable is shown. Returns null for an empty tag.
     */
    public SpannableString getDrawableSpannable(Drawable drawable, String msg) {
        SpannableString spannableString = null;
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        ImageSpan span = new ImageSpan(drawable);
        spannableString = new SpannableString(msg);
        spannableString.setSpan(span, 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Same length rule as checkContentEditText, but it tells the user which part fails. A short
     * title is reported before a short body. A title over 20 characters returns false with no
     * toast.
     */
    private boolean checkSelectEditText(String title, String content) {
        title = title.trim().replaceAll("\n", "");
        // The greedy pattern removes everything from the first "<" to the last ">" on each line.
        // "hi<img src='a'/>yo<img src='b'/>" becomes "hi", so only text outside tags counts toward
        // the 20 characters.
        content = content.trim().replaceAll("\\<.*\\>", "");
        content = content.replaceAll("\n", "");
        boolean flag = true;
        if (content.length() < 20 || title.length() < 2 || title.length() > 20) {
            flag = false;
            if (title.length() < 2) {
                ToastUtils.show(mContext, "标题请输入2-20个文字");
            } else if (content.length() < 20) {
                ToastUtils.show(mContext, "正文内容需不少于20个字");
            }
        }
        return flag;
    }

    // 标题2-20个字且正文不少于20个字时才可发布
    private boolean checkContentEditText(String title, String content) {
        // Newlines are stripped from both fields, and tags from the body, before the lengths are
        // compared.
        title = title.trim().replaceAll("\n", "");
        content = content.trim().replaceAll("\\<.*\\>", "");
        content = content.replaceAll("\n", "");
        boolean flag = true;
        if (content.length() < 20 || title.length() < 2 || title.length() > 20) {
            flag = false;
        }
        return flag;
    }

    /**
     * Leaves at once when title and body are both empty, or in label-25 mode. Otherwise it asks
     * whether to save a draft. Yes runs the same save path as the save link, and the activity then
     * closes from the draft listener once the request succeeds. No closes the activity.
     */
    private void isNeedSave() {
        final int label = CommonUtils.toInt("25");
        String title = mTitleText.getText().toString().trim();
        String content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content) || mCurLabel == label) {
            getActivity().finish();
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Editable editable = mEditText.getText();
                        mText = editable.toString().trim();
                        mText = mText.replace("\n<img", "<img");
                        checkTextImage(editable);
                        mIsDraft = true;
                        if (mImages != null && mImages.size() > 0) {
                            checkResource();
                        } else {
                            send();
                        }
                        if (!mIsFromDraft) {
                            int draft_count = PrefHelper.getInt2(mContext, "draft_count", 0);
                            draft_count++;
                            PrefHelper.putInt2(mContext, "draft_count", draft_count);
                        }
                    } else {
                        mContext.finish();
                    }
                }
            };
            DialogHelper.createAlertDialogWithButtons(mContext, "提示", getString(R.string.save_draft), getString(R.string.yes), getString(R.string.no), listener);
        }
    }

    /**
     * Rebuilds both image collections from the spans currently in the editor, so images deleted
     * from the text are no longer uploaded or sent. For "<img src='/sdcard/a.jpg'/>",
     * indexOf("src=")+5 = 10 and lastIndexOf("/>")-1 = 23, which yields "/sdcard/a.jpg" without
     * its quotes.
     */
    private void checkTextImage(Editable spanText) {
        ImageSpan[] imageSpans = spanText.getSpans(0, spanText.length(), ImageSpan.class);
        if (mImages == null) {
            mImages = new ArrayList<String>();
        }
        if (mUploadImages == null) {
            mUploadImages = new TreeMap<Integer, String>();
        }
        mImages.clear();
        mUploadImages.clear();
        for (ImageSpan imageSpan : imageSpans) {
            if (imageSpan instanceof VerticalImageSpan) {
                continue;
            }
            int spanStart = spanText.getSpanStart(imageSpan);
            int spanEnd = spanText.getSpanEnd(imageSpan);
            String temp = spanText.toString().substring(spanStart, spanEnd);
            if (temp.length() > 6) {
                int startIndex = temp.indexOf("src=") + 5;
                int endIndex = temp.lastIndexOf("/>") - 1;
                if (startIndex != -1 && endIndex > startIndex && endIndex < temp.length()) {
                    String url = temp.substring(startIndex, endIndex);
                    // Paths without "http" go to the upload list. Every URL, whether remote or
                    // local, is recorded by its span's start offset.
                    if (!url.contains("http")) {
                        mImages.add(url);
                    }
                    mUploadImages.put(spanStart, url);
                } else {
                    Logger.error("Lib.Fragment", "url failed:" + temp);
                }
            }
        }
    }

    public void clickLeftButton() {
        isNeedSave();
    }

    /**
     * Normalizes mText the same way the save paths do. A publish state that is already selected
     * skips the validation that shows toasts.
     */
    public void clickRightButton() {
        Editable editable = mEditText.getText();
        mText = editable.toString().trim();
        mText = mText.replace("\n<img", "<img");
        String title = mTitleText.getText().toString().trim();
        if (mRightPublic.isSelected()) {
            requestPublic(editable);
        } else {
            if (checkSelectEditText(title, mText)) {
                requestPublic(editable);
            }
        }
    }

    /**
     * Local images are uploaded first and send runs when the last upload finishes. Without them
     * the post goes out immediately.
     */
    private void requestPublic(Editable editable) {
        checkTextImage(editable);
        if (mImages != null && mImages.size() > 0) {
            checkResource();
        } else {
            if (mText.contains("<img") && mUploadImages != null && mUploadImages.size() == 0) {
            }
            send();
        }
    }

    /**
     * Starts the upload of only the first local path and returns false. It returns true when
     * nothing needed uploading. The upload listener calls it again, so with [a, b] it uploads a,
     * then b, and then send runs.
     */
    public boolean checkResource() {
        boolean result = true;
        if (mImages != null && mImages.size() > 0) {
            for (String temp : mImages) {
                if (temp.startsWith("http")) {
                    continue;
                }
                upload(temp);
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Builds {"text": mText, "images": [{"url": …}]} with the images in text order from the
     * TreeMap. mIsDraft selects the topic or draft endpoint. In both cases the request is
     * fire-and-forget here and completes in the matching listener.
     */
    public void send() {
        String title = mTitleText.getText().toString().trim();
        JSONObject contentObj = new JSONObject();
        try {
            contentObj.put("text", mText);
        } catch (Exception e) {
            ToastUtils.show(mContext, "文本内容转换错误");
            TangApi.logError();
            return;
        }
        int imageCount = mUploadImages == null ? 0 : mUploadImages.size();
        if (imageCount != 0) {
            JSONArray imagesArr = new JSONArray();
            Iterator<Map.Entry<Integer, String>> it = mUploadImages.entrySet().iterator();
            while (it.hasNext()) {
                try {
                    Map.Entry<Integer, String> entry = it.next();
                    JSONObject img = new JSONObject();
                    img.put("url", entry.getValue());
                    imagesArr.put(img);
                } catch (JSONException e) {
                }
            }
            if (imagesArr.length() > 0)
                try {
                    contentObj.put("images", imagesArr);
                } catch (JSONException e) {
                }
        }

        // tag_id is "25" in label-25 mode and "0" otherwise.
        String tagId = "0";
        try {
            int label = CommonUtils.toInt("25");
            if (mCurLabel == label) {
                tagId = String.valueOf(mCurLabel);
            } else {
                tagId = "0";
            }
        } catch (Exception e) {
        }

        if (!mIsDraft) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("user_session_key", UserManager.getUserToken());
            map.put("tag_id", tagId);
            map.put("content", contentObj.toString());
            map.put("title", title);
            map.put("html", "1");
            map.put("platform", "2");
            // A set mId is sent as note_id with its first character removed, such as "D123"
            // becoming "123". Ids without "D" are also sent unchanged as id, for the edit case.
            String t = mId;
            if (!TextUtils.isEmpty(mId))
                map.put("note_id", mId.substring(1));
            if (!TextUtils.isEmpty(mId) && !mId.contains("D"))
                map.put("id", mId);
            TangApi.sendRequest(mContext, "https://api.forum.example/im/api/v1/topics/create_topic.json",
                    map, onSuccessListener, true);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("user_session_key", UserManager.getUserToken());
            String t = mId;
            // Draft ids begin with "D" (see onDraftSuccessListener), so removing the first
            // character sends the numeric part.
            if (!TextUtils.isEmpty(mId))
                map.put("id", mId.substring(1));
            map.put("content", contentObj.toString());
            map.put("title", title);
            map.put("tag_id", tagId);
            TangApi.sendRequest(mContext, "https://api.forum.example/im/api/v1/note/create_topic_notes.json",
                    map, onDraftSuccessListener, true);

        }
        // Cleared as soon as the request is queued, so a later publish uses the topic endpoint
        // unless a save path sets the flag again.
        mIsDraft = false;
    }

    /**
     * On success, stores the draft as one row in the TopicIds table and closes the screen. The row
     * holds the title, the text and the current user's profile fields. A failed result shows the
     * server's result.message as a toast, and a transport failure is only logged.
     */
    ApiResponseListener onDraftSuccessListener = new ApiResponseListener() {

        @Override
        public void onFail(String error) {
            Log.d("http", "error:" + error);
        }

        @Override
        public void onResponse(JSONObject jsonObj, Map<String, String> map) {
            if (TangApi.isResultOk(jsonObj)) {
                ContentValues[] valuesArray = new ContentValues[1];
                ContentValues values = new ContentValues();
                values.put("category_id", !TextUtils.isEmpty(mCategoryId) ? mCategoryId : "15");
                String topicId = mId;
                // A new draft gets the id "D" plus the current millis. An edited draft keeps mId.
                // The same value goes into list_ids, which onSuccessListener matches to delete the
                // draft once it is published.
                topicId = TextUtils.isEmpty(mId) ? ("D" + System.currentTimeMillis()) : topicId;
                values.put("create_time", CommonUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                values.put("topic_id", topicId);
                values.put("title", mTitleText.getText().toString().trim());
                values.put("content", mText);
                NewUser user = UserManager.getCurrentUser();
                values.put("areas_of_expertise", user.areas_of_expertise);
                values.put("head_icon", user.head);
                values.put("user_id", user.userId);
                values.put("location", user.location);
                values.put("nick_name", user.nick_name);
                values.put("user_title", user.title);
                values.put("list_ids", values.getAsString("topic_id"));
                values.put("list_type", 1000);
                values.put("category_type", "123");
                valuesArray[0] = values;
                if (mContext.getContentResolver() != null) {
                    int deleteRows = mContext.getContentResolver().bulkInsert(ProviderContract.TopicIds.contentUri, valuesArray);
                    if (deleteRows > 0) {
                    }
                }
                mContext.finish();
            } else {
                String message = jsonObj.toString();
                message = jsonObj.optJSONObject("result").optString("message");
                ToastUtils.show(mContext, message);
            }
        }
    };

    /**
     * On success for a new post, it sets result 100 and deletes the local draft row if the post
     * began as one. For an edit, it rewrites the cached Topic row from the title and content in
     * the map passed back with the response, whose keys match those send puts in the request.
     * Either way it shows a toast and finishes. A failed result shows the server message.
     */
    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onFail(String error) {
            Log.d("Lib.Fragment", "IResponseDraftListener onError:" + error);
        }

        @Override
        public void onResponse(JSONObject jsonObj, Map<String, String> map) {
            if (TangApi.isResultOk(jsonObj)) {
                switch (mType) {
                    case TYPE_PUBLIC_FORUM:
                        mContext.setResult(100);
                        if (!TextUtils.isEmpty(mId) && mId.contains("D")) {
                            mContext.getContentResolver().delete(ProviderContract.TopicIds.contentUri, "list_ids=?", new String[]{mId});
                        }
                        break;
                    case TYPE_EDIT_FORUM:
                        ContentValues values = new ContentValues();
                        String title = map.get("title");
                        try {
                            String content = map.get("content");
                            JSONObject obj = new JSONObject(content);
                            String text = obj.optString("text");
                            try {
                                JSONArray imagesArray = obj.optJSONArray("images");
                                // At most the first three image URLs are kept, in image_url_1..3.
                                // Missing slots stay null, so the columns for removed images are
                                // cleared.
                                String[] images = new String[3];
                                int length = imagesArray == null ? 0 : (imagesArray.length() > 3 ? 3 : imagesArray.length());
                                for (int i = 0; i < length; i++) {
                                    String image = imagesArray.optString(i);
                                    JSONObject imageObj = new JSONObject(image);
                                    images[i] = imageObj.optString("url");
                                }
                                values.put("image_url_1", images[0]);
                                values.put("image_url_2", images[1]);
                                values.put("image_url_3", images[2]);
                            } catch (Exception e) {
                            }
                            values.put("content", text);
                        } catch (Exception e) {
                        }
                        String topicId = map.get("id");
                        values.put("title", title);
                        ContentResolver cr = mContext.getContentResolver();
                        int row = cr.update(ProviderContract.Topic.contentUri, values, "topic_id=?", new String[]{topicId});
                        // Observers of the reply tables are notified only when a cached topic row
                        // was actually updated.
                        if (row > 0) {
                            cr.notifyChange(ProviderContract.ReplyIds.contentUri, null);
                            cr.notifyChange(ProviderContract.Reply.contentUri, null);
                        }
                        break;
                    default:
                        break;
                }
                ToastUtils.show(mContext, mType == TYPE_PUBLIC_FORUM ? "发表成功" : "保存成功");
                mContext.finish();
            } else {
                String message = jsonObj.toString();
                message = jsonObj.optJSONObject("result").optString("message");
                ToastUtils.show(mContext, message);
            }
        }
    };

    /**
     * Uploads one local file with the session token and platform "2". mUploadListener receives the
     * result, and the key it gets is matched against the local path.
     */
    public void upload(String resource) {
        String url = "https://api.forum.example/im/api/v1/others/file_upload.json";
        TangApi.uploadImage(mContext, url, UserManager.getUserToken(), "2", resource, mUploadListener);
    }

    private UploadListener mUploadListener = new UploadListener() {

        // Takes the path off the pending list, puts the returned URL in place of the path in the
        // first matching map entry and in mText, then uploads the next file or calls send.
        // Exceptions are swallowed, which stops the chain silently.
        @Override
        public void onSuccess(String result, String key) {
            try {
                mImages.remove(key);
                Iterator<Map.Entry<Integer, String>> it = mUploadImages.entrySet().iterator();
                while (it.hasNext()) {
                    try {
                        Map.Entry<Integer, String> entry = it.next();
                        String value = entry.getValue();
                        if (TextUtils.equals(value, key)) {
                            mUploadImages.put(entry.getKey(), result);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mText = mText.replace(key, result);
                if (mImages.size() > 0) {
                    checkResource();
                } else {
                    send();
                }
            } catch (Exception e) {
            }
            Log.d("Lib.Fragment", "IResponseUploadListener onSuccess:" + result);
        }

        // The chain stops on failure and the remaining paths stay pending. Pressing publish or
        // save again rebuilds the list through checkTextImage and starts over.
        @Override
        public void onFail(String error, String key) {
            if (mContext != null) {
                ToastUtils.show(mContext, "上传失败：" + error);
            }
        }
    };

    /**
     * The parameter shadows the field, so consuming the string here leaves the field untouched.
     * Text before each tag is appended with emoticons rendered, and each tag becomes a newline
     * plus a placeholder span. The map entries recorded here are replaced when checkTextImage
     * rebuilds the map before sending.
     */
    private void addContent(String mText) {
        if (!TextUtils.isEmpty(mText)) {
            mEditText.setText("");
        } else {
            return;
        }
        if (mText.contains("<img")) {
            int index = -1;
            while ((index = mText.indexOf("<img")) != -1) {
                String text;
                if (index != 0) {
                    text = mText.substring(0, index);
                    mEditText.append(CommonUtils.createSpannableString(mContext, text, (int) mEditText.getTextSize()));
                    mText = mText.substring(index, mText.length());
                    continue;
                }
                int startTag = index;
                // endTag points just past this tag's "/>". Cutting the string there, whether or
                // not a span was made, moves the loop on to the next tag.
                int endTag = mText.indexOf("/>") + 2;

                int startIndex = mText.indexOf("http");
                // The URL runs from the first "http" to the closing quote before this tag's "/>".
                // A tag with no such URL fails the check below and is dropped without a span.
                int endIndex = mText.indexOf("/>") - 1;

                if (startIndex != -1 && endIndex > startIndex) {
                    String url = mText.substring(startIndex, endIndex);
                    if (mUploadImages == null) {
                        mUploadImages = new TreeMap<Integer, String>();
                    }
                    mUploadImages.put(startTag, url);
                    String msg = "<img src='" + url + "'/>";
                    SpannableString spannableString = getDrawableSpannable(mDefaultDrawable, msg);
                    mEditText.append("\n");
                    // The task gets the current length, which is where the placeholder starts,
                    // before the placeholder is appended. It later replaces that exact range with
                    // the downloaded image.
                    new GetDrawableTask(mEditText.getText().length(), false).execute(url);
                    mEditText.append(spannableString);
                }
                mText = mText.substring(endTag, mText.length());
            }
            // Text after the last tag is appended last. For "Hi<img src='U'/>end" with U starting
            // with "http", the editor gets "Hi", a newline, the placeholder and then "end".
            if (!TextUtils.isEmpty(mText)) {
                mEditText.append(CommonUtils.createSpannableString(mContext, mText, (int) mEditText.getTextSize()));
            }
        } else {
            mEditText.append(CommonUtils.createSpannableString(mContext, mText, (int) mEditText.getTextSize()));
        }
    }


    // 显示语音提问的引导弹窗
    public void showGuidePopupWindow() {
        // Shown only in label-25 mode, only when the voice button exists, and only until the
        // voice_guide preference is set. It is set right after the first showing.
        boolean isShowGuide = PrefHelper.getBoolean2(mContext, "voice_guide", false);
        final int label = CommonUtils.toInt("25");
        if (mAddVoice != null && !isShowGuide && mCurLabel == label) {
            View view = View.inflate(mContext, R.layout.popu_voice_guide_layout, null);
            Button btn = (Button) view.findViewById(R.id.popup_voice_btn);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mForumPopupWindow.dismiss();
                }
            });
            // The popup is created once and reused, with a new content view set on each call. The
            // background drawable lets outside touches dismiss it.
            if (mForumPopupWindow == null) {
                mForumPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mForumPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mForumPopupWindow.setOutsideTouchable(true);
            }
            mForumPopupWindow.setContentView(view);
            mForumPopupWindow.showAtLocation(mAddVoice, Gravity.BOTTOM, 10, CommonUtils.dpToPx(mContext, 22.0F));
            mForumPopupWindow.update();
            PrefHelper.putBoolean2(mContext, "voice_guide", true);
            // Dims the activity while the guide is open. The dismiss listener, whether triggered
            // by the button or by an outside touch, restores full opacity.
            changeBackground(0.6f);
            mForumPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    changeBackground(1f);
                }
            });
        }
    }

}
