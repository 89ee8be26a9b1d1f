package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Request;

/**
 * stubs/server endpoints of the forum: topics and their replies, likes, drafts (note/*) and reports. Seeded from
 * server-data.json "forum"; a topic's content is the rich-content JSON text the app posts, its summary is made from it.
 */
public class ForumRoutes {
    static final Map<String, JSONObject> topics = new LinkedHashMap<String, JSONObject>();
    static final Map<String, JSONObject> replies = new LinkedHashMap<String, JSONObject>();
    static final Map<String, JSONObject> drafts = new LinkedHashMap<String, JSONObject>();
    /** Who liked a topic / supported a reply, by its id; a visitor's like counts as "". */
    static final Map<String, List<String>> likes = new HashMap<String, List<String>>();
    /** What report/report_user received. */
    public static final List<JSONObject> reports = new ArrayList<JSONObject>();
    private static int nextId = 1000;
    private static boolean loaded;

    static void register() {
        StubServer.ROUTES.put("topics/list_topic_tag", r -> new JSONObject().put("tags", StubServer.data.getJSONArray("topic_tags")));
        StubServer.ROUTES.put("topics/search_topic", r -> new JSONObject().put("topics", FeedRoutes.page(r, find(r.get("tag_id"), r.get("keyword")))));
        // the home feed (plate "10") and the drawer plates: cards of topics and articles
        StubServer.ROUTES.put("topics/list_index_recommended", r -> FeedRoutes.page(r, FeedRoutes.cards("10")));
        // RecomBigImgFragment asks for a plate by tagId. The older screens send place alone: MainFragment and
        // CaseItemFragment read the topics of the place's plate (server-data.json "recommended_places"), HomeFragment2
        // (place 0) every plate by its id and the articles as plate "11"
        StubServer.ROUTES.put("topics/list_recommended_topic", r -> {
            if (!r.get("tagId").isEmpty()) return new JSONObject().put(r.get("tagId"), plate(r, r.get("tagId")));
            if (!r.get("place").equals("0")) {
                String plate = StubServer.data.getJSONObject("recommended_places").optString(r.get("place"));
                return new JSONObject().put("topics", FeedRoutes.page(r, FeedRoutes.cards(plate)));
            }
            JSONObject plates = new JSONObject().put("11", new JSONObject().put("name", "文章").put("data", FeedRoutes.page(r, FeedRoutes.articles("0", ""))));
            for (Iterator<String> ids = StubServer.data.getJSONObject("recommended").keys(); ids.hasNext(); ) {
                String id = ids.next();
                plates.put(id, plate(r, id));
            }
            return plates;
        });
        // the older screens' banners (server-data.json "banners") of the place asked
        StubServer.ROUTES.put("topics/list_banner", r -> {
            JSONArray all = StubServer.data.getJSONArray("banners"), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("place").equals(r.get("place"))) out.put(all.get(i));
            return out;
        });
        StubServer.ROUTES.put("topics/topic_list_tag", r -> {
            String tag = r.get("tag_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject t : topics().values()) {
                boolean ask = t.optString("tag_id").equals("25");
                if (tag.equals("0") || tag.equals("27") ? !ask : tag.equals("26") ? t.optInt("highlighted") == 1 && !ask
                        : t.optString("tag_id").equals(tag)) list.add(t);
            }
            if (tag.equals("27")) list.sort(Comparator.comparingInt(t -> -replyCount(t)));
            if (tag.equals("0")) list.sort(Comparator.comparing((JSONObject t) -> t.optString("created_at")).reversed()); // 最新: newest first
            return topicList(r, list);
        });
        StubServer.ROUTES.put("topics/list_topic_rank", r -> {
            List<JSONObject> list = new ArrayList<JSONObject>(topics().values());
            list.sort(Comparator.comparingInt(t -> -t.optInt("view_size") - 10 * likesOf(t.optString("id")).size()));
            return topicList(r, list);
        });
        StubServer.ROUTES.put("topics/list_my_create_topic", r -> {
            String who = r.get("user_id").isEmpty() ? r.user().getString("id") : r.get("user_id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject t : topics().values()) if (t.optString("user_id").equals(who)) list.add(t);
            return topicList(r, list);
        });
        // favourites come from the reference data; liked topics and supported replies are what like_topic and support_topic stored
        StubServer.ROUTES.put("topics/list_my_focus_topic", r -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (String id : FeedRoutes.myList(r, "focus_topics")) if (topics().containsKey(id)) list.add(topics.get(id));
            return topicList(r, list);
        });
        StubServer.ROUTES.put("topics/list_my_liked_topics", r -> {
            String who = r.user().getString("id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject t : topics().values()) if (likesOf(t.getString("id")).contains(who)) list.add(t);
            return topicList(r, list);
        });
        StubServer.ROUTES.put("topics/list_my_supported_reply", r -> {
            String who = r.user().getString("id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject reply : replies.values()) if (likesOf(reply.getString("id")).contains(who)) list.add(reply);
            JSONArray out = new JSONArray();
            for (JSONObject reply : page(r, list)) out.put(replyOut(reply, r));
            return new JSONObject().put("replies", out);
        });
        StubServer.ROUTES.put("topics/list_my_join_topic", r -> {
            String who = r.get("user_id").isEmpty() ? r.user().getString("id") : r.get("user_id");
            Set<JSONObject> list = new java.util.LinkedHashSet<JSONObject>();
            for (JSONObject reply : replies.values()) {
                if (reply.optString("user_id").equals(who)) list.add(topics.get(reply.optString("topic_id")));
            }
            return topicList(r, new ArrayList<JSONObject>(list));
        });
        StubServer.ROUTES.put("topics/show_topic", r -> {
            JSONObject t = topic(r.get("topic_id"));
            if (r.get("page").equals("1")) t.put("view_size", t.optInt("view_size") + 1);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject reply : repliesOf(t.getString("id"))) {
                if (r.get("replier_id").isEmpty() || r.get("replier_id").equals(reply.optString("user_id"))) list.add(reply);
            }
            int size = Math.max(1, num(r.get("size"), 20)), page = num(r.get("page"), 1);
            JSONObject data = new JSONObject().put("pages", (list.size() + size - 1) / size).put("topic", topicOut(t, r));
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * size; i >= 0 && i < list.size() && i < page * size; i++) out.put(replyOut(list.get(i), r));
            return out.length() == 0 ? data : data.put("replies", out);
        });
        StubServer.ROUTES.put("topics/reply_topic", r -> {
            JSONObject user = r.user(), t = topic(r.get("topic_id"));
            if (empty(r.get("content"))) throw new Fail("4001", "回复内容不能为空");
            List<JSONObject> all = repliesOf(t.getString("id"));
            JSONObject reply = new JSONObject().put("id", String.valueOf(++nextId)).put("topic_id", t.getString("id"))
                    .put("floor", all.isEmpty() ? 1 : all.get(all.size() - 1).getInt("floor") + 1).put("user_id", user.getString("id"))
                    .put("content", r.get("content")).put("created_at", now()).put("quote_id", r.get("quote_id"));
            replies.put(reply.getString("id"), reply);
            if (!t.optString("user_id").equals(user.getString("id"))) notifyAuthor(t, reply, user);
            return credit(r, "3", new JSONObject().put("data", replyOut(reply, r)));
        });
        StubServer.ROUTES.put("topics/delete_reply", r -> {
            JSONObject user = r.user(), reply = replies.get(r.get("id"));
            if (reply == null) throw new Fail("4004", "回复不存在");
            if (!reply.optString("user_id").equals(user.getString("id"))) throw new Fail("4003", "只能删除自己的回复");
            replies.remove(r.get("id"));
            return new JSONObject();
        });
        StubServer.ROUTES.put("topics/like_topic", r -> like(topic(r.get("id")).getString("id"), r));
        StubServer.ROUTES.put("topics/support_topic", r -> {
            if (!replies.containsKey(r.get("reply_id"))) throw new Fail("4004", "回复不存在");
            r.user();
            return like(r.get("reply_id"), r);
        });
        StubServer.ROUTES.put("topics/share_topic", r -> {
            JSONObject t = topic(r.get("topic_id"));
            t.put("share_num", t.optInt("share_num") + 1);
            return credit(r, "4", new JSONObject());
        });
        StubServer.ROUTES.put("report/report_user", r -> {
            JSONObject user = r.user();
            if (r.get("content").isEmpty()) throw new Fail("4001", "请选择举报原因");
            reports.add(new JSONObject(r.params).put("reporter_id", user.getString("id")));
            return new JSONObject();
        });
        StubServer.ROUTES.put("topics/create_topic", r -> {
            JSONObject user = r.user(), t;
            boolean ask = r.get("tag_id").equals("25");
            if (empty(r.get("content"))) throw new Fail("4001", "内容不能为空");
            if (!ask && r.get("title").trim().isEmpty()) throw new Fail("4001", "标题不能为空");
            if (!r.get("id").isEmpty()) {
                t = topic(r.get("id"));
                if (!t.optString("user_id").equals(user.getString("id"))) throw new Fail("4003", "只能编辑自己的帖子");
            } else {
                t = new JSONObject().put("id", String.valueOf(++nextId)).put("tag_id", ask ? "25" : "0").put("user_id", user.getString("id"))
                        .put("created_at", now()).put("view_size", 0).put("share_num", 0).put("highlighted", 0).put("order_num", 0);
                topics.put(t.getString("id"), t);
            }
            t.put("title", r.get("title")).put("content", r.get("content")).put("updated_at", now());
            drafts.remove(r.get("note_id"));
            JSONObject out = new JSONObject().put("id", t.getString("id"));
            return r.get("id").isEmpty() ? credit(r, "2", out) : out; // a new topic earns the publish task
        });
        StubServer.ROUTES.put("note/create_topic_notes", r -> {
            JSONObject user = r.user(), note = drafts.get(r.get("id"));
            if (note == null) {
                note = new JSONObject().put("id", String.valueOf(++nextId)).put("user_id", user.getString("id"));
                drafts.put(note.getString("id"), note);
            } else if (!note.getString("user_id").equals(user.getString("id"))) {
                throw new Fail("4003", "草稿不存在");
            }
            return note.put("title", r.get("title")).put("content", r.get("content")).put("tag_id", r.get("tag_id")).put("updated_at", now());
        });
        StubServer.ROUTES.put("note/list_topic_notes", r -> {
            String who = r.user().getString("id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject note : drafts.values()) if (note.getString("user_id").equals(who)) list.add(0, note);
            return new JSONObject().put("topicNotes", new JSONArray(page(r, list)));
        });
        StubServer.ROUTES.put("note/delete_topic_notes", r -> {
            String who = r.user().getString("id");
            for (String id : r.get("ids").split(",")) {
                JSONObject note = drafts.get(id);
                if (note != null && note.getString("user_id").equals(who)) drafts.remove(id);
            }
            return new JSONObject();
        });
    }

