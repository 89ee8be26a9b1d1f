package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * stubs/server endpoints of the people area: following (a follow is a request until its target passes it), fans,
 * another user's homepage, the Me tab's counts, system messages, the chat relation and chat backgrounds, the customer-service
 * account and blacklist changes.
 * Reference data: the "people" key of server-data.json (more users, follows, topics of user 10003, chat backgrounds);
 * a user's "black_list" (as users/black_list returns it) also refuses that sender's chat messages.
 */
class PeopleRoutes {
    /** follower id -> (followed id -> {status 1 pending / 2 following, created_at}). */
    static final Map<String, Map<String, JSONObject>> follows = new HashMap<String, Map<String, JSONObject>>();
    /** System messages (others/receive_messages) by receiver id. */
    static final Map<String, JSONArray> notices = new HashMap<String, JSONArray>();
    private static JSONObject people;
    private static int noticeId;

    static void register() {
        route("users/user_homepage", r -> {
            String me = r.user().getString("id"), id = r.get("friend_id");
            JSONObject user = user(id);
            JSONArray list = topicsOf(r, id);
            JSONObject data = new JSONObject().put("user", card(user)).put("userCenter", center(id))
                    .put("follow_me_num", fans(id).size()).put("my_follow_num", followed(id).size())
                    .put("follow_status", status(me, id));
            if (list.length() > 0) data.put("topic", list.get(0));
            return data;
        });
        // the Me tab (PersonalFragment): its counts and the medal worn (badge/set_user_badge)
        route("users/query_user_center", r -> {
            JSONObject me = r.user(), center = center(me.getString("id")); // loads the forum's topics and replies
            Set<String> replied = new HashSet<String>();
            for (JSONObject reply : ForumRoutes.replies.values()) {
                if (reply.optString("user_id").equals(me.getString("id"))) replied.add(reply.optString("topic_id"));
            }
            return center.put("replied_topics", replied.size())
                    .put("badge_id", me.optString("badge_id", "0")).put("level", me.optString("level", "0"));
        });
        route("friends/follow_user", r -> {
            JSONObject me = r.user();
            String id = r.get("user_id");
            user(id);
            if (id.equals(me.getString("id"))) throw new StubServer.Fail("4001", "不能关注自己");
            if (status(me.getString("id"), id) != 0) return new JSONObject();
            follows.computeIfAbsent(me.getString("id"), k -> new LinkedHashMap<String, JSONObject>())
                    .put(id, new JSONObject().put("status", 1).put("created_at", now()));
            JSONObject vo = new JSONObject().put("id", me.getString("id")).put("nickname", me.optString("nick_name"))
                    .put("headImage", me.optString("head_icon")).put("gender", me.optString("gender"));
            JSONObject attrs = new JSONObject().put("msg_type", "notify").put("notify_type", "get_follow")
                    .put("userVO", vo.toString()).put("notify_name", "关注申请");
            StubServer.deliver(id, new JSONObject().put("id", "f" + System.nanoTime()).put("from", "0").put("to", id)
                    .put("time", System.currentTimeMillis()).put("type", "TXT").put("attrs", attrs)
                    .put("body", new JSONObject().put("text", me.optString("nick_name") + "申请关注你")));
            notice(id, me.optString("nick_name") + "申请关注你", "");
            return new JSONObject();
        });
        route("friends/cancel_follow", r -> {
            Map<String, JSONObject> mine = follows.get(r.user().getString("id"));
            if (mine != null) mine.remove(r.get("user_id"));
            return new JSONObject();
        });
        route("friends/pass_user_follow", r -> {
            JSONObject request = followsOf(r.get("user_id")).get(r.user().getString("id"));
            if (request == null) throw new StubServer.Fail("4002", "关注申请不存在");
            request.put("status", 2);
            return new JSONObject();
        });
        route("friends/list_follow_info", r -> {
            String me = r.user().getString("id");
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, Map<String, JSONObject>> e : follows.entrySet()) {
                JSONObject f = e.getValue().get(me);
                if (f == null) continue;
                JSONObject u = user(e.getKey());
                rows.put(new JSONObject().put("user_id", e.getKey()).put("status", f.getInt("status") == 2 ? 1 : 0)
                        .put("created_at", f.getString("created_at")).put("user", new JSONObject().put("nick_name", u.optString("nick_name"))
                                .put("head_icon", u.optString("head_icon")).put("gender", u.optString("gender"))));
            }
            return new JSONObject().put("rows", page(rows, r));
        });
        route("friends/list_follows", r -> users(followed(owner(r)), r));
        route("friends/list_fans", r -> users(fans(owner(r)), r));
        route("friends/user_relation", r -> {
            String me = r.user().getString("id"), id = r.get("user_id");
            return new JSONObject().put("relation", status(me, id) != 2 ? "3" : status(id, me) == 2 ? "1" : "2");
        });
        route("others/receive_messages", r -> {
            JSONArray all = notices.get(r.user().getString("id")), out = new JSONArray();
            long last = r.get("last_id").isEmpty() ? 0 : Long.parseLong(r.get("last_id"));
            for (int i = 0; all != null && i < all.length(); i++) {
                if (all.getJSONObject(i).getLong("id") > last) out.put(all.get(i));
            }
            return out;
        });
        route("chat/list_background_image", r -> page(people.getJSONArray("chat_backgrounds"), r));
        route("chat/set_background_image", r -> {
            r.user().put("chat_setting", new JSONObject().put("bg_image", r.get("url")));
            return new JSONObject();
        });
        // The customer-service account ("kefu" of the people data) that the old "问小糖" chat talks to.
        route("users/query_kefu_id", r -> {
            JSONObject kefu = user(people.getString("kefu"));
            return new JSONObject().put("id", kefu.getString("id")).put("name", kefu.optString("nick_name")).put("head_icon", kefu.optString("head_icon"));
        });
        // operation "add" puts user_id on the caller's black_list, "remove" takes it off.
        route("users/operate_black_list", r -> {
            JSONObject me = r.user();
            JSONArray list = me.optJSONArray("black_list"), kept = new JSONArray();
            for (int i = 0; list != null && i < list.length(); i++) if (!list.getString(i).equals(r.get("user_id"))) kept.put(list.getString(i));
            if ("add".equals(r.get("operation"))) kept.put(r.get("user_id"));
            me.put("black_list", kept);
            return new JSONObject();
        });
        // A blocked sender's chat message is refused, as the chat server does with its blacklist.
        final StubServer.Handler send = StubServer.ROUTES.get("chat/send");
        route("chat/send", r -> {
            JSONObject to = StubServer.users.get(new JSONObject(r.get("message")).optString("to"));
            JSONArray blocked = to == null ? null : to.optJSONArray("black_list");
            for (int i = 0; blocked != null && i < blocked.length(); i++) {
                if (blocked.getString(i).equals(r.get("username"))) throw new StubServer.Fail("210", "对方已将你加入黑名单");
            }
            return send.handle(r);
        });
    }

    /** Adds a system message for the user, as others/receive_messages returns it (its time in epoch milliseconds, as NotifyReplyFragment keeps it). */
    static synchronized void notice(String userId, String text, String topicId) throws Exception {
        notices.computeIfAbsent(userId, k -> new JSONArray()).put(new JSONObject().put("id", ++noticeId).put("timestamp", System.currentTimeMillis())
                .put("content", new JSONObject().put("body", new JSONObject().put("msg", text)).put("ext", new JSONObject().put("topic_id", topicId))));
    }

    private static void route(String path, StubServer.Handler handler) {
        StubServer.ROUTES.put(path, r -> {
            load();
            return handler.handle(r);
        });
    }

    static synchronized void load() throws Exception {
        if (people != null) return;
        people = StubServer.data.getJSONObject("people");
        JSONArray pairs = people.getJSONArray("follows");
        for (int i = 0; i < pairs.length(); i++) {
            follows.computeIfAbsent(pairs.getJSONArray(i).getString(0), k -> new LinkedHashMap<String, JSONObject>())
                    .put(pairs.getJSONArray(i).getString(1), new JSONObject().put("status", 2).put("created_at", now()));
        }
    }

    private static JSONArray topicsOf(StubServer.Request r, String id) throws Exception {
        StubServer.Request q = new StubServer.Request();
        q.params.put("user_session_key", r.get("user_session_key"));
        q.params.put("user_id", id);
        Object data = StubServer.ROUTES.get("topics/list_my_create_topic").handle(q);
        return ((JSONObject) data).getJSONArray("topics");
    }

    /** The user's topics and the times they were shared, from the stored topics. */
    private static JSONObject center(String id) throws Exception {
        int created = 0, shared = 0;
        for (JSONObject t : ForumRoutes.topics().values()) {
            if (t.optString("user_id").equals(id)) {
                created++;
                shared += t.optInt("share_num");
            }
        }
        return new JSONObject().put("created_topics", created).put("topic_share_num", shared);
    }

    /** Puts the user's fans_size and follow_size, counted from the stored follows. */
    static JSONObject sizes(JSONObject out, String id) throws Exception {
        load();
        return out.put("fans_size", fans(id).size()).put("follow_size", followed(id).size());
    }

    private static JSONObject user(String id) {
        JSONObject user = StubServer.users.get(id);
        if (user == null) throw new StubServer.Fail("4002", "用户不存在");
        return user;
    }

    private static Map<String, JSONObject> followsOf(String id) {
        Map<String, JSONObject> map = follows.get(id);
        return map == null ? new HashMap<String, JSONObject>() : map;
    }

    private static int status(String from, String to) {
        JSONObject f = followsOf(from).get(to);
        return f == null ? 0 : f.optInt("status");
    }

    private static List<String> followed(String id) {
        List<String> out = new ArrayList<String>();
        for (String to : followsOf(id).keySet()) if (status(id, to) == 2) out.add(to);
        return out;
    }

    private static List<String> fans(String id) {
        List<String> out = new ArrayList<String>();
        for (String from : follows.keySet()) if (status(from, id) == 2) out.add(from);
        return out;
    }

    /** The user whose lists are asked for: friend_id, else the caller. */
    private static String owner(StubServer.Request r) throws Exception {
        String me = r.user().getString("id");
        return r.get("friend_id").isEmpty() ? me : user(r.get("friend_id")).getString("id");
    }

    private static JSONObject users(List<String> ids, StubServer.Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : ids) list.put(card(user(id)));
        return new JSONObject().put("users", page(list, r));
    }

    private static JSONObject card(JSONObject u) throws Exception {
        JSONObject card = new JSONObject();
        for (String key : new String[]{"id", "no", "nick_name", "head_icon", "gender", "role", "title", "location", "last_login_at"}) {
            card.put(key, u.optString(key));
        }
        return sizes(card, u.getString("id"));
    }

    private static JSONArray page(JSONArray all, StubServer.Request r) throws Exception {
        int page = r.get("page").isEmpty() ? 1 : Integer.parseInt(r.get("page"));
        int size = r.get("size").isEmpty() ? 20 : Integer.parseInt(r.get("size"));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) out.put(all.get(i));
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
