/*
 * Describes a tappable banner. doAction parses data as JSON and, depending on type, opens the
 * forum detail screen with a topic id, views a URL, or starts an intent from an action string.
 */
package cn.valrara.tangbang.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.util.Logger;

import org.json.JSONObject;

public class Banner {

    public String imageUrl;

    public int type;

    private static final int TYPE_TOPIC = 1;
    private static final int TYPE_WEB = 2;
    private static final int TYPE_INTENT = 3;

    public String data;

    /**
     * Does nothing for a null context or banner, or for a type other than 1, 2 or 3. It starts
     * nothing when the payload key is empty. Any parse or start failure is caught and logged under
     * the tag banner instead of being thrown.
     */
    public static void doAction(Context context, Banner banner) {
        if (context == null || banner == null) {
            return;
        }
        try {
            switch (banner.type) {
                case TYPE_TOPIC:
                    // Example: data {"topic_id":"42"} passes "42" as the topic_id extra. A missing
                    // key makes optString return an empty string, so nothing starts.
                    JSONObject topicIdData = new JSONObject(banner.data);
                    String topicId = topicIdData.optString("topic_id");
                    if (!TextUtils.isEmpty(topicId)) {
                        context.startActivity(new Intent(context, ForumDetailActivity.class).putExtra("topic_id", topicId));
                    }
                    break;
                case TYPE_WEB:
                    JSONObject urlData = new JSONObject(banner.data);
                    String url = urlData.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        Uri uri = Uri.parse(url);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    break;
                case TYPE_INTENT:
                    JSONObject intentData = new JSONObject(banner.data);
                    String intentKey = intentData.optString("intent");
                    if (!TextUtils.isEmpty(intentKey)) {
                        Intent intent = new Intent(intentKey);
                        context.startActivity(intent);
                    }

                    Intent intent = new Intent();
                    intent.toString();


                    break;
            }
        } catch (Exception e) {
            Logger.error("banner", "failed to change:" + e.getMessage());
        }
    }

}
