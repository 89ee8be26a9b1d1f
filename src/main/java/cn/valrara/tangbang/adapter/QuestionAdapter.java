/*
 * Lists questions put to the expert panel, each with either text or a voice clip, plus the reply
 * and its relative time. Voice clips play with a countdown on the row that drops once per second.
 * Binding stores each clip's topic id, URL and length as tags on the voice views, and a tap reads
 * them back into playVoice, which starts the AudioPlayer and the countdown. The countdown runs on
 * playbackHandler messages that reschedule themselves every second and carry the row's text and
 * image views. playingTopicId, remainingSeconds and the recorded voiceText/voiceImage are shared
 * by the click path, the handler and binding, and stopPlayback clears them.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.AudioPlayer;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.EmoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAdapter extends CursorRecyclerAdapter {
    public Context activityContext;
    private ForegroundColorSpan highlightSpan;
    /**
     * Created on the first play and replaced whenever a clip is still playing at the next tap. It
     * is set back to null when a countdown ends or playback is stopped.
     */
    private AudioPlayer audioPlayer;
    /**
     * The length text and icon of the row most recently started. They are used to put the previous
     * row back to its idle look when another clip starts.
     */
    private TextView voiceText;
    private ImageView voiceImage;
    /**
     * Seconds left in the current clip as last computed by the countdown. Binding reads it to
     * resume the display when the playing row scrolls back into view.
     */
    private int remainingSeconds;
    /**
     * Full length of the clip last started in playVoice. It is written back into the previous
     * row's label when another clip is chosen.
     */
    private int playingLength;
    private int playIconRes;
    private SparseArray<Integer> positionTags = new SparseArray<Integer>();
    /**
     * Topic id of the clip now counting down, or -1 when none is.
     */
    private int playingTopicId = -1;

    public QuestionAdapter(Activity context, Cursor c) {
        super(context, c);
        this.activityContext = context;
        Resources res = this.activityContext.getResources();
        int pomptColor = res.getColor(R.color.theme_color);

        highlightSpan = new ForegroundColorSpan(pomptColor);
        flags2 = (res.getDisplayMetrics().widthPixels -
                res.getDimensionPixelOffset(R.dimen.reply_expert_image_margin)) / 2;

    }

    public QuestionViewHolder createQuestionViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expert_question_new_item_layout, parent, false);
        QuestionViewHolder holder = new QuestionViewHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindQuestionViewHolder((QuestionViewHolder) holder, cursor);
    }

    /**
     * The same three tags go on both the layout and the button, because either can be tapped and
     * the click handler reads them from whichever view fired.
     */
    private void bindVoiceTags(QuestionViewHolder holder, Cursor cursor, String url, int duration) {

        holder.voiceLayout.setTag(R.id.chat_index, Integer.valueOf(cursor.getInt(cursor.getColumnIndex("topic_id"))));
        holder.voiceLayout.setTag(R.id.chat_voice_text, url);
        holder.voiceLayout.setTag(R.id.chat_voice_length, Integer.valueOf(duration));

        holder.voiceButton.setTag(R.id.chat_index, Integer.valueOf(cursor.getInt(cursor.getColumnIndex("topic_id"))));
        holder.voiceButton.setTag(R.id.chat_voice_text, url);
        holder.voiceButton.setTag(R.id.chat_voice_length, Integer.valueOf(duration));

    }

    /**
     * Cancels every pending countdown message, forgets the playing topic, and stops and drops the
     * player. After this, binding shows every row at its full length with the idle icon.
     */
    public void stopPlayback() {
        playbackHandler.removeCallbacksAndMessages(null);
        playingTopicId = -1;
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        audioPlayer = null;
    }

    // Counts the remaining seconds down once per second while a voice plays
    private Handler playbackHandler = new Handler() {
        // Each message holds "length", the seconds left before this tick, and "allLength", the
        // whole clip length, with obj set to the row's {text view, image view}. A tick subtracts
        // one and then either shows the new value and posts the next message one second later, or
        // at zero restores the full length and play icon and clears the playing state. For a
        // 3-second clip the label reads 2” after one second, 1” after two and 3” again after
        // three. The no-argument Handler constructor ties it to the looper of the thread that
        // builds the adapter.
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Object[] obj = (Object[]) msg.obj;
            remainingSeconds = data.getInt("length") - 1;
            // A recycled row that shows another question keeps its own text and icon.
            boolean shown = obj.length == 2 && Integer.valueOf(playingTopicId).equals(((View) obj[1]).getTag(R.id.chat_index));

            if (remainingSeconds <= 0) {
                if (shown) {
                    Object textView = obj[0];
                    Object imageView = obj[1];
                    if (textView != null && textView instanceof TextView) {
                        ((TextView) textView).setText(data.get("allLength") + "”");
                    }
                    if (imageView != null && imageView instanceof ImageView) {
                        ((ImageView) imageView).setImageResource(R.drawable.icon_play_receive);
                    }
                }
                // Playback state is cleared whether or not the row is still shown.
                playingTopicId = -1;
                audioPlayer = null;
            } else {
                Bundle temp = new Bundle();
                if (shown) {
                    Object textView = obj[0];
                    if (textView != null && textView instanceof TextView) {
                        ((TextView) textView).setText(remainingSeconds + "”");
                    }
                }
                // The next message reuses this message's views, so the countdown keeps updating
                // the same views until a new bind or click cancels it.
                temp.putInt("length", remainingSeconds);
                temp.putInt("allLength", data.getInt("allLength"));
                Message msg1 = Message.obtain();
                msg1.setData(temp);
                msg1.what = 0;
                msg1.obj = obj;
                playbackHandler.sendMessageDelayed(msg1, 1000);
            }
        }
    };

    /**
     * Records the row's views as the current ones, posts the first tick one second later with the
     * given seconds left and total, and switches the icon to the frame animation. The cast holds
     * only while that drawable resource is an AnimationDrawable.
     */
    private void startVoicePlayback(ImageView imageView, TextView textView, int length, int allLength) {
        voiceText = textView;
        voiceImage = imageView;
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putInt("length", length);
        bundle.putInt("allLength", allLength);
        msg.setData(bundle);
        msg.what = 0;
        msg.obj = new Object[]{textView, imageView};
        playbackHandler.sendMessageDelayed(msg, 1000);
        imageView.setImageResource(R.drawable.anim_frame_receive_play);
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        drawable.start();
    }

    protected void playVoice(ImageView imageView, TextView textView,
                             int topicId, String url, int length) {
        // A length of 0 or less does nothing, so clips without a known duration never play.
        if (length > 0) {
            if (audioPlayer == null) {
                audioPlayer = new AudioPlayer(activityContext);
            }

            // A clip that is still playing is stopped and the player replaced before anything
            // else.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
                audioPlayer = new AudioPlayer(activityContext);
            }

            // Cancels the previous clip's countdown. What=0 is the only code the handler's
            // messages use.
            playbackHandler.removeMessages(0);

            playIconRes = R.drawable.icon_play_receive;

            // When a different topic starts, the previous row gets its full length and idle icon
            // back, the new clip plays, and its countdown starts. Before the first play voiceText
            // is still null, and the try lets that reset be skipped.
            if (playingTopicId != topicId) {
                try {
                    voiceText.setText(playingLength + "”");
                    voiceImage.setImageResource(R.drawable.icon_play_receive);
                } catch (Exception e) {

                }
                playingLength = length;
                voiceText = textView;
                voiceImage = imageView;
                textView.setText(length + "”");
                imageView.setImageResource(playIconRes);
                audioPlayer.play(url);
                playingTopicId = topicId;
                startVoicePlayback(imageView, textView, length, length);
            } else {
                playingTopicId = -1;
                textView.setText(length + "”");
                imageView.setImageResource(playIconRes);
            }
        }
    }

    public void bindQuestionViewHolder(QuestionViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            String userName = cursor.getString(cursor.getColumnIndex("user_nickname"));
            StringBuilder sb = new StringBuilder(userName);
            sb.append("问专家顾问团：");
            String realUserName = sb.toString();
            SpannableString spannable = new SpannableString(realUserName);
            spannable.setSpan(new TextAppearanceSpan(activityContext,
                        R.style.Feedback_style1), 0, userName.length()
                    , SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            String question = cursor.getString(cursor.getColumnIndex("title"));

            SpannableString questionSpannable = null;
            // Turns the question text into a spannable with emoticons sized to the view's text
            // size.
            questionSpannable = EmoUtils.toEmoSpannable(activityContext, question,
                    (int) holder.questionText.getTextSize());
            holder.questionText.setText(questionSpannable);

            int summary = cursor.getInt(cursor.getColumnIndex("summary"));

            // A summary of 1 marks a voice question, which hides the text and shows the voice
            // block. Any other value shows the text.
            if (summary == 1) {
                holder.questionText.setVisibility(View.GONE);
                holder.voiceTopLayout.setVisibility(View.VISIBLE);

                String voiceUrl = cursor.getString(cursor.getColumnIndex("voice_url"));
                try {
                    // voice_url holds JSON of the form {"audios":[{"url":..., "length":...}]}, and
                    // only the first entry is used. A parse failure is printed and leaves the
                    // voice block showing whatever the holder had before.
                    JSONObject jsonObject = new JSONObject(voiceUrl);
                    JSONArray voiceArray = jsonObject.optJSONArray("audios");

                    if (voiceArray != null && voiceArray.length() != 0) {
                        JSONObject obj = voiceArray.optJSONObject(0);

                        if (obj != null) {
                            String voicePath = obj.optString("url");
                            int voiceLength = obj.optInt("length");

                            int topicId = cursor.getInt(cursor.getColumnIndex("topic_id"));

                            // Rows that are not playing show the full length with the play icon.
                            // When the playing clip's row is bound again, for example after
                            // scrolling back, the countdown is cancelled and restarted on this
                            // row's views from remainingSeconds. voiceLength is kept as the total
                            // to restore at the end.
                            if (playingTopicId != topicId) {
                                holder.voiceLengthText.setText("" + voiceLength + "”");
                                holder.voiceButton.setImageResource(R.drawable.icon_play_receive);
                            } else {
                                holder.voiceLengthText.setText("" + remainingSeconds + "”");
                                playbackHandler.removeCallbacksAndMessages(null);
                                startVoicePlayback(holder.voiceButton, holder.voiceLengthText, remainingSeconds, voiceLength);
                            }

                            bindVoiceTags(holder, cursor, voicePath, voiceLength);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                holder.questionText.setVisibility(View.VISIBLE);
                holder.voiceTopLayout.setVisibility(View.GONE);
            }

            String replyTime = cursor.getString(cursor.getColumnIndex("reply_time"));
            String displayTime = CommonUtils.formatTimeAgo(replyTime);
            // An empty relative time is taken to mean there is no reply yet, so the answer block
            // and time are hidden.
            if (TextUtils.isEmpty(displayTime)) {
                holder.answerLayout.setVisibility(View.GONE);
                holder.questionTime.setVisibility(View.GONE);
            } else {
                holder.answerLayout.setVisibility(View.VISIBLE);
                holder.questionTime.setVisibility(View.VISIBLE);
                holder.questionTime.setText(displayTime);

                String answer = cursor.getString(cursor.getColumnIndex("reply_content"));
                if (!TextUtils.isEmpty(answer)) {
                    holder.answerText.setVisibility(View.VISIBLE);
                    SpannableString answerSpannable = EmoUtils.toEmoSpannable(activityContext,
                            answer, (int) holder.answerText.getTextSize());
                    holder.answerText.setText(answerSpannable);
                } else {
                    holder.answerText.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQuestionViewHolder(parent, viewType);
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView questionText;
        View answerLayout;
        TextView answerText;
        TextView questionTime;

        LinearLayout voiceTopLayout;
        LinearLayout voiceLayout;
        TextView voiceLengthText;
        ImageButton voiceButton;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            questionText = (TextView) itemView.findViewById(R.id.ask_content);
            answerLayout = itemView.findViewById(R.id.answer_content_layout);
            answerText = (TextView) itemView.findViewById(R.id.answer_text);
            questionTime = (TextView) itemView.findViewById(R.id.expert_question_time);

            voiceTopLayout = (LinearLayout) itemView.findViewById(R.id.voice_top_layout);
            voiceLayout = (LinearLayout) itemView.findViewById(R.id.voice_layout);
            voiceLengthText = (TextView) itemView.findViewById(R.id.voice_length_text);
            voiceButton = (ImageButton) itemView.findViewById(R.id.chat_voice);

            voiceLayout.setOnClickListener(this);
            voiceButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the tags set by bindVoiceTags. Both click targets pass this holder's button
            // and length text to playVoice, so the same views animate whichever one was tapped.
            int topicId = (Integer) v.getTag(R.id.chat_index);
            String url = (String) v.getTag(R.id.chat_voice_text);
            int audioLength = (Integer) v.getTag(R.id.chat_voice_length);

            switch (v.getId()) {
                case R.id.chat_voice:
                case R.id.voice_layout:
                    playVoice(voiceButton, voiceLengthText, topicId, url, audioLength);
                    break;
                default:
                    break;
            }
        }
    }
}
