package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static stubs.server.StubServer.data;

/** stubs/server endpoints of one area of the app: the profile, the password, feedback, uploads and the update check. */
class ProfileRoutes {
    /** Fields users/set_user_info may change; head_Image is stored as head_icon. */
    static final String[] FIELDS = {"nick_name", "gender", "birthday", "description", "title", "professional", "areas_of_expertise",
            "disease_type", "confirmed_at", "symptoms_of_onset", "complications", "mode_of_onset", "role", "voice", "vibrate"};
    /** Feedback by user id, newest first. */
    static final Map<String, JSONArray> feedback = new HashMap<String, JSONArray>();

    static void register() {
        StubServer.ROUTES.put("users/set_user_info", r -> {
            JSONObject user = r.user();
            for (String field : FIELDS) {
                if (r.params.containsKey(field)) user.put(field, r.get(field));
            }
            if (r.params.containsKey("head_Image")) user.put("head_icon", r.get("head_Image"));
            return new JSONObject();
        });
        StubServer.ROUTES.put("users/modify_password", r -> {
            JSONObject user = r.user();
            if (!user.getString("password").equalsIgnoreCase(r.get("old_password"))) throw new StubServer.Fail("4003", "原密码错误");
            if (r.get("new_password").isEmpty()) throw new StubServer.Fail("4001", "新密码不能为空");
            user.put("password", r.get("new_password").toUpperCase());
            return new JSONObject();
        });
        StubServer.ROUTES.put("others/create_feedback", r -> {
            String id = r.user().getString("id");
            JSONObject content = new JSONObject(r.get("content").isEmpty() ? "{}" : r.get("content"));
            if (content.optString("text").trim().isEmpty() && content.optJSONArray("images") == null) {
                throw new StubServer.Fail("4001", "反馈内容不能为空");
            }
            JSONArray old = list(id), now = new JSONArray();
            now.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("user_agent", "android").put("user_id", id)
                    .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("deleted", 0).put("status", 0).put("reply", "").put("content", content.toString()));
            for (int i = 0; i < old.length(); i++) now.put(old.get(i));
            feedback.put(id, now);
            return new JSONObject();
        });
        StubServer.ROUTES.put("others/get_feed_back", r -> list(r.user().getString("id")));
        StubServer.ROUTES.put("others/release_version", r -> {
            JSONObject release = new JSONObject(data.getJSONObject("release").toString());
            if (release.getString("version").compareTo(r.get("version")) <= 0) return JSONObject.NULL; // no newer version
            return release.put("url", StubServer.baseUrl() + "/" + release.getString("url"));
        });
        StubServer.ROUTES.put("download/tangbang.apk", r -> data.getJSONObject("release").getString("apk").getBytes(StandardCharsets.UTF_8));
    }

    /** The user's feedback; the reference data's feedback (with replies) comes first time round. */
    static JSONArray list(String id) throws Exception {
        if (!feedback.containsKey(id)) {
            JSONArray given = data.getJSONArray("feedback"), mine = new JSONArray();
            for (int i = 0; i < given.length(); i++) {
                if (id.equals(given.getJSONObject(i).optString("user_id"))) mine.put(given.getJSONObject(i));
            }
            feedback.put(id, mine);
        }
        return feedback.get(id);
    }
}
