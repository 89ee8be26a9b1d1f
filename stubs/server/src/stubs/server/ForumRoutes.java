package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StubServer.ROUTES;

/** stubs/server endpoints of one area of the app; see StubServer. */
class ForumRoutes {
    /**
     * Topics by id, newest first, seeded from server-data.json "topics": {id, tag_id, user_id, title,
     * content{text, images[{url}], audios[{url, length}]}, created_at, view_size, share_num, like_num, replies[{id,
     * user_id, content, created_at}]}. Links starting with "/" are on this server.
     */
    static final Map<String, JSONObject> topics = new LinkedHashMap<String, JSONObject>();

    static void register() {
        ROUTES.put("topics/list_topic_tag", r -> new JSONObject().put("tags", StubServer.data.getJSONArray("topic_tags")));
        ROUTES.put("topics/topic_list_tag", r -> new JSONObject().put("topics", FeedRoutes.page(r, find(r.get("tag_id"), ""))));
        ROUTES.put("topics/search_topic", r -> new JSONObject().put("topics", FeedRoutes.page(r, find(r.get("tag_id"), r.get("keyword")))));
        // the home feed (plate "10") and the drawer plates: cards of topics and articles
        ROUTES.put("topics/list_index_recommended", r -> FeedRoutes.page(r, FeedRoutes.cards("10")));
        ROUTES.put("topics/list_recommended_topic", r -> new JSONObject().put(r.get("tagId"), new JSONObject()
                .put("data", new JSONObject().put("topics", FeedRoutes.page(r, FeedRoutes.cards(r.get("tagId")))))));
    }

    static Map<String, JSONObject> topics() throws Exception {
        if (topics.isEmpty()) {
            JSONArray seeded = StubServer.data.getJSONArray("topics");
            for (int i = 0; i < seeded.length(); i++) topics.put(seeded.getJSONObject(i).getString("id"), seeded.getJSONObject(i));
        }
        return topics;
    }

    /** The topics of a tag (any tag when empty) whose title or text holds every word of the keyword, as list items. */
    static List<JSONObject> find(String tag, String keyword) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject t : topics().values()) {
            String text = t.optString("title") + " " + t.getJSONObject("content").optString("text");
            if ((tag.isEmpty() || tag.equals(t.optString("tag_id"))) && FeedRoutes.matches(text, keyword)) found.add(item(t));
        }
        return found;
    }

    /** A topic as the lists show it: its summary, counts, author and latest reply. */
    static JSONObject item(JSONObject t) throws Exception {
        JSONArray replies = t.optJSONArray("replies");
        JSONObject content = t.getJSONObject("content");
        JSONObject item = new JSONObject().put("id", t.getString("id")).put("tag_id", t.optString("tag_id"))
                .put("category_id", t.optString("tag_id")).put("title", t.optString("title")).put("summary", links(content).toString())
                .put("created_at", t.optString("created_at")).put("updated_at", t.optString("created_at"))
                .put("reply_size", replies == null ? 0 : replies.length()).put("view_size", t.optInt("view_size"))
                .put("share_num", t.optInt("share_num")).put("like_num", t.optInt("like_num"))
                .put("has_audio", content.optJSONArray("audios") != null && content.getJSONArray("audios").length() > 0 ? 1 : 0)
                .put("user", brief(t.optString("user_id")));
        if (replies != null && replies.length() > 0) {
            JSONObject last = replies.getJSONObject(replies.length() - 1);
            item.put("updated_at", last.optString("created_at")).put("reply", new JSONObject().put("content", links(last.getJSONObject("content")).toString())
                    .put("created_at", last.optString("created_at")).put("user", brief(last.optString("user_id"))));
        }
        return item;
    }

    /** The user as topics and replies embed him. */
    static JSONObject brief(String id) throws Exception {
        JSONObject u = StubServer.users.get(id), brief = new JSONObject().put("id", id);
        if (u == null) return brief;
        for (String key : new String[]{"no", "nick_name", "head_icon", "gender", "title", "location", "areas_of_expertise"}) brief.put(key, u.optString(key));
        return brief.put("badge_icon", u.optString("badge_image")).put("role_id", u.optString("role"));
    }

    /** Rich content with its image and voice links made absolute. */
    static JSONObject links(JSONObject content) throws Exception {
        JSONObject out = new JSONObject(content.toString());
        for (String key : new String[]{"images", "audios"}) {
            JSONArray list = out.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                String url = list.getJSONObject(i).optString("url");
                if (url.startsWith("/")) list.getJSONObject(i).put("url", StubServer.baseUrl + url);
            }
        }
        return out;
    }
}
