/*
 * Turns bracketed face codes in text into inline images. init fills the code table once from the
 * label array and pairs each label with a drawable found by its position. toSpannable finds
 * bracketed codes with a pattern, looks each one up and covers every known code with an ImageSpan
 * of the given size. getPageFaces slices the same table, in array order, into pages for a picker
 * grid. The other public methods forward to these.
 */
package com.support.libs.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.support.libs.R;
import com.support.libs.model.ItemInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：文字中的 "[微笑]" 之类的表情码换成表情图。表情码在 R.array.lib_emo_labels，
 * 第 n 个表情的图是 R.drawable.lib_emo_nnn。
 */
public class EmoUtils {

    /**
     * Matches one to four characters between brackets, none of them a bracket, so a label longer
     * than four characters is never matched.
     */
    private static final Pattern EMO_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,4}\\]");
    /**
     * Keeps the label array's order, which getPageFaces uses as the page order.
     */
    private static final Map<String, Integer> faces = new LinkedHashMap<String, Integer>();

    /**
     * Synchronized so two first callers cannot fill the table at the same time; once the table is
     * filled, later calls return at once.
     */
    public static synchronized void init(Context context) {
        if (!faces.isEmpty()) {
            return;
        }
        String[] labels = context.getResources().getStringArray(R.array.lib_emo_labels);
        for (int i = 0; i < labels.length; i++) {
            // Label i gets the drawable lib_emo_ followed by i + 1 in three digits, so index 0
            // looks up lib_emo_001. getIdentifier returns 0 when no such drawable exists.
            int resId = context.getResources().getIdentifier(String.format("lib_emo_%03d", i + 1), "drawable",
                    context.getPackageName());
            faces.put(labels[i], resId);
        }
    }

    /**
     * One page of the face grid: pageSize faces (empty entries past the table's end), then the
     * delete key.
     */
    public static List<ItemInfo> getPageFaces(int page, int pageSize) {
        List<ItemInfo> list = new ArrayList<ItemInfo>();
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(faces.entrySet());
        // Example: page 1 with pageSize 20 covers entries 20 to 39, and the list holds 21 items
        // with the delete key last. The table is read as it stands, so before init every face
        // entry is empty.
        for (int i = page * pageSize; i < (page + 1) * pageSize; i++) {
            ItemInfo info = new ItemInfo();
            if (i < entries.size()) {
                info.label = entries.get(i).getKey();
                info.index = entries.get(i).getValue();
            }
            list.add(info);
        }
        ItemInfo delete = new ItemInfo();
        delete.index = R.drawable.face_del;
        list.add(delete);
        return list;
    }

    private static ImageSpan createSpan(Context context, int resId, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        // A square of size pixels, aligned to the bottom of the text line.
        drawable.setBounds(0, 0, size, size);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    private static int defaultSize(Context context) {
        // 20 scaled pixels, for example 60 px at a scaledDensity of 3.
        return (int) (20 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static SpannableString createEmoSpannable(Context context, int resId, String label, int size) {
        SpannableString span = new SpannableString(label);
        span.setSpan(createSpan(context, resId, size), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static SpannableString createEmoSpan(Context context, int resId, String label) {
        return createEmoSpannable(context, resId, label, defaultSize(context));
    }

    /**
     * Text with each known face code drawn as its face at the given size.
     */
    public static SpannableString toSpannable(Context context, String text, int size) {
        // Null text becomes an empty span instead of throwing.
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (TextUtils.isEmpty(text)) {
            return span;
        }
        // Loads the table lazily, so callers need not call init first.
        init(context);
        Matcher matcher = EMO_PATTERN.matcher(text);
        while (matcher.find()) {
            Integer resId = faces.get(matcher.group());
            // Unknown codes, and labels with no drawable (id 0), stay as plain text.
            if (resId != null && resId != 0) {
                span.setSpan(createSpan(context, resId, size), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    public static SpannableString toSpannable(Context context, String text) {
        return toSpannable(context, text, defaultSize(context));
    }

    /**
     * Forwards to toSpannable, as do the other names below.
     */
    public static SpannableString toEmoSpannable(Context context, String text, int size) {
        return toSpannable(context, text, size);
    }

    public static SpannableString getEmojiSpannable(Context context, String text, int size) {
        return toSpannable(context, text, size);
    }

    public static SpannableString getSpannable(Context context, String text, int size) {
        return toSpannable(context, text, size);
    }

    public static SpannableString convertEmoticons(Context context, String text, int size) {
        return toSpannable(context, text, size);
    }

    public static SpannableString parseEmoji(Context context, String text) {
        return toSpannable(context, text);
    }
}
