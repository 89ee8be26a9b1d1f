/*
 * Binds a list of Chat items to RecyclerView rows, picking a receive or send layout per item and
 * showing one of text, image, audio or web/article content in each row. Row taps go through
 * ChatViewHolder.onClick, which opens the image, user, forum or article screens, toggles audio
 * playback, or passes delete, resend and edit requests to a ChatActionListener set by the host. A
 * long press on the content view opens a popup whose buttons use the same holder as click
 * listener, with the message id carried as a view tag. Audio playback keeps shared state in the
 * adapter: the playing position, the views being updated and the idle icon. A Handler posts one
 * message per second to count down the shown seconds. Rows find their item through positions
 * stored as tags in bindChat, so those tags must be set before any click arrives.
 */
package cn.valrara.tangbang.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.ImageActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.model.Chat;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.AudioPlayer;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.support.libs.adapter.BaseRecyclerAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.EmoUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatAdapter extends BaseRecyclerAdapter<Chat, RecyclerView.ViewHolder> {

    /**
     * Created on demand in playAudio, replaced with a new instance when a clip is already playing,
     * and set to null by progressHandler when the countdown ends.
     */
    private AudioPlayer voicePlayer;
    /**
     * -1 while nothing plays, otherwise the items index of the playing audio chat; bindChat
     * compares it to the bound position before resetting the play icon.
     */
    private int playingPosition = -1;
    /**
     * Seconds of the current clip, written back into durationText by stopPlaying.
     */
    private int playingLength;
    /**
     * Idle play icon for the current clip, chosen by direction in playAudio.
     */
    private int playingIconRes;
    /**
     * The duration text and icon of the row that started playback; later binds do not change these
     * references.
     */
    private TextView durationText;
    private ImageView playIcon;

    /**
     * Read by bindChat to show or hide each row's select box; changing it does not refresh rows
     * already bound.
     */
    private boolean editMode;

    /**
     * Holds the most recently shown popup, which the copy, delete and more buttons dismiss.
     */
    private PopupWindow popupWindow;

    // 监听菜单
    public class ChatLongClickListener implements View.OnLongClickListener {

        /**
         * The holder and chat captured when bindChat attached this listener.
         */
        public ChatViewHolder viewHolder;
        public Chat          chat;

        public ChatLongClickListener(ChatViewHolder holder, Chat c) {
            this.viewHolder = holder;
            this.chat = c;
        }

        @Override
        public boolean onLongClick(View v) {

            // Returning true consumes the long press.
            showLongClickMenu(viewHolder, v, chat);

            return true;
        }
    }

    /**
     * 长按聊天区菜单
     */
    private void showLongClickMenu(ChatViewHolder viewHolder, View v, Chat chat) {

        // The popup's x comes from fixed dimensions and its y from the pressed view's position on
        // screen.
        if (v != null || context != null) {

            Resources resource = context.getResources();

            final int[] location = new int[2];

            int width = resource.getDimensionPixelOffset(R.dimen.popupwindow_horizontal_width);
            int height = resource.getDimensionPixelOffset(R.dimen.popupwindow_horizontal_height);
            int head_width = resource.getDimensionPixelOffset(R.dimen.popupwindow_horizontal_head);
            // 接收者是否是自己 true(别人) false(自己)
            if (!chat.isReceive) {// 是自己

                // Own messages mirror the x offset from the right edge, e.g. screen 1080, head 40,
                // width 300 gives x = 1080 - 40 - 300 = 740.
                head_width = StoragePaths.screenWidth - head_width - width;
            }

            // Received messages use the left layout and sent messages the right one.
            View popupView = LayoutInflater.from(context).inflate((chat.isReceive ? R.layout.popupwindow_chat_horizontal_left : R.layout.popupwindow_chat_horizontal_right), null);

            // Only location[1] is used below; the popup is placed height pixels above the top of
            // the pressed view.
            v.getLocationOnScreen(location);

            View copyItem = popupView.findViewById(R.id.copy_btn);
            // Copy applies only to text chats; otherwise the button and its separator line are
            // hidden.
            if (TextUtils.equals("text", chat.type)) {
                copyItem.setOnClickListener(viewHolder);
            } else {
                copyItem.setVisibility(View.GONE);
                popupView.findViewById(R.id.copy_btn_line).setVisibility(View.GONE);
            }

            View deleteItem = popupView.findViewById(R.id.delete_btn);
            deleteItem.setOnClickListener(viewHolder);
            // The holder is the listener for all popup buttons, so the message id to delete
            // travels as a tag that onClick reads back.
            deleteItem.setTag(R.id.chat_long_index, chat.messageId);

            View moreItem = popupView.findViewById(R.id.more_btn);
            moreItem.setOnClickListener(viewHolder);

            // The popup sizes to its content; the width and height dimensions above are used only
            // to compute its position.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, head_width, location[1] - height);
        }
    }

    public ChatAdapter(Context context, CopyOnWriteArrayList<Chat> items) {
        super(context, items);
    }

    private ChatActionListener actionListener;

    public void setActionListener(ChatActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Marks the first chat with a matching id and returns whether one was found. Null entries are
     * skipped, views are not refreshed, and an exception is printed and returns the result reached
     * so far.
     */
    public boolean updateMessageState(String mid, byte val) {
        boolean result = false;
        try {
            for (Chat item : items) {
                if (item != null && TextUtils.equals(item.messageId, mid)) {
                    item.messageState = val;
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Removes the first chat whose messageId matches. Views are not refreshed here. */
    public void removeMessage(String mid) {
        // The loop breaks right after the removal, so iteration does not go on past the changed
        // list.
        for (Chat item : items) {
            if (TextUtils.equals(item.messageId, mid)) {
                items.remove(item);
                break;
            }
        }
    }

    /** Checks or unchecks every chat, for the edit mode's select-all. */
    public void setAllChecked(boolean checked) {
        // Only the model flags change; each checkbox shows its flag on its next bind.
        for (Chat item : items) {
            item.isChecked = checked;
        }
    }

    /**
     * View type 0 inflates the receive layout; 1, and 2 for out-of-range positions, inflate the
     * send layout.
     */
    public ChatViewHolder createChatViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate((viewType == 0 ? R.layout.chat_receive_item_edit_layout : R.layout.chat_send_item_edit_layout), parent, false);

        return new ChatViewHolder(itemView);
    }

    public void bindChat(ChatViewHolder holder, int position) {

        // Positions outside the list leave the holder exactly as it was.
        if (position <= items.size() - 1 && position >= 0 && holder != null) {

            Chat chat = items.get(position);

            // For the current user's own messages the model's nickname is overwritten with the
            // account nickname, unless that is empty.
            if (TextUtils.equals(chat.userId, UserManager.getUserId())) {
                String nickName = UserManager.getCurrentUser().nick_name;
                if (!TextUtils.isEmpty(nickName)) {
                    chat.nickName = nickName;
                }
            }

            // With an empty nickname the text is not set, so a recycled row keeps its previous
            // name.
            if (!TextUtils.isEmpty(chat.nickName)) {
                holder.nameText.setText(chat.nickName);
            }

            holder.selectBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The tag is set before setChecked so that the checked-change callback fired by
            // setChecked writes back to this chat and not to the row's previous item.
            holder.selectBox.setTag(R.id.chat_index, position);
            holder.selectBox.setChecked(chat.isChecked);

            // Own messages always take head image and gender from the current account.
            if (TextUtils.equals(chat.userId, UserManager.getUserId())) {
                chat.headUrl = UserManager.getCurrentUser().head;
                chat.sex = UserManager.getCurrentUser().gender;
            }

            // The woman head is the default; only sex "1" selects the man head.
            int defaultHeadIcon = R.drawable.user_default_head_woman;
            if (!TextUtils.isEmpty(chat.sex) && TextUtils.equals("1", chat.sex)) {// 男
                defaultHeadIcon = R.drawable.user_default_head_man;
            }

            // The literal string "null" counts as no URL, and "KEFU" selects a built-in drawable
            // instead of a Glide load.
            if (TextUtils.isEmpty(chat.headUrl) || chat.headUrl.equals("null")) {
                holder.headImage.setImageResource(defaultHeadIcon);
            } else {
                if (TextUtils.equals(chat.headUrl, "KEFU")) {
                    holder.headImage.setImageResource(R.drawable.face_mainpage);
                } else {
                    Glide.with(context).load(chat.headUrl).centerCrop().placeholder(defaultHeadIcon).into(holder.headImage);
                }
            }
            // onClick reads this position to open the user detail screen.
            holder.headImage.setTag(R.id.chat_index, position);

            // The content view that gets the long-click listener; each type branch below sets it.
            View v = null;

            if (TextUtils.equals("text", chat.type)) {
                holder.webLayout.setVisibility(View.GONE);
                holder.chatImage.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.VISIBLE);
                holder.voiceLengthText.setVisibility(View.GONE);

                SpannableString text = EmoUtils.toSpannable(context, chat.content);
                holder.textContent.setText(text);
                v = holder.textContent;

            } else if (TextUtils.equals("image", chat.type)) {
                holder.webLayout.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.GONE);
                holder.voiceLengthText.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.GONE);
                holder.chatImage.setVisibility(View.VISIBLE);
                holder.chatImage.setTag(R.id.chat_index, position);
                // A remote URL wins over a local path; a local file is loaded with disk caching
                // off; with neither, no load starts.
                if (!TextUtils.isEmpty(chat.imageUrl) && !chat.imageUrl.equals("null")) {
                    Glide.with(context).load(chat.imageUrl).placeholder(R.drawable.article_default_icon).into(holder.chatImage);
                } else if (!TextUtils.isEmpty(chat.imagePath)) {
                    Glide.with(context).load(chat.imagePath).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.chatImage);
                }
                v = holder.chatImage;

            } else if (TextUtils.equals("audio", chat.type)) {
                holder.webLayout.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.VISIBLE);
                holder.voiceLengthText.setVisibility(View.VISIBLE);
                holder.textContent.setVisibility(View.GONE);
                holder.chatImage.setVisibility(View.GONE);
                // Seconds followed by a closing quote mark, e.g. 5 becomes "5”".
                holder.voiceLengthText.setText(String.valueOf(chat.length) + "”");// 秒
                // Both tags let onClick hand the duration text and position to playAudio.
                holder.voiceButton.setTag(R.id.chat_voice_text, holder.voiceLengthText);
                holder.voiceButton.setTag(R.id.chat_index, position);

                // The icon is reset unless this row is the one playing, which keeps the playing
                // row's animation across rebinds.
                if (voicePlayer == null || !voicePlayer.isPlaying() || playingPosition != position) {
                    holder.voiceButton.setImageResource(chat.isReceive ? R.drawable.icon_play_receive : R.drawable.icon_play_send);
                }
                v = holder.voiceButton;
            } else if (TextUtils.equals("web", chat.type) || TextUtils.equals("article", chat.type)) {
                holder.webLayout.setVisibility(View.VISIBLE);
                holder.chatImage.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.GONE);
                holder.voiceLengthText.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.GONE);

                holder.webTitleText.setText(chat.subjectTitle);

                if (!TextUtils.isEmpty(chat.imageUrl) && !chat.imageUrl.equals("null")) {
                    Glide.with(context).load(chat.imageUrl).placeholder(R.drawable.user_default_head).into(holder.webImage);
                } else {
                    // Without an image URL a fixed drawable is shown.
                    holder.webImage.setImageResource(R.drawable.valrara);
                }

                SpannableString text = EmoUtils.toSpannable(context, chat.content);
                holder.webContentText.setText(text);

                // onClick reads this position to open the forum or article screen.
                holder.webLayout.setTag(R.id.chat_index, position);
                v = holder.webLayout;
                holder.voiceLayout.setVisibility(View.GONE);
                holder.chatImage.setVisibility(View.GONE);
            }

            // Status views apply only to sent chats in layouts that have an error view. State 1
            // hides both indicators, 3 shows the sending view, 2 shows the failed view and error
            // text, and any other value leaves the views as they were.
            if (chat != null && !chat.isReceive && holder.errorText != null) {
                if (chat.messageState == 1) {
                    holder.sendingView.setVisibility(View.INVISIBLE);
                    holder.sendFailedView.setVisibility(View.INVISIBLE);
                    holder.errorText.setVisibility(View.GONE);
                } else if (chat.messageState == 3) {
                    holder.sendingView.setVisibility(View.VISIBLE);
                    holder.sendFailedView.setVisibility(View.INVISIBLE);
                    holder.errorText.setVisibility(View.GONE);
                } else if (chat.messageState == 2) {
                    holder.sendingView.setVisibility(View.INVISIBLE);
                    holder.sendFailedView.setVisibility(View.VISIBLE);
                    holder.errorText.setVisibility(View.VISIBLE);
                    // This tag holds the message id string, not a position; the resend span casts
                    // it back to String.
                    holder.errorText.setTag(R.id.chat_index, chat.messageId);
                }
            }

            // A new listener on every bind captures the chat now shown by this row.
            v.setOnLongClickListener(new ChatLongClickListener(holder, chat));
        }
    }

    /**
     * Acts only while something is playing. It clears the position first, stops the player, drops
     * pending countdown ticks and restores the saved duration and icon; an exception from those
     * views is ignored.
     */
    public void stopPlaying() {
        if (playingPosition != -1 && voicePlayer != null) {

            playingPosition = -1;
            voicePlayer.stop();
            if (progressHandler != null) {
                progressHandler.removeMessages(0);
            }
            try {
                durationText.setText(String.valueOf(playingLength));
                playIcon.setImageResource(playingIconRes);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only stores the flag; the caller must refresh rows for select boxes to appear or hide.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

    }

    @Override
    public int getItemViewType(int position) {

        // A null list or an out-of-range position gives type 2, which createChatViewHolder treats
        // like a sent message.
        if (items == null || (position <= -1 || position >= items.size())) {
            return 2;
        }

        // Received chats use type 0 and sent chats type 1.
        boolean isReceive = items.get(position).isReceive;

        return isReceive ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createChatViewHolder returns a ChatViewHolder for every view
        // type.
        bindChat((ChatViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatViewHolder(parent, viewType);
    }

    /**
     * edit is called by the popup's more button, resend by the error text's span, and
     * deleteMessage by the popup's delete button.
     */
    public interface ChatActionListener {

        public void edit();
        public void resend(String messageId);
        public void deleteMessage(String messageId);
    }

    /**
     * Toggles playback for the audio chat at position. A tap on a different row starts it, and a
     * tap on the playing row stops it. Chats that are not audio, or that have no positive length,
     * are ignored.
     */
    protected void playAudio(ImageView img, TextView durationText, int position) {

        Chat chat = items.get(position);

        if (chat != null && "audio".equals(chat.type)) {
            if (chat.length > 0) {// 秒

                if (voicePlayer == null) {
                    voicePlayer = new AudioPlayer(context);
                }

                // A clip in progress is stopped and replaced with a fresh player before either
                // branch runs.
                if (voicePlayer.isPlaying()) {
                    voicePlayer.stop();
                    voicePlayer = new AudioPlayer(context);
                }

                // Cancels any pending countdown tick so that only the new playback, if any, keeps
                // counting.
                progressHandler.removeMessages(0);

                playingIconRes = !chat.isReceive ? R.drawable.icon_play_send : R.drawable.icon_play_receive;

                // Taken for a different row, or when nothing plays (-1), so a second tap on the
                // playing row goes to the else branch.
                if (playingPosition != position) {

                    try {
                        // With playingPosition -1, get throws and the catch skips restoring;
                        // otherwise the previous row gets its full length and idle icon back.
                        Chat perChat = items.get(playingPosition);
                        this.durationText.setText(String.valueOf(perChat.length) + "”");// 秒
                        this.playIcon.setImageResource(perChat.isReceive ? R.drawable.icon_play_receive : R.drawable.icon_play_send);
                    } catch (Exception e) {

                    }

                    this.durationText = durationText;
                    this.playIcon = img;

                    // Shows the full length without the quote mark; progressHandler counts it
                    // down.
                    durationText.setText(String.valueOf(chat.length));

                    img.setImageResource(playingIconRes);
                    // A remote voice URL is preferred over a local path.
                    String audioPath = !TextUtils.isEmpty(chat.voiceUrl) ? chat.voiceUrl : chat.voicePath;
                    voicePlayer.play(audioPath);
                    playingPosition = position;

                    // length counts down on each tick, allLength keeps the full seconds for the
                    // final restore, and isReceive picks the idle icon; obj carries the text and
                    // icon views.
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putInt("length", (int) chat.length);
                    bundle.putInt("allLength", (int) chat.length);
                    bundle.putBoolean("isReceive", chat.isReceive);
                    msg.setData(bundle);
                    msg.what = 0;
                    msg.obj = new Object[] { durationText, img };

                    playingLength = (int) chat.length;
                    // The first tick arrives one second after playback starts.
                    progressHandler.sendMessageDelayed(msg, 1000);

                    // The idle icon set above is replaced by the frame animation, which must be an
                    // AnimationDrawable for the cast and start to work.
                    img.setImageResource(R.drawable.anim_frame_receive_play);
                    AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
                    anim.start();

                } else {
                    // The player was already stopped and ticks cancelled above, so this only
                    // restores the idle text and icon.
                    durationText.setText(String.valueOf(chat.length));
                    img.setImageResource(playingIconRes);
                    // 停止后允许再次播放同一条语音
                    playingPosition = -1;

                }

            }
        }

    }

    // 语音播放进度 和 img替换资源
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each message carries the seconds still shown. For a 3-second clip, ticks at 1 s and
            // 2 s show 2 and 1, and the tick at 3 s restores "3" and the idle icon.
            Bundle bundle = msg.getData();
            Object[] obj = (Object[]) msg.obj;
            boolean isReceive = bundle.getBoolean("isReceive");
            int curLength = bundle.getInt("length");
            int nextLength = curLength - 1;
            // A recycled row that shows another message keeps its own text and icon.
            boolean shown = obj.length == 2 && Integer.valueOf(playingPosition).equals(((View) obj[1]).getTag(R.id.chat_index));
            // shown compares playingPosition with the icon's position tag, so a stop, or a row
            // rebound to another message, leaves the views alone.
            if (nextLength <= 0) {

                if (shown) {
                    Object text = obj[0];
                    Object img = obj[1];
                    if (text != null && text instanceof TextView) {
                        int allLength = bundle.getInt("allLength");
                        ((TextView) text).setText(String.valueOf(allLength));

                    }
                    if (img != null && img instanceof ImageView) {
                        ((ImageView) img).setImageResource(isReceive ? R.drawable.icon_play_receive : R.drawable.icon_play_send);
                    }
                }

                // Ends playback state; the next playAudio creates a new AudioPlayer.
                playingPosition = -1;
                voicePlayer = null;

            } else {

                // Each tick posts a fresh Message with a new Bundle holding the decremented count.
                Bundle data = new Bundle();
                if (shown) {
                    Object text = obj[0];
                    if (text != null && text instanceof TextView) {
                        ((TextView) text).setText(String.valueOf(nextLength));
                    }
                }

                data.putInt("length", nextLength);
                data.putInt("allLength", bundle.getInt("allLength"));
                data.putBoolean("isReceive", isReceive);

                Message nextMsg = Message.obtain();
                nextMsg.setData(data);
                nextMsg.what = 0;
                // Re-sends the same views pair, so every tick updates the views the playback
                // started with while they still show the playing row.
                nextMsg.obj = obj;

                progressHandler.sendMessageDelayed(nextMsg, 1000);
            }
        }

    };

    /**
     * 
     * 聊天页面ViewHolder
     * 
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Views are looked up once in the constructor; bindChat only changes their content,
         * visibility and tags.
         */
        AppCompatCheckBox selectBox;
        ImageView headImage; // 头像
        TextView  nameText; // 姓名
        ImageView chatImage; // 图片聊天

        View        voiceLayout; // 语音聊天
        ImageButton voiceButton = null;
        TextView    voiceLengthText; // 语音聊天时长

        TextView    textContent; // 聊天内容
        TextView    timeText; // 时间

        View        webLayout; // 贴吧聊天
        TextView    webTitleText; // 贴吧标题
        TextView    webContentText; // 贴吧内容
        ImageView   webImage; // 贴吧图片

        View        sendingView;
        View        sendFailedView;
        TextView    errorText;

        /**
         * Listeners are attached once here; the data for each row is read later from the tags
         * bindChat sets.
         */
        public ChatViewHolder(View itemView) {
            super(itemView);

            selectBox = (AppCompatCheckBox) itemView.findViewById(R.id.select_cb);
            selectBox.setOnCheckedChangeListener(this);

            headImage = (ImageView) itemView.findViewById(R.id.chat_head);
            nameText = (TextView) itemView.findViewById(R.id.chat_name);
            chatImage = (ImageView) itemView.findViewById(R.id.chat_image);

            voiceLayout = itemView.findViewById(R.id.chat_voice_layout);
            voiceButton = (ImageButton) itemView.findViewById(R.id.chat_voice);
            voiceLengthText = (TextView) itemView.findViewById(R.id.chat_voice_length);

            textContent = (TextView) itemView.findViewById(R.id.chat_text);
            timeText = (TextView) itemView.findViewById(R.id.chat_time);

            webLayout = itemView.findViewById(R.id.chat_web);
            webContentText = (TextView) itemView.findViewById(R.id.chat_web_content);
            webImage = (ImageView) itemView.findViewById(R.id.chat_web_image);
            webTitleText = (TextView) itemView.findViewById(R.id.chat_web_title);

            headImage.setOnClickListener(this);
            chatImage.setOnClickListener(this);
            webLayout.setOnClickListener(this);
            voiceButton.setOnClickListener(this);

            // 发送错误提示
            errorText = (TextView) itemView.findViewById(R.id.chat_error);
            // The resend span and status views are set up only when the inflated layout has an
            // error view.
            if (errorText != null) {

                sendingView = itemView.findViewById(R.id.chat_sending);
                sendFailedView = itemView.findViewById(R.id.chat_send_failed);

                // The span reads its message id from the clicked view's tag when tapped, so it is
                // built once per holder and still follows rebinds.
                SpannableString string = new SpannableString("重发");
                string.setSpan(new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        if (actionListener != null) {
                            String messageId = (String) widget.getTag(R.id.chat_index);
                            if (!TextUtils.isEmpty(messageId)) {
                                actionListener.resend(messageId);
                            }
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Resend is drawn in the chat_resend color with an underline.
                        ds.setColor(context.getResources().getColor(R.color.chat_resend));
                        ds.setUnderlineText(true);
                    }
                }, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                errorText.append(string);
                // LinkMovementMethod is needed for taps on the ClickableSpan to reach onClick.
                errorText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Stores the new state on the chat at the tagged position; a missing tag or out-of-range
         * position does nothing.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getTag(R.id.chat_index) != null) {
                int position = (Integer) buttonView.getTag(R.id.chat_index);
                if (position < items.size() && position >= 0) {
                    Chat chat = items.get(position);
                    chat.isChecked = isChecked;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // An exception from any branch, such as a missing tag, is logged and the click does
            // nothing more.
            try {
                switch (v.getId()) {
                    case R.id.chat_image:
                        // When a remote URL exists, the local path becomes picDir plus the file
                        // name that CommonUtils takes from the URL.
                        int chatImageIndex = (Integer) v.getTag(R.id.chat_index);
                        Chat chatImage = items.get(chatImageIndex);
                        String imagePath = chatImage.imagePath;
                        if (!TextUtils.isEmpty(chatImage.imageUrl) && !chatImage.imageUrl.equals("null")) {
                            imagePath = AppConfig.picDir + CommonUtils.extractHeadIconName(chatImage.imageUrl);
                        }

                        // The last argument is true for own images and false for received ones.
                        if (chatImage.isReceive) {
                            ImageActivity.start(context, chatImage.imageUrl, imagePath, false);
                        } else {
                            ImageActivity.start(context, chatImage.imageUrl, imagePath, true);
                        }
                        break;

                    case R.id.chat_head:
                        int index = (Integer) v.getTag(R.id.chat_index);
                        Chat chat = items.get(index);
                        try {
                            if (!TextUtils.isEmpty(chat.userId)) {
                                Intent intent = new Intent(context, UserDetailActivity.class);
                                // friend_id is added only for other users; tapping one's own head
                                // opens the screen without it.
                                if (!TextUtils.equals(UserManager.getUserId(), chat.userId)) {
                                    intent.putExtra("friend_id", chat.userId);
                                }
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case R.id.chat_voice:
                        // The duration text comes from the tag bindChat put on the voice button.
                        int voiceIndex = (Integer) v.getTag(R.id.chat_index);
                        TextView durationText = (TextView) v.getTag(R.id.chat_voice_text);
                        playAudio((ImageView) v, durationText, voiceIndex);
                        break;

                    case R.id.chat_web:
                        int webIndex = (Integer) v.getTag(R.id.chat_index);
                        Chat webChat = items.get(webIndex);
                        Intent webIntent;
                        // "web" chats open the forum detail for a result with request code 300,
                        // which requires the context to be an activity. Other chats open the
                        // article detail.
                        if ("web".equals(webChat.type)) {
                            webIntent = new Intent(context, ForumDetailActivity.class);
                            ((android.app.Activity) context).startActivityForResult(webIntent.putExtra("topic_id", webChat.subjectId), 300);
                        } else {
                            webIntent = new Intent(context, ArticleDetailActivity.class);
                            context.startActivity(webIntent.putExtra("article_id", webChat.subjectId).putExtra("article_title", webChat.content).putExtra("url", webChat.linkUrl).putExtra("image", webChat.imageUrl));
                        }
                        break;
                    // The id comes from the tag set in showLongClickMenu; the popup is dismissed
                    // even without a listener.
                    case R.id.delete_btn: {
                        String messageId = (String) v.getTag(R.id.chat_long_index);
                        if (!TextUtils.isEmpty(messageId)) {
                            if (actionListener != null) {
                                actionListener.deleteMessage(messageId);
                            }
                        }
                        popupWindow.dismiss();
                        break;
                    }

                    case R.id.copy_btn:
                        // The popup shows copy only for text chats, so this holder's textContent
                        // holds that chat's content; it is trimmed before copying.
                        if (textContent != null) {
                            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("com.example.chatapp", textContent.getText().toString().trim()));
                        }
                        popupWindow.dismiss();
                        break;

                    case R.id.more_btn: {
                        if (actionListener != null) {
                            actionListener.edit();
                        }
                        // Rows show select boxes only on their next bind after this flag is set.
                        editMode = true;
                        popupWindow.dismiss();
                        break;

                    }
                    default:
                        break;
                }
            } catch (Exception e) {

                Log.e("eeeeeeee", e.toString());
                e.printStackTrace();
            }
        }
    }

}