    static synchronized Map<String, JSONObject> topics() throws Exception {
        // loaded once, whichever route comes first (a draft or a new topic may take an id before)
        if (!loaded) {
            loaded = true;
            JSONObject forum = StubServer.data.getJSONObject("forum");
            // the forum's topics, then those of the people area's homepages (user 10003)
            for (JSONArray list : new JSONArray[] {forum.getJSONArray("topics"), StubServer.data.getJSONObject("people").getJSONArray("topics")}) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    topics.putIfAbsent(t.getString("id"), t.put("content", t.get("content").toString()));
                }
            }
            JSONArray list = forum.getJSONArray("replies");
            for (int i = 0; i < list.length(); i++) {
                JSONObject reply = list.getJSONObject(i);
                replies.put(reply.getString("id"), reply.put("content", reply.get("content").toString()));
            }
            // the home feed's topics, each with its replies
            list = StubServer.data.getJSONArray("topics");
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                JSONArray rs = (JSONArray) t.remove("replies");
                topics.put(t.getString("id"), t.put("content", links(t.getJSONObject("content")).toString()));
                for (int j = 0; rs != null && j < rs.length(); j++) {
                    JSONObject reply = rs.getJSONObject(j).put("topic_id", t.getString("id")).put("floor", j + 1);
                    replies.put(reply.getString("id"), reply.put("content", links(reply.getJSONObject("content")).toString()));
                }
            }
        }
        return topics;
    }

    /** The topics of a tag (any tag when empty) whose title or text holds every word of the keyword, as list items. */
    static List<JSONObject> find(String tag, String keyword) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject t : topics().values()) {
            String text = t.optString("title") + " " + new JSONObject(t.getString("content")).optString("text");
            if ((tag.isEmpty() || tag.equals(t.optString("tag_id"))) && FeedRoutes.matches(text, keyword)) found.add(item(t));
        }
        return found;
    }

    /** A topic as the lists show it, to a visitor. */
    static JSONObject item(JSONObject t) throws Exception {
        return topicOut(t, new Request());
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

    /** A plate of recommended cards, as RecomBigImgFragment and HomeFragment2 read it: its name, tag and topics. */
    private static JSONObject plate(Request r, String id) throws Exception {
        JSONObject plate = new JSONObject().put("tag_id", id).put("data", new JSONObject().put("topics", FeedRoutes.page(r, FeedRoutes.cards(id))));
        JSONArray tags = StubServer.data.getJSONArray("topic_tags");
        for (int i = 0; i < tags.length(); i++) if (tags.getJSONObject(i).getString("id").equals(id)) plate.put("name", tags.getJSONObject(i).getString("name"));
        return plate;
    }

    /**
     * The reply of a route that earns the user a task (2 publish, 3 reply, 4 share): tasks/execute_task credits it and
     * its points_change goes out with the reply; past the day's limit, or for a visitor, the reply alone.
     */
    private static Object credit(Request r, String task, JSONObject data) throws Exception {
        Request execute = new Request();
        execute.params.put("user_session_key", r.get("user_session_key"));
        execute.params.put("id", task);
        try {
            return new StubServer.Reply(data, ((StubServer.Reply) StubServer.ROUTES.get("tasks/execute_task").handle(execute)).ext);
        } catch (Fail notCredited) {
            return data;
        }
    }

    /**
     * Tells a topic's author of a reply, as the other notices go: the chat notice "topic_reply" that
     * ChatMessageHandler.saveMessage keeps for 话题通知, and a system message (others/receive_messages) that opens the topic.
     */
    private static void notifyAuthor(JSONObject t, JSONObject reply, JSONObject replier) throws Exception {
        String to = t.getString("user_id"), text = replier.optString("nick_name") + "回复了你的话题";
        JSONObject attrs = new JSONObject().put("msg_type", "notify").put("notify_type", "topic_reply").put("id", t.getString("id"))
                .put("title", t.optString("title")).put("user", brief(replier.getString("id")).toString())
                .put("reply", new JSONObject().put("content", reply.getString("content")).toString()).put("topic", item(t).toString());
        StubServer.deliver(to, new JSONObject().put("id", "r" + System.nanoTime()).put("from", "0").put("to", to)
                .put("time", System.currentTimeMillis()).put("type", "TXT").put("attrs", attrs).put("body", new JSONObject().put("text", text)));
        PeopleRoutes.notice(to, text, t.getString("id"));
    }

    private static JSONObject topic(String id) throws Exception {
        JSONObject t = topics().get(id);
        if (t == null) throw new Fail("4004", "帖子不存在或已删除");
        return t;
    }

    private static List<JSONObject> repliesOf(String topicId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject reply : replies.values()) if (reply.optString("topic_id").equals(topicId)) list.add(reply);
        return list;
    }

    private static int replyCount(JSONObject t) {
        return repliesOf(t.optString("id")).size();
    }

    private static List<String> likesOf(String id) {
        List<String> list = likes.get(id);
        if (list == null) likes.put(id, list = new ArrayList<String>());
        return list;
    }

    /** Likes (or with op=cancel unlikes) a topic or reply; a visitor may like a topic without a session. */
    private static JSONObject like(String id, Request r) {
        String who = viewer(r);
        if (who == null && !r.get("user_session_key").isEmpty()) r.user();
        List<String> list = likesOf(id);
        if (r.get("op").equals("cancel")) {
            if (!list.remove(who == null ? "" : who)) throw new Fail("4001", "还没有点赞");
        } else {
            if (who != null && list.contains(who)) throw new Fail("4001", "已经点过赞了");
            list.add(who == null ? "" : who);
        }
        return new JSONObject();
    }

    private static String viewer(Request r) {
        return StubServer.sessions.get(r.get("user_session_key"));
    }

    private static JSONObject topicList(Request r, List<JSONObject> list) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : page(r, list)) out.put(topicOut(t, r));
        return new JSONObject().put("topics", out);
    }

    private static List<JSONObject> page(Request r, List<JSONObject> list) {
        int size = Math.max(1, num(r.get("size"), 20)), from = (num(r.get("page"), 1) - 1) * size;
        return from < 0 || from >= list.size() ? new ArrayList<JSONObject>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static JSONObject topicOut(JSONObject t, Request r) throws Exception {
        String id = t.getString("id"), who = viewer(r);
        List<String> favorites = FeedRoutes.holders("focus_topics", id);
        JSONObject content = new JSONObject(t.getString("content"));
        JSONObject summary = new JSONObject().put("text", content.optString("text").replaceAll("<img[^>]*/>", ""))
                .put("images", content.optJSONArray("images") == null ? new JSONArray() : content.getJSONArray("images"));
        if (content.has("audios")) summary.put("audios", content.getJSONArray("audios"));
        List<JSONObject> rs = repliesOf(id);
        JSONObject o = new JSONObject(t.toString()).put("summary", summary.toString()).put("reply_size", rs.size())
                .put("like_num", t.optInt("like_num") + likesOf(id).size()).put("liked", who != null && likesOf(id).contains(who) ? 1 : 0)
                .put("has_audio", content.has("audios") ? 1 : 0).put("is_favorite", favorites.contains(who) ? 1 : 0).put("favorite_num", favorites.size())
                .put("topic_url", StubServer.start() + "/topic/" + id).put("user", brief(t.optString("user_id")));
        if (!rs.isEmpty()) {
            JSONObject last = rs.get(rs.size() - 1);
            o.put("reply", new JSONObject().put("content", last.getString("content")).put("created_at", last.optString("created_at"))
                    .put("user", brief(last.optString("user_id"))));
        }
        return o;
    }

    private static JSONObject replyOut(JSONObject reply, Request r) throws Exception {
        String who = viewer(r);
        List<String> support = likesOf(reply.getString("id"));
        JSONObject o = new JSONObject(reply.toString()).put("support_size", support.size())
                .put("is_supported", who != null && support.contains(who) ? 1 : 0).put("comment_size", 0)
                .put("user", brief(reply.optString("user_id")));
        JSONObject quote = replies.get(reply.optString("quote_id"));
        if (quote != null) o.put("quote_content", quote.getString("content")).put("quote_user", brief(quote.optString("user_id")));
        return o;
    }

    private static JSONObject brief(String userId) throws Exception {
        JSONObject u = StubServer.users.get(userId), o = new JSONObject();
        if (u == null) return o.put("id", userId);
        for (String key : new String[]{"id", "no", "nick_name", "head_icon", "gender", "title", "location", "areas_of_expertise"}) {
            o.put(key, u.opt(key));
        }
        return o.put("badge_icon", u.optString("badge_image")).put("role_id", u.optString("role"));
    }

    /** True when the rich content has no text, image or voice. */
    private static boolean empty(String content) {
        try {
            JSONObject c = new JSONObject(content);
            return c.optString("text").trim().isEmpty() && c.optJSONArray("images") == null && c.optJSONArray("audios") == null;
        } catch (Exception e) {
            return true;
        }
    }

    private static int num(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
