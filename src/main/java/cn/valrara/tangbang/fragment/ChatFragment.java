/*
 * Runs a one-to-one chat screen over an EaseMob conversation with the peer whose id arrives as the
 * "roomID" argument. createView reads the arguments, attaches a child ChatInputFragment and
 * registers this object as the ChatMessageHandler interceptor; initData then fills mData with one
 * Chat per conversation message through resolveMessage. Sending text, voice or images builds an
 * EMMessage, adds it locally through addMessage, stores a MyEMCallBack in the static sCallBacks
 * map under the message id and hands the message to EMChatManager. The callback later finds its
 * own id in that map, and setMessageState marks the adapter row as sent (1) or failed (2);
 * resolveMessage uses 3 for any other status.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.adapter.ChatAdapter;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.SearchCommonActivity;
import cn.valrara.tangbang.chat.ChatMessageHandler;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Chat;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.model.TangMessage;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.MyImageviewBackground;

import com.bumptech.glide.Glide;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.fragment.ChatInputFragment;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseDataListFragment<Chat> implements ChatMessageHandler.MessageInterceptor, ChatInputFragment.EditActionListener, ChatInputFragment.SendListener, ChatAdapter.ChatActionListener {
    /**
     * Handler codes: 10 redraws the list in place, 11 also scrolls to the last item first; both
     * are posted with a short delay rather than run inline.
     */
    private static final int HANDLER_MESSAGE_REFRESH = 10;
    private static final int HANDLER_MESSAGE_REFRESH_TO_END = 11;
    /**
     * Maps each entry of R.array.pc_emo to the entry at the same index in R.array.phone_emo,
     * keeping the array order.
     */
    private static final LinkedHashMap<String, String> PC_EMO;
    /**
     * Shared by every ChatFragment instance: message id to the callback that was passed with that
     * send. It is created lazily in createView, so a send that happens before then is not tracked.
     */
    private static Map<String, MyEMCallBack> sCallBacks = null;
    private ChatInputFragment mInputFragment;
    private EMConversation mConversation;
    /**
     * relation starts as "1" and is replaced only by a successful getRelationShip response.
     */
    private String mFriendId = "", mHeadUrl = "", mName = "", relation = "1";
    private String mBlackOperation = null;
    private PopupWindow mFriendPopupWindow;
    private ImageView mBgView;
    private ChatAdapter mChatItemAdapter;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case HANDLER_MESSAGE_REFRESH:
                    if (mListView != null) {
                        mListView.getAdapter().notifyDataSetChanged();
                    }
                    break;
                case HANDLER_MESSAGE_REFRESH_TO_END:
                    // move to the last message, then refresh
                    if (mListView != null) {
                        mListView.scrollToPosition(mData.size() - 1);
                        mListView.getAdapter().notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds no message id of its own; setMessageState finds the id by looking this instance up
     * among the values of sCallBacks.
     */
    private final class MyEMCallBack implements EMCallBack {

        @Override
        public void onError(int code, String info) {
            // A failed send shows as state 2, the same code resolveMessage gives to Status.FAIL.
            setMessageState(this, (byte) 2);
        }

        @Override
        public void onProgress(int progress, String status) {

        }

        @Override
        public void onSuccess() {
            setMessageState(this, (byte) 1);
        }
    }


    @Override
    public void cancelEdit() {
        mChatItemAdapter.setEditMode(false);
        mListView.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void deleteMessage(String messageId) {
        // Loads the conversation lazily in case initData has not run or failed before it was set.
        if (mConversation == null) {
            mConversation = EMChatManager.getInstance().getConversation(mFriendId);
        }
        mConversation.removeMessage(messageId);
        if (mAdapter != null) {
            // Removes only the first Chat with this id and breaks at once, because removing from
            // mData inside a for-each and then going on would throw
            // ConcurrentModificationException.
            for (Chat chat : mData) {
                if (TextUtils.equals(messageId, chat.messageId)) {
                    mData.remove(chat);
                    break;
                }
            }
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void resend(String messageId) {
        // Puts the row back to pending (3), posts a redraw, then sends the stored message again
        // with a new callback registered under the same id, replacing the earlier entry. It relies
        // on mConversation already being loaded, because here it is not fetched lazily.
        if (!TextUtils.isEmpty(messageId)) {
            mChatItemAdapter.updateMessageState(messageId, (byte) 3);
            if (mHandler != null) mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH, 100);
            EMMessage msg = mConversation.getMessage(messageId);
            MyEMCallBack callback = new MyEMCallBack();
            if (msg != null) {
                if (sCallBacks != null) sCallBacks.put(msg.getMsgId(), callback);
                EMChatManager.getInstance().sendMessage(msg, callback);
            }

        }

    }


    static {
        // Pairs the two arrays by index, e.g. pc_emo[2] maps to phone_emo[2]. phone_emo must be at
        // least as long as pc_emo, or class initialisation throws ArrayIndexOutOfBoundsException.
        Resources res = TangApp.instance.getResources();
        String[] pc_emo = res.getStringArray(R.array.pc_emo);
        String[] phone_emo = res.getStringArray(R.array.phone_emo);
        PC_EMO = new LinkedHashMap<String, String>();
        int index = 0;
        for (String string : pc_emo) {
            PC_EMO.put(string, phone_emo[index]);
            index++;
        }
    }

    /**
     * from becomes the peer id ("roomID") and userName the title name ("roomName"); createView
     * reads both back.
     */
    public static ChatFragment newInstance(String from, String userName) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("layoutResId", R.layout.fragment_chat_layout);
        bundle.putString("roomID", from);
        bundle.putString("roomName", userName);
        chatFragment.setArguments(bundle);
        return chatFragment;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Keeps a typed reference to the adapter so edit mode and message-state updates can be
        // reached without casting mAdapter.
        mChatItemAdapter = new ChatAdapter(mContext, mData);
        mChatItemAdapter.setActionListener(this);
        return mChatItemAdapter;
    }

    @Override
    protected void requestData() {
    }

    @Override
    protected boolean canRequest(boolean refresh, boolean loadMore, long duration) {
        return false; // messages come from the conversation, so the list never waits behind the loading view
    }

    /**
     * Keeps one Message2 row per peer by deleting the row with this peer id and then inserting a
     * fresh one built from the last Chat in mData. When mData is empty it only deletes.
     */
    private void notifyMessage() {
        try {
            mContext.getContentResolver().delete(ProviderContract.Message2.contentUri, "id=?", new String[]{this.mFriendId});
            if (this.mData.size() > 0) {
                Chat chat = this.mData.get(this.mData.size() - 1);
                ContentValues values = new ContentValues();
                values.put("userId", chat.userId);
                // An empty content means a media message. Type "image" gets the image placeholder,
                // and every other type gets the voice placeholder.
                if (TextUtils.isEmpty(chat.content)) {
                    if (TextUtils.equals(chat.type, "image")) {
                        values.put("content", "[图片]");
                    } else {
                        values.put("content", "[语音]");
                    }
                } else {
                    values.put("content", chat.content);
                }
                values.put("update_time", Long.valueOf(chat.time));
                // The second put replaces the first, so the row carries the current clock time,
                // not the message time.
                values.put("update_time", Long.valueOf(System.currentTimeMillis()));
                HashMap<String, String> params = new HashMap();
                params.put("id", chat.userId);
                params.put("name", chat.nickName);
                params.put("head", chat.headUrl);
                Cursor cursor = null;
                try {
                    // Copies the peer's head icon and nickname from the User2 provider when a row
                    // exists. If the query throws an Exception, the row is still inserted without
                    // them.
                    cursor = mContext.getContentResolver().query(ProviderContract.User2.contentUri, new String[]{"head_icon", "nick_name"}, "user_id =? ", new String[]{this.mFriendId}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        values.put("head_icon", cursor.getString(0));
                        values.put("nickname", cursor.getString(1));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw th;
                }
                values.put("id", this.mFriendId);
                values.put("type", 1);
                this.mContext.getContentResolver().insert(ProviderContract.Message2.contentUri, values);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Takes the id of the oldest message now held by the conversation, asks the database for up to
     * 20 older ones and, for each one returned, inserts conversation message i at position i of
     * mData. This keeps the new block at the top in conversation order. Any exception is only
     * printed, and closeRefresh runs in every case.
     */
    private void startLoadMore() {
        try {
            String startId = mConversation.getMessage(0).getMsgId();
            List<EMMessage> msgs = mConversation.loadMoreMsgFromDB(startId, 20);
            if (msgs != null && msgs.size() > 0) {
                for (int i = 0; i < msgs.size(); i++) {
                    EMMessage msg = mConversation.getMessage(i);
                    mData.add(i, resolveMessage(msg));
                }
                mListView.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeRefresh();
    }

    @Override
    protected void setEmptyDataView() {
    }

    @Override
    protected void initData() {
        try {
            // Rebuilds the list from scratch: one Chat for each of the getMsgCount() messages, in
            // conversation order. An exception stops the loop silently, leaving whatever was
            // already added.
            mData.clear();
            mConversation = EMChatManager.getInstance().getConversation(mFriendId);
            int size = mConversation.getMsgCount();
            for (int i = 0; i < size; i++) {
                EMMessage msg = mConversation.getMessage(i);
                mData.add(resolveMessage(msg));
            }
        } catch (Exception e) {

        }

    }

    private void getRelationShip() {
        // Posts the session token and peer id. Only a response that passes checkResult and carries
        // a "data" object changes relation; failures leave the previous value.
        Map<String, String> params = new HashMap();
        params.put("user_session_key", UserManager.getToken());
        params.put("user_id", mFriendId);
        TangApi.sendRequest(mContext, "https://api.example/im/api/v1/friends/user_relation.json", params, new ApiResponseListener() {
            public void onFail(String errorMessage) {
            }

            public void onResponse(JSONObject jsonObject, Map<String, String> params) {
                if (TangApi.checkResult(jsonObject)) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        relation = dataObject.optString("relation");
                    }
                }
            }
        }, false);
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        // The arguments are read before getRelationShip because that request sends mFriendId.
        mFriendId = getArguments().getString("roomID");
        mName = getArguments().getString("roomName");
        getRelationShip();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        mInputFragment = ChatInputFragment.newInstance();
        transaction.add(R.id.input_container, mInputFragment);
        transaction.show(mInputFragment);
        transaction.commit();
        // The listeners are set right after commit(), so they are in place before the input
        // fragment's view exists.
        mInputFragment.setSendListener(this);
        mInputFragment.setEditActionListener(this);
        mInputFragment.setEmoEnabled(false);
        mInputFragment.setAnchorView(view.findViewById(R.id.content_layout));
        // The cast requires R.id.background to be a MyImageviewBackground; onResume loads the
        // chosen chat background into it.
        mBgView = (MyImageviewBackground) view.findViewById(R.id.background);
        mBlackOperation = null;
        // The delayed scroll gives the list time to be laid out with the initial data before it
        // jumps to the last message.
        mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH_TO_END, 200);
        if (sCallBacks == null) sCallBacks = new ConcurrentHashMap<>();
        // From here on, incoming messages reach onReceive; onDestroy clears the registration.
        ChatMessageHandler.setInterceptor(this);
    }

    @Override
    protected void refresh() {
        // Pull-to-refresh loads older history rather than re-requesting data.
        startLoadMore();
    }

    @Override
    protected void itemClicked(int position, Chat data) {
    }

    private void setMessageState(MyEMCallBack back, byte state) {
        try {
            // Looks for the entry whose value is this exact callback, since MyEMCallBack does not
            // override equals. The entry is removed only when the adapter reports that it updated
            // the row, so an unmatched callback stays in the map. Exceptions, such as sCallBacks
            // still being null, are swallowed.
            Set<Map.Entry<String, MyEMCallBack>> entrys = sCallBacks.entrySet();
            for (Map.Entry<String, MyEMCallBack> entry : entrys) {
                if (entry.getValue().equals(back)) {
                    String id = entry.getKey();
                    if (mChatItemAdapter != null && mChatItemAdapter.updateMessageState(id, state)) {
                        if (mHandler != null) mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH, 100);
                        sCallBacks.remove(id);
                        break;
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onReceive(String messageId, String from, EMMessage message) {
        // Claims a message only when it is a single chat from the current peer and EMChatManager
        // can return the stored copy by id. Returning false lets ChatMessageHandler handle other
        // chats and group messages.
        boolean intercept = false;
        if (message != null && message.getChatType() == EMMessage.ChatType.Chat && mFriendId.equals(from)) {
            EMMessage msg = EMChatManager.getInstance().getMessage(messageId);
            if (msg != null) {
                // The list is updated only once the adapter exists, while the conversation copy is
                // updated whenever it is loaded.
                if (mAdapter != null) {
                    Chat chat = resolveMessage(msg);
                    mData.add(chat);
                    mListView.getAdapter().notifyDataSetChanged();
                }
                if (mConversation != null) {
                    mConversation.addMessage(msg);
                }
                mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH_TO_END, 200);
                intercept = true;
            }
        }
        return intercept;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards results so the input fragment receives its own picker and camera results.
        if (mInputFragment != null) mInputFragment.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean onBackPressed() {
        // Delegates to the input fragment, whose answer is returned as the back-press result.
        return mInputFragment.checkImageStorage();
    }


    public void clickRightButton(View view) {
        showFriendPopMenu(view);
    }


    private void showFriendPopMenu(View anchorView) {
        // New content is inflated on every call, but the popup window itself is created once and
        // reused.
        View forumChat = View.inflate(mContext, R.layout.forum_popu_chat_layout, null);
        TextView focusTa = (TextView) forumChat.findViewById(R.id.chat_right_focus_ta);
        TextView taFocus = (TextView) forumChat.findViewById(R.id.chat_right_ta_focus);
        TextView search = (TextView) forumChat.findViewById(R.id.chat_right_search);
        focusTa.setOnClickListener(this);
        taFocus.setOnClickListener(this);
        search.setOnClickListener(this);

        if (mFriendPopupWindow == null) {
            mFriendPopupWindow = new PopupWindow(mContext);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mFriendPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mFriendPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set so that touches outside the popup can dismiss it.
            mFriendPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mFriendPopupWindow.setOutsideTouchable(true);
        }
        mFriendPopupWindow.setContentView(forumChat);

        // Anchored 14 dp from the right edge. Without an immersive status bar, the y offset adds
        // the status bar height, e.g. a 48 px anchor and a 24 px status bar give 72 px.
        mFriendPopupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.RIGHT, CommonUtils.dpToPx(mContext, 14.0F), IS_IMMERSIVE_STATUS_BAR ? anchorView.getHeight() : anchorView.getHeight() + StatusBarUtils.getStatusBarHeight(mContext));
        mFriendPopupWindow.update();
    }


    @Override
    public void onClick(View view) {

        // The popup is dismissed first, so any click closes it before it opens the chosen screen.
        if (mFriendPopupWindow != null) {
            mFriendPopupWindow.dismiss();
        }
        switch (view.getId()) {
            case R.id.chat_right_focus_ta:
                startActivity(new Intent(getActivity(), FragmentTitleActivity.class).putExtra("ID", 8).putExtra("title", mName).putExtra("user_id", mFriendId));
                break;
            case R.id.chat_right_ta_focus:
                // Same screen and extras as the previous case, plus "FollowOrFans" set to
                // "follow".
                startActivity(new Intent(getActivity(), FragmentTitleActivity.class).putExtra("ID", 8).putExtra("title", mName).putExtra("user_id", mFriendId).putExtra("FollowOrFans", "follow"));
                break;
            case R.id.chat_right_search:
                startActivity(new Intent(getActivity(), SearchCommonActivity.class));
                break;
            default:

                break;
        }
    }

    @Override
    public void sendAudio(String voicePath, float voiceLenght) {
        // Order matters: addMessage shows the row before sending, and the callback is put in
        // sCallBacks before sendMessage so a quick onSuccess or onError can still find its id.
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.VOICE);
        emMessage.setChatType(EMMessage.ChatType.Chat);
        // The float length is truncated to an int, e.g. 3.7 becomes 3.
        VoiceMessageBody loadBody = new VoiceMessageBody(new File(voicePath), (int) voiceLenght);
        emMessage.addBody(loadBody);
        emMessage.setReceipt(mFriendId);
        emMessage.setAttribute("msg_type", "audio");
        addMessageAttribute(emMessage);
        TangMessage uploadedMsg = new TangMessage();
        uploadedMsg.setLength(String.valueOf(voiceLenght));
        uploadedMsg.setMsg_type("audio");

        addMessage(emMessage, "[语音]");

        MyEMCallBack callBack = new MyEMCallBack();
        if (sCallBacks != null) sCallBacks.put(emMessage.getMsgId(), callBack);
        EMChatManager.getInstance().sendMessage(emMessage, callBack);
        addStatic();
    }

    @Override
    public void sendImage(ArrayList<String> imagePaths) {

        // Sends one message per path, each with its own callback. addStatic runs once after the
        // loop, even for an empty list.
        for (String imagePath : imagePaths) {
            EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            emMessage.setChatType(EMMessage.ChatType.Chat);
            ImageMessageBody loadBody = new ImageMessageBody(new File(imagePath));
            emMessage.addBody(loadBody);
            emMessage.setReceipt(mFriendId);
            emMessage.setAttribute("msg_type", "image");
            addMessageAttribute(emMessage);
            TangMessage uploadedMsg = new TangMessage();
            uploadedMsg.setMsg_type("image");

            addMessage(emMessage, "[图片]");

            MyEMCallBack callBack = new MyEMCallBack();
            if (sCallBacks != null) sCallBacks.put(emMessage.getMsgId(), callBack);
            EMChatManager.getInstance().sendMessage(emMessage, callBack);
        }
        addStatic();
    }

    @Override
    public void delete() {
        if (mData != null && mData.size() > 0) {
            // Iterates over a snapshot copy so that removing checked items from mData does not
            // break the loop. Each removed Chat is also deleted from the conversation by id.
            CopyOnWriteArrayList<Chat> deleteDatas = new CopyOnWriteArrayList<>();
            deleteDatas.addAll(mData);
            for (Chat chat : deleteDatas) {
                if (chat.isChecked) {
                    mData.remove(chat);
                    mConversation.removeMessage(chat.messageId);
                }
            }
            mChatItemAdapter.setEditMode(false);
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void selectAll(boolean selectAll) {
        // Sets every item's isChecked flag to the same value and redraws; delete() later removes
        // the checked ones.
        if (mData != null && mData.size() > 0) {
            for (Chat chat : mData) {
                chat.isChecked = selectAll;
            }
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void sendText(final String text) {
        // Same steps as sendAudio. The typed text is both the message body and the preview stored
        // by addMessage.
        final EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
        emMessage.setChatType(EMMessage.ChatType.Chat);
        TextMessageBody txtBody = new TextMessageBody(text);
        emMessage.addBody(txtBody);
        emMessage.setReceipt(mFriendId);
        emMessage.setAttribute("msg_type", "text");
        addMessageAttribute(emMessage);
        TangMessage uploadedMsg = new TangMessage();
        uploadedMsg.setText(text);
        uploadedMsg.setMsg_type("text");

        addMessage(emMessage, text);

        MyEMCallBack callBack = new MyEMCallBack();
        if (sCallBacks != null) sCallBacks.put(emMessage.getMsgId(), callBack);
        EMChatManager.getInstance().sendMessage(emMessage, callBack);
        addStatic();
    }

    /**
     * Appends the new Chat at the end of mData and posts code 11 (HANDLER_MESSAGE_REFRESH_TO_END),
     * so the list scrolls to it after 100 ms.
     */
    private void addLastMessage(EMMessage msg) {
        if (mData != null) {
            Chat chat = resolveMessage(msg);
            this.mData.add(chat);
        }
        if (this.mHandler != null) {
            this.mHandler.sendEmptyMessageDelayed(11, 100);
        }
    }


    /**
     * Adds the outgoing message to the conversation, then inserts a Message2 row keyed by the peer
     * id. It holds the current user's id, the preview text msg and the current time, plus the
     * peer's head, nickname and sex when User2 has them. Finally it appends the Chat to the list.
     */
    private void addMessage(EMMessage emMessage, String msg) {
        if (mConversation == null)
            mConversation = EMChatManager.getInstance().getConversation(mFriendId);
        mConversation.addMessage(emMessage);
        ContentValues values = new ContentValues();
        NewUser userInfo = UserManager.getCurrentUser();
        values.put("userId", userInfo.userId);
        values.put("content", msg);
        values.put("update_time", System.currentTimeMillis());
        HashMap hashMap = new HashMap();
        hashMap.put("id", userInfo.userId);
        hashMap.put("name", userInfo.nick_name);
        hashMap.put("head", userInfo.head);
        Cursor cursor = null;
        try {
            // This query also reads "sex", which notifyMessage does not. An Exception here is
            // swallowed, and the row is inserted without the peer's details.
            cursor = this.mContext.getContentResolver().query(ProviderContract.User2.contentUri, new String[]{"head_icon", "nick_name", "sex"}, "user_id =? ", new String[]{this.mFriendId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                values.put("head_icon", cursor.getString(0));
                values.put("nickname", cursor.getString(1));
                values.put("sex", cursor.getString(2));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        values.put("id", this.mFriendId);
        values.put("type", 1);
        this.mContext.getContentResolver().insert(ProviderContract.Message2.contentUri, values);
        addLastMessage(emMessage);

    }

    @Override
    public void edit() {
        // Shows the input fragment's edit bar and redraws so the rows can show their selection
        // state.
        if (mInputFragment != null) {
            mInputFragment.showEditLayout();
        }
        mListView.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops any voice playback the adapter started when the screen leaves the foreground.
        if (mAdapter != null && mAdapter instanceof ChatAdapter) {
            ((ChatAdapter) mAdapter).stopPlaying();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        String bgImage = UserManager.getBgImage();
        // A stored background is loaded unless it is empty or the literal "default"; otherwise the
        // layout's own background stays.
        if (!TextUtils.isEmpty(bgImage) && !TextUtils.equals(UserManager.getBgImage(), "default")) {
            if (mBgView != null) {
                Glide.with(this).load(bgImage).into(mBgView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the interceptor so ChatMessageHandler no longer calls into this fragment
        // after it is destroyed.
        ChatMessageHandler.setInterceptor(null);
    }

    /**
     * Replaces each bracketed token found in PC_EMO, e.g. "[x]", with its mapped string; unknown
     * tokens stay as they are. The replacements are made in a copy, while matching always runs on
     * the original text.
     */
    private String replacePcEmo(String message) {
        String modifyMessage = new String(message);
        Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(message);
        int index = 0;
        while (matcher.find()) {
            String emoKey = matcher.group();
            // After each hit the matcher is rebuilt and starts again from the beginning, so
            // matches that begin before index were handled already and are skipped. For example,
            // in "a[x]b[y]" the first pass handles "[x]" at 1 and sets index to 4; the next pass
            // skips "[x]" and handles "[y]" at 5.
            if (matcher.start() < index) {
                continue;
            }
            String res = PC_EMO.get(emoKey);
            // String.replace changes every occurrence of the token at once, so a repeated token is
            // replaced on its first match.
            if (!TextUtils.isEmpty(res)) {
                modifyMessage = modifyMessage.replace(emoKey, res);
            }
            // the matcher restarts from the beginning; matches before index are skipped
            index = matcher.start() + emoKey.length();
            if (index >= message.length()) {
                break;
            } else {
                matcher = pattern.matcher(message);
            }
        }
        return modifyMessage;
    }


    private Chat resolveMessage(EMMessage msg) {

        Chat chat = new Chat();

        try {
            // The "msg_type" attribute decides how the body is read. When it is absent, the type
            // is inferred from the body: IMAGE gives "image", VOICE gives "audio", and anything
            // else gives "text".
            String msg_type = getMessageAttribute(msg, "msg_type", "");
            String senderStr = getMessageAttribute(msg, "sender", null);
            chat.isReceive = msg.direct == EMMessage.Direct.SEND ? false : true;
            chat.messageId = msg.getMsgId();
            if (TextUtils.isEmpty(msg_type)) {
                if (msg.getType() == EMMessage.Type.IMAGE) {
                    msg_type = "image";
                } else if (msg.getType() == EMMessage.Type.VOICE) {
                    msg_type = "audio";
                } else {
                    msg_type = "text";
                }

            }
            chat.type = msg_type;
            chat.time = msg.getMsgTime();
            // Maps SDK status to the adapter's state codes: FAIL is 2, SUCCESS is 1, and any other
            // status is 3 (pending).
            if (msg.status == EMMessage.Status.FAIL) {
                chat.messageState = 2;
            } else if (msg.status == EMMessage.Status.SUCCESS) {
                chat.messageState = 1;
            } else {
                chat.messageState = 3;
            }
            if (!TextUtils.isEmpty(senderStr)) {
                JSONObject sender = new JSONObject(senderStr);
                String senderId = sender.optString("id", "");
                // The "sender" JSON fills the profile fields for outgoing messages. For incoming
                // ones it is used only when its id equals the message's from field; otherwise
                // userId falls back to getFrom().
                if (!chat.isReceive || TextUtils.equals(senderId, msg.getFrom())) {
                    chat.nickName = sender.optString("name", "");
                    chat.headUrl = sender.optString("head", "");
                    chat.userId = senderId;
                    chat.sex = sender.optString("sex", "");
                }
            }
            if (TextUtils.isEmpty(chat.userId)) {
                chat.userId = msg.getFrom();
            }
            // The helper id is read from "prefs_helper_id", falling back to "Kefu_id". A message
            // from that id gets headUrl "KEFU" and the helper's name in place of any sender data.
            String kefuId = PrefHelper.getString2(mContext, "prefs_helper_id", PrefHelper.getString2(mContext, "Kefu_id", ""));
            if (TextUtils.equals(msg.getFrom(), kefuId)) {
                chat.headUrl = "KEFU";
                chat.nickName = PrefHelper.getString2(mContext, "prefs_helper_name", PrefHelper.getString2(mContext, "Kefu_name", ""));
            }
            if ("text".equals(msg_type)) {
                TextMessageBody body = (TextMessageBody) msg.getBody();
                // Only the peer's text goes through replacePcEmo, while the current user's own
                // text is shown unchanged.
                if (TextUtils.equals(chat.userId, mFriendId)) {
                    chat.content = replacePcEmo(body.getMessage());
                } else {
                    chat.content = body.getMessage();
                }

            } else if ("image".equals(msg_type)) {
                ImageMessageBody body = (ImageMessageBody) msg.getBody();
                if (body != null) {
                    chat.imageUrl = body.getThumbnailUrl();
                    chat.imagePath = body.getLocalUrl();
                }
            } else if ("audio".equals(msg_type)) {
                VoiceMessageBody body = (VoiceMessageBody) msg.getBody();
                if (body != null) {
                    chat.voiceUrl = body.getRemoteUrl();
                    chat.voicePath = body.getLocalUrl();
                }
                chat.length = body.getLength();
            } else if ("web".equals(msg_type) || "article".equals(msg_type)) {
                TextMessageBody body = (TextMessageBody) msg.getBody();
                chat.content = body.getMessage();
                String subjectStr = getMessageAttribute(msg, "content", null);
                if (!TextUtils.isEmpty(subjectStr)) {
                    JSONObject subject = new JSONObject(subjectStr);
                    chat.subjectId = subject.optString("id", "");
                    chat.subjectTitle = subject.optString("title", "");
                    chat.linkUrl = subject.optString("url", "");
                    chat.imageUrl = subject.optString("image", "");
                    chat.content = subject.optString("content", "");
                    if (TextUtils.isEmpty(chat.content)) {
                        chat.content = body.getMessage();
                        chat.subjectTitle = TextUtils.equals("article", chat.type) ? "涨知识" : "推荐帖子";
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chat;
    }

    /**
     * Returns defaultValue only when getStringAttribute throws EaseMobException, e.g. when the key
     * is absent.
     */
    private String getMessageAttribute(EMMessage msg, String key, String defaultValue) {
        String result = defaultValue;
        try {
            result = msg.getStringAttribute(key);
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Attaches two JSON attributes: "sender" with the current user's id, head, name and gender,
     * which resolveMessage reads back, and "senderTo" with the peer's head, id and name. A
     * JSONException skips only the attribute it occurred in.
     */
    private void addMessageAttribute(EMMessage msg) {
        try {
            JSONObject senderJson = new JSONObject();
            NewUser userInfo = UserManager.getCurrentUser();
            senderJson.put("id", userInfo.userId);
            senderJson.put("head", userInfo.head);
            senderJson.put("name", userInfo.nick_name);
            senderJson.put("sex", userInfo.gender);
            msg.setAttribute("sender", senderJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject senderJson = new JSONObject();
            senderJson.put("head", mHeadUrl);
            senderJson.put("id", mFriendId);
            senderJson.put("name", mName);
            msg.setAttribute("senderTo", senderJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void addStatic() {
        // Runs once per install-wide preference: the first send posts the "execute_task" request
        // with id "45" and no listener, then clears the flag whatever the request's outcome.
        boolean first = PrefHelper.getBoolean2(mContext, "prefs_firsttime_chat", true);
        if (first) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_session_key", UserManager.getToken());
            params.put("id", "45");
            TangApi.sendRequest(mContext, "https://api.example/im/api/v1/tasks/execute_task.json", params, null, false);
            PrefHelper.putBoolean2(mContext, "prefs_firsttime_chat", false);
        }
    }

}
