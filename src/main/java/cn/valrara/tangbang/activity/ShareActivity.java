/*
 * Shares a topic with followed friends over the Easemob chat SDK. onCreate reads the topic id,
 * url, type, title, content and image from the intent. The right toolbar button builds a JSON
 * payload and, for every friend selected in the FriendFragment, sends a text message carrying it
 * and reports the share to the server. Each send registers a MyEMCallBack in the static sCallBacks
 * map under the message id. On success that callback finds its message again, adds it to the local
 * conversation and writes a row to the Message2 provider.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.fragment.FriendFragment;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.model.User;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.support.libs.activity.BaseActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity {

    private Fragment mFragment;

    private String mTitle;
    private String mContent;
    private String mId;
    private String mUrl;
    private String mType;
    private String mImageUrl;

    /**
     * Maps message id to its callback. It is static so MyEMCallBack can search it, and each
     * onCreate replaces it with a fresh map.
     */
    private static Map<String, MyEMCallBack> sCallBacks = null;

    /**
     * Starts empty, so the no-friend toast shows when no fragment was created.
     */
    private Set<User> mFriendList = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any send. notifyMessage skips registration while the map is null, and
        // onSuccess would then fail inside its catch.
        sCallBacks = new ConcurrentHashMap<>();
        Intent intent = getIntent();
        mId = intent.getStringExtra("id");
        mUrl = intent.getStringExtra("url");
        mType = intent.getStringExtra("type");
        mTitle = intent.getStringExtra("title");
        mContent = intent.getStringExtra("content");
        mImageUrl = intent.getStringExtra("image");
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
    protected CharSequence getRightButtonText() {
        return "分享";
    }

    @Override
    protected void clickRightButton() {
        // The payload holds id, url, image, title and content. If building it throws, nothing is
        // sent.
        JSONObject jsonShare = null;
        try {
            jsonShare = new JSONObject();
            jsonShare.put("id", mId);
            jsonShare.put("url", mUrl);
            jsonShare.put("image", mImageUrl);
            jsonShare.put("title", mTitle);
            jsonShare.put("content", mContent);
        } catch (Exception e) {
            return;
        }
        if (mFragment != null) {
            mFriendList = ((FriendFragment) mFragment).getFriendList();
        }

        // Sends one message and one server report per selected friend, and the screen closes right
        // after the loop.
        if (mFriendList.size() > 0) {
            for (User user : mFriendList) {
                notifyMessage(user.getHead_icon(), user.getNick_name(), mTitle, jsonShare.toString(), user.getOther_id(), mType);
            }
            finish();
        } else
            ToastUtils.show2(this, "未选择好友");

    }

    /**
     * The message body is the content argument, which is the title at the call site. Attributes
     * carry the type, the share JSON, and sender and recipient profiles as JSON strings.
     */
    private void notifyMessage(String userHead, String userName, String content, String shareInfo,
            String destId, String attrType) {
        EMMessage msg = null;

        // 创建一条文本消息
        msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // 设置消息body
        TextMessageBody txtBody = new TextMessageBody(content);
        msg.addBody(txtBody);
        // 设置要发给谁,用户username或者群聊groupid
        msg.setReceipt(destId);
        msg.setAttribute("msg_type", attrType);
        msg.setAttribute("content", shareInfo);
        try {
            JSONObject object = new JSONObject();
            NewUser user = UserManager.getCurrentUser();
            object.put("head", user.head);
            object.put("id", user.userId);
            object.put("name", user.nick_name);
            // A failure building the sender profile only drops this attribute; the message is
            // still sent.
            msg.setAttribute("sender", object.toString()); // 发送方
        } catch (Exception e) {

        }

        JSONObject object;
        try {
            object = new JSONObject();
            object.put("head", userHead);
            object.put("id", destId);
            object.put("name", userName);
            msg.setAttribute("senderTo", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyEMCallBack callBack = new MyEMCallBack();
        if (null != sCallBacks) {
            // Registered before sendMessage so the map entry exists when onSuccess looks it up.
            sCallBacks.put(msg.getMsgId(), callBack);
        }
        // 发送消息
        EMChatManager.getInstance().sendMessage(msg, callBack);

        // Reports the share of topic mId with the current session key. It runs once per recipient
        // and has no response listener.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_session_key", UserManager.getCurrentUser().userToken);
        params.put("topic_id", mId);
        String url = "https://api.prod.service.example/im/api/v1/topics/share_topic.json";
        TangApi.sendRequest(this, url, params, null, false);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected Fragment createFragment() {
        mFragment = FriendFragment.newInstance("follow",-2);
        return mFragment;
    }

    /**
     * Callback for one sent message. It does not override equals, so lookups in sCallBacks match
     * only the same instance.
     */
    public final class MyEMCallBack implements EMCallBack {

        @Override
        public void onSuccess() {
            try {
                // Scans every registered entry and handles those whose value is this instance.
                Iterator it = sCallBacks.entrySet().iterator();
                // The toast is posted through runOnUiThread so it appears on the main thread
                // whichever thread the SDK calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(ShareActivity.this, "分享成功");
                    }
                });
                NewUser userNow = UserManager.getCurrentUser();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    if (entry.getValue().equals(this)) {
                        // entry.getKey()得到id
                        String msgId = (String) entry.getKey();
                        EMMessage emMessage = EMChatManager.getInstance().getMessage(msgId);
                        String username = emMessage.getTo();
                        // Nothing is stored locally when the SDK returns no conversation for the
                        // recipient.
                        EMConversation conversation = EMChatManager.getInstance().getConversation(
                                username);
                        if (null != conversation) {
                            String head = null;
                            String nickName = null;
                            try {
                                JSONObject obj = new JSONObject(
                                        emMessage.getStringAttribute("senderTo"));
                                nickName = obj.optString("name");
                                head = obj.optString("head");
                                // Falls back to the recipient id when the name is empty. On a
                                // parse error, head and name stay null.
                                if (TextUtils.isEmpty(nickName)) {
                                    nickName = obj.optString("id");
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            conversation.addMessage(emMessage);
                            TextMessageBody body = (TextMessageBody) emMessage.getBody();
                            String chatContent = body.getMessage();
                            // Row example: sharing to user u1 gives id u1, content equal to the
                            // title, type 1, the current user's userId and the current time.
                            ContentValues values = new ContentValues();
                            values.put("update_time",
                                    System.currentTimeMillis());
                            values.put("content",
                                    chatContent);
                            values.put("userId",
                                    userNow.userId);
                            values.put("head_icon", head);
                            values.put("nickname",
                                    nickName);
                            values.put("type",
                                    1);
                            values.put("id", username);
                            getContentResolver().insert(
                                    ProviderContract.Message2.contentUri, values);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure, such as a missing message, stops the scan and is only printed.
                e.printStackTrace();
            }

        }

        @Override
        public void onError(int i, String s) {
        }

        @Override
        public void onProgress(int i, String s) {
        }

    }

}
