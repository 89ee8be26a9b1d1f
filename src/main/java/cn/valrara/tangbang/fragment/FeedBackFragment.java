/*
 * Shows the signed-in user's feedback history and lets them send new feedback text with up to two
 * attached images. History fetched from the server is parsed in resolveJson and bulk-inserted into
 * the feedback content provider. A cursor loader filtered by the user id reads those rows back for
 * the list adapter. Sending text alone posts it at once. With images, each picked file is
 * re-encoded to a temp JPEG and uploaded, and the upload listener collects the returned URLs into
 * a shared JSON payload, posting it only when the URL count matches the number of picked paths.
 * After a successful post the list reloads and the input box and picked images are cleared.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ImageActivity;
import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.adapter.FeedbackAdapter;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.listener.UploadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackFragment extends BaseCursorListFragment {

    /**
     * Intent extra key under which the image selector returns its list of chosen paths;
     * onActivityResult only ever uses the first entry.
     */
    public static final String EXTRA_RESULT = "select_result";

    /**
     * Upper bound on picked images: the add button opens the selector only while fewer than this
     * many paths are held.
     */
    private static final int MAX_IMG_COUNT = 2;

    /**
     * Request code passed when launching the image selector from the add button.
     */
    private static final int IMAGE_REQUEST_CODE = 0x7B;

    /**
     * 输入框
     */
    private EditText mInputBox;

    private TextView mSendButton;

    private ImageView mAddImage;

    /**
     * Original file paths of the images picked for the next send, kept without duplicates; its
     * size is the count the upload listener waits to reach before posting.
     */
    private ArrayList<String> localPathList;

    /**
     * Payload sent to createFeedback, holding a "text" string and, once uploads succeed, an
     * "images" array of url objects; created in createView and emptied by clearData.
     */
    private JSONObject mFeedBackData;

    /**
     * 传递 给后台的内容
     */
    private JSONArray mImageArray;

    /**
     * Strip for the picked image with view and delete actions; shown when an image is picked or
     * uploaded, hidden on delete, on reset, or when a failed upload leaves no picked paths.
     */
    private RelativeLayout mRlExtra;
    private TextView mTvDeletExtra;

    /**
     * Maps each temp upload file path to the original picked path, so a failure reported for the
     * temp file can remove the matching entry from localPathList.
     */
    private Map<String, String> mUploadPaths = new HashMap<String, String>();

    /**
     * Receives the result of each image upload started by setData; callbacks arrive once per
     * uploaded file, so two picked images give two callbacks.
     */
    private UploadListener mUploadListener = new UploadListener() {
        @Override
        public void onFail(String origin, String fail) {
            // mUploadPaths.remove(fail) yields the original path behind the failed temp file,
            // which is then dropped from the picked list; clearData also empties any URLs already
            // collected.
            localPathList.remove(mUploadPaths.remove(fail));
            clearData();
            if (mContext != null) {
                if (localPathList.size() == 0) {
                    mRlExtra.setVisibility(View.GONE);
                }
            }
            ToastUtils.show(mContext, "上传失败：" + origin);
        }

        @Override
        public void onSuccess(String successUrl, String min400Url) {
            mRlExtra.setVisibility(View.VISIBLE);
            try {
                // The text is read from the input box again on every success, so the posted text
                // is whatever the box holds when the last upload finishes.
                mFeedBackData.put("text", mInputBox.getText().toString().trim());
                // An empty URL adds nothing to the array, so that upload does not count toward the
                // total checked below.
                if (!TextUtils.isEmpty(successUrl)) {
                    JSONObject imgJsonObj = new JSONObject();
                    imgJsonObj.put("url", successUrl);
                    mImageArray.put(imgJsonObj);
                    mFeedBackData.put("images", mImageArray);
                }

                // Posts only after the last expected upload: with two picked paths the first
                // success leaves length 1 against size 2, and the second makes 2 == 2 and sends
                // both URLs in one request.
                if (mImageArray.length() == localPathList.size()) {
                    TangApi.createFeedback(mContext, mFeedBackData.toString(), UserManager.getUserToken(), new ApiResponseListener() {
                        @Override
                        public void onFail(String message) {

                        }

                        @Override
                        public void onResponse(JSONObject result, Map<String, String> header) {
                            if (isSuccess(result)) {
                                // After the reload, picked paths and collected URLs are emptied,
                                // so the next send starts with no images and a blank payload.
                                loadData(true, false);
                                resetInput();
                                localPathList.clear();
                                clearData();
                                if (mListView != null) {
                                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                                }
                                ToastUtils.show2(mContext, "感谢您的意见，我们会尽快回复哦！");
                            }
                        }
                    }, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replaces the URL array with an empty one and strips text and images from the payload;
     * mFeedBackData must already exist, which createView ensures.
     */
    private void clearData() {
        try {
            mImageArray = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mFeedBackData.remove("text");
        mFeedBackData.remove("images");
    }

    public static BaseCursorListFragment newInstance() {
        return newInstance(23, String.valueOf(23), R.layout.fragment_feedback_layout, new FeedBackFragment());
    }

    public FeedBackFragment() {
        localPathList = new ArrayList<String>();
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new FeedbackAdapter(mContext, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Selects only rows whose user_id equals the current user's id, so rows stored for another
        // account stay out of this list.
        return new CursorLoader(mContext, ProviderContract.Feedback.contentUri, null, "user_id=?",
                new String[]{UserManager.getUserId()}, null);
    }

    @Override
    protected void setEmptyDataView() {
        // Empty state uses a blank message; resolveJson also calls this when the server returns no
        // feedback.
        setEmptyView("");
    }

    @Override
    protected void createView(LayoutInflater inflater, View rootView) {
        rootView.setBackgroundResource(R.color.white);
        mAddImage = (ImageView) rootView.findViewById(R.id.add_pic);
        mAddImage.setOnClickListener(this);

        mSendButton = (TextView) rootView.findViewById(R.id.keyboard_send);
        mSendButton.setOnClickListener(this);

        mInputBox = (EditText) rootView.findViewById(R.id.InputBox);

        mRlExtra = (RelativeLayout) rootView.findViewById(R.id.rl_extra);
        mTvDeletExtra = (TextView) rootView.findViewById(R.id.delete_picture);
        View tvViewExtra = rootView.findViewById(R.id.view_picture);
        tvViewExtra.setOnClickListener(this);
        mTvDeletExtra.setOnClickListener(this);

        // Both JSON holders are created along with the views; clearData and both upload callbacks
        // expect them to be non-null.
        mImageArray = new JSONArray();
        mFeedBackData = new JSONObject();
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        // The session token is sent as user_session_key; the reply goes to the base class
        // listener.
        params.put("user_session_key", UserManager.getUserToken());
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/others/get_feed_back.json", params,
                mApiResponseListener, false);
    }

    /**
     * 设置图片
     */
    private void setData(ArrayList<String> imgPathList) {
        // Each path is decoded and re-saved as a JPEG in the temp dir, named by the current time
        // in milliseconds, and that copy is uploaded; a path that fails to decode is skipped and
        // gets no upload or callback.
        if (imgPathList.size() > 0) {
            for (String path : imgPathList) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    String filePath = AppConfig.tempDir + System.currentTimeMillis() + ".jpg";
                    CommonUtils.saveBitmap(filePath, bitmap);
                    mUploadPaths.put(filePath, path);
                    TangApi.uploadImage(mContext, "https://api.service.example/im/api/v1/others/file_upload.json",
                            UserManager.getUserToken(), "2", filePath, mUploadListener);
                }
            }
        }
    }

    @Override
    protected void itemClicked(Cursor cursor) {

    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            // optJSONArray gives null when "data" is missing or not an array; the length call then
            // throws and the catch below takes it.
            JSONArray dataArray = jsonObject.optJSONArray("data");
            int feedbackCount = dataArray.length();
            if (feedbackCount > 0) {
                ContentValues[] contentValues = new ContentValues[feedbackCount];
                for (int i = 0; i < feedbackCount; i++) {
                    JSONObject feedbackJson = dataArray.getJSONObject(i);
                    ContentValues cValues = new ContentValues();
                    cValues.put("msg_id", feedbackJson.optString("id"));
                    cValues.put("user_agent", feedbackJson.optString("user_agent"));
                    cValues.put("feedback_time", feedbackJson.optString("created_at"));
                    cValues.put("user_id", feedbackJson.optString("user_id"));
                    cValues.put("deleted", feedbackJson.optString("deleted"));
                    cValues.put("reply_status", feedbackJson.optString("status"));
                    cValues.put("reply_content", feedbackJson.optString("reply"));
                    // The content field is itself a JSON string: its text goes to feedback_content
                    // and its images array is stored as JSON text, e.g.
                    // {"text":"hi","images":[{"url":"u"}]} stores hi and [{"url":"u"}].
                    String content = feedbackJson.optString("content");
                    JSONObject contentJsonObj = new JSONObject(content);
                    cValues.put("feedback_content", contentJsonObj.optString("text"));
                    cValues.put("image", contentJsonObj.optString("images"));
                    contentValues[i] = cValues;
                }
                if (resolver != null) {
                    // All rows are written in one bulkInsert to the same URI the cursor loader
                    // reads from.
                    resolver.bulkInsert(ProviderContract.Feedback.contentUri, contentValues);
                }
            } else {
                setEmptyDataView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false in every case: rows inserted, no rows, or a parse failure.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is handled; the first selected path is appended unless it is already
        // picked, and the image strip is shown.
        if (resultCode != 0 && resultCode == FragmentActivity.RESULT_OK) {
            ArrayList<String> selectPicList = data.getStringArrayListExtra(EXTRA_RESULT);
            if (!localPathList.contains(selectPicList.get(0))) {
                localPathList.add(localPathList.size(), selectPicList.get(0));
            }
            mRlExtra.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keyboard_send: {
                String text = mInputBox.getText().toString().trim();

                if (TextUtils.isEmpty(text)) {
                    ToastUtils.show2(mContext, "内容为空，请写点什么吧");
                } else {
                    // With picked images the post waits for the upload listener; without them the
                    // text is posted directly below.
                    if (localPathList.size() > 0) {
                        setData(localPathList);
                    } else {
                        try {
                            mFeedBackData.put("text", text);
                            // Drops any leftover images entry so a text-only post carries no image
                            // URLs.
                            if (mImageArray.length() != 0) {
                                mFeedBackData.remove("images");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TangApi.createFeedback(mContext, mFeedBackData.toString(), UserManager.getUserToken(), new ApiResponseListener() {
                            @Override
                            public void onFail(String message) {

                            }

                            @Override
                            public void onResponse(JSONObject result, Map<String, String> header) {
                                if (isSuccess(result)) {
                                    loadData(true, false);
                                    if (mListView != null) {
                                        mLayoutManager.scrollToPositionWithOffset(0, 0);
                                    }
                                    resetInput();
                                    // Picked paths and the payload text are cleared only on
                                    // success, so a failed post keeps them for another try.
                                    localPathList.clear();
                                    mFeedBackData.remove("text");
                                    ToastUtils.show2(mContext, "感谢您的意见，我们会尽快回复哦！");
                                }
                            }
                        }, true);
                    }
                }
            }

            break;
            case R.id.add_pic: {
                // With a limit of 2, a third pick is refused and the toast text is formatted with
                // that limit.
                if (localPathList.size() < MAX_IMG_COUNT) {
                    startActivityForResult(new Intent(mContext, MultiImageSelectorActivity.class)
                                    .putExtra("select_count_mode", 0)
                                    .putExtra("center_title", getString(R.string.picture)),
                            IMAGE_REQUEST_CODE);
                } else {
                    String toast = String.format(getResources().getString(R.string.too_pictures), MAX_IMG_COUNT);
                    ToastUtils.show2(mContext, toast);
                }
            }
            break;
            case R.id.delete_picture: {
                // Clears every picked path at once and hides the strip.
                localPathList.clear();
                mRlExtra.setVisibility(View.GONE);
            }
            break;
            case R.id.view_picture: {
                // Opens the local image viewer with the whole picked list and its first path; this
                // expects at least one picked path, since get(0) throws on an empty list.
                startActivity(new Intent(mContext, ImageActivity.class).putExtra("isLocal", true).putStringArrayListExtra("urlArray", localPathList)
                        .putExtra("local", localPathList.get(0)));
                break;
            }
        }
    }

    /**
     * Does nothing until both views exist, that is, before createView has run.
     */
    private void resetInput() {
        if (mInputBox != null && mRlExtra != null) {
            mInputBox.setText("");
            mRlExtra.setVisibility(View.GONE);
        }
    }

    /**
     * A reply counts as success only when result.status equals OK, ignoring case. Code 4014 clears
     * the CommonUtils lists and opens the login screen with show_dialog set; any other failure
     * shows the server message. The reply must contain a result object.
     */
    public boolean isSuccess(JSONObject jsonObj) {
        boolean isOk = true;
        JSONObject resultObj = jsonObj.optJSONObject("result");
        String status = resultObj.optString("status");
        if (!"OK".equalsIgnoreCase(status)) {
            String errorMsg = resultObj.optString("message");
            if (resultObj.optString("code").equals("4014")) {
                CommonUtils.stringList.clear();
                CommonUtils.mapList.clear();
                Intent intent = new Intent(getActivity(), LoginNewActivity.class);
                intent.putExtra("show_dialog", true);
                getActivity().startActivity(intent);
            } else {
                ToastUtils.show2(getActivity(), errorMsg);
            }
            isOk = false;
        }
        return isOk;
    }
}
