/*
 * Shows the user's feedback entries as rows with a styled question, an optional styled reply and
 * the feedback date, with backgrounds alternating between white and gray. When an entry has
 * images, a clickable "查看图片" span is appended to the question. The question view then carries the
 * images JSON as its tag, and imageClickListener parses that tag into URLs and opens ImageActivity
 * on them. ClickableListenerSpan links the span click to that listener and draws the link in the
 * theme color without an underline.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ImageActivity;

import com.support.libs.adapter.CursorRecyclerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackAdapter extends CursorRecyclerAdapter {
    /**
     * Both colors are resolved once in the constructor, so binding does not look them up for every
     * row.
     */
    private int backgroundWhite;
    private int backgroundGray;

    public FeedbackAdapter(Activity context, Cursor c) {
        super(context, c);
        backgroundWhite = context.getResources().getColor(R.color.white);
        backgroundGray = context.getResources().getColor(R.color.bg_setting);
    }

    /**
     * Maps full-width characters to their ASCII forms one char at a time, so the length never
     * changes and span offsets computed afterwards still hold. The ideographic space U+3000
     * becomes a plain space, and U+FF01 to U+FF5E drop by 0xFEE0. For example, '！' (0xFF01)
     * becomes '!' (0x21) and 'Ａ' (0xFF21) becomes 'A' (0x41).
     */
    public static String toHalfWidth(String fullWidth) {
        char[] c = fullWidth.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
            if (c[i] == 0x3000) {
                c[i] = (char) 0x0020;
            } else if (c[i] > 0xFF00 && c[i] < 0xFF5F) {
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }

        return new String(c);
    }

    public FeedbackViewHolder createFeedbackViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_feedback_item_layout, parent, false);
        FeedbackViewHolder holder = new FeedbackViewHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindFeedbackViewHolder((FeedbackViewHolder) holder, cursor);
    }

    /**
     * The view passed in is the question TextView. Its tag holds a JSON array of objects with a
     * "url" field, and each url is collected in order, with the first one passed as the starting
     * image. Unparseable JSON or an empty array throws inside the try; the exception is printed
     * and no activity starts.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String imageJson = (String) v.getTag();
                JSONArray imagesArray = new JSONArray(imageJson);
                ArrayList<String> urls = new ArrayList<String>();
                String url = null;
                if (imagesArray != null && imagesArray.length() > 0) {
                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject picture = imagesArray.getJSONObject(i);
                        url = picture.optString("url");
                        urls.add(url);
                    }
                }

                if (!TextUtils.isEmpty(imageJson)) {
                    Intent intent = new Intent(context,
                            ImageActivity.class);
                    intent.putStringArrayListExtra("urlArray", urls);
                    intent.putExtra("url", urls.get(0));
                    intent.putExtra("isLocal", false);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void bindFeedbackViewHolder(FeedbackViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            // Even cursor positions get gray and odd ones white, so position 0 is gray, 1 is white
            // and 2 is gray.
            int pos = cursor.getPosition() % 2;
            holder.rootView.setBackgroundColor(pos == 1 ? backgroundWhite : backgroundGray);

            String images = cursor.getString(cursor.getColumnIndex("image"));
            String question = "提问:    " + cursor.getString(cursor.getColumnIndex("feedback_content"));
            String replyContent = cursor.getString(cursor.getColumnIndex("reply_content"));

            if (TextUtils.isEmpty(images)) {
                question = toHalfWidth(question);
                SpannableString spannable = new SpannableString(question);
                // Styles only the first three characters, the "提问:" label, and leaves the question
                // text in the view's default style.
                spannable.setSpan(new TextAppearanceSpan(context,
                                R.style.Feedback_style1), 0, 3
                        , SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.questionView.setText(spannable, TextView.BufferType.SPANNABLE);
                // Clears the images tag so a holder reused from an image row cannot open the
                // previous row's pictures.
                holder.questionView.setTag(null);


            } else {
                String addImage = "  查看图片";
                String content = question + addImage;
                content = toHalfWidth(content);
                SpannableString spannable = new SpannableString(content);
                spannable.setSpan(new TextAppearanceSpan(context,
                                R.style.Feedback_style1), 0, 3
                        , SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The last four characters are the "查看图片" text, so only that link is clickable and
                // the two leading spaces stay plain. For example, content of length 20 gets the
                // click span over indices 16 to 20.
                int spanStart = spannable.length() - 4;
                int spanStop = spannable.length();
                spannable.setSpan(new ClickableListenerSpan(imageClickListener), spanStart, spanStop, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.questionView.setText(spannable, TextView.BufferType.SPANNABLE);
                holder.questionView.setTag(images);
                // Spans only receive taps once LinkMovementMethod is set on the view.
                holder.questionView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // An empty reply hides the reply view entirely, and a non-empty one makes it visible
            // again on a reused holder.
            if (TextUtils.isEmpty(replyContent)) {
                holder.replyView.setVisibility(View.GONE);
            } else {
                holder.replyView.setVisibility(View.VISIBLE);
                replyContent = "回复:    " + replyContent;
                SpannableString replySpan = new SpannableString(replyContent);
                // Styles from index 3 to the end, which is everything after the "回复:" label. This
                // is the opposite of the question, where only the label is styled.
                replySpan.setSpan(new TextAppearanceSpan(context,
                                R.style.Feedback_style2), 3, replySpan.length()
                        , SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.replyView.setText(replySpan, TextView.BufferType.SPANNABLE);
            }

            String feedbackTime = cursor.getString(cursor.getColumnIndex("feedback_time"));
            // Keeps only the first ten characters of the stored feedback time.
            holder.timeView.setText(feedbackTime.substring(0, 10));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedbackViewHolder(parent, viewType);
    }

    public class FeedbackViewHolder extends RecyclerView.ViewHolder {
        TextView questionView;
        TextView replyView;
        TextView timeView;
        View rootView;


        public FeedbackViewHolder(View itemView) {
            super(itemView);
            questionView = (TextView) itemView.findViewById(R.id.question_content);
            replyView = (TextView) itemView.findViewById(R.id.reply_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            rootView = itemView;
        }
    }

    /**
     * Lets a plain View.OnClickListener handle a span click. The widget passed on is the TextView
     * that holds the span, which is why the listener can read the images tag from it.
     */
    class ClickableListenerSpan extends ClickableSpan {

        private final View.OnClickListener listener;

        public ClickableListenerSpan(final View.OnClickListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        /**
         * Draws the link in the theme color with no underline and a transparent background,
         * instead of the default link look.
         */
        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setColor(context.getResources().getColor(R.color.theme_color));
            ds.setUnderlineText(false);
            ds.bgColor = context.getResources().getColor(R.color.transparent);
        }
    }

}
