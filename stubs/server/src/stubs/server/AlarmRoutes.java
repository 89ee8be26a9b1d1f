package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** stubs/server endpoints of one area of the app; see StubServer. Reminders (tang/alarm/*) and the SMS codes for reminder phones. */
public class AlarmRoutes {
    /** Every SMS the server would send, "phone: text", in order (it sends none: they are also printed). */
    public static final List<String> SMS_LOG = new ArrayList<String>();
    /** Alarms by id; each is its list_alarm row plus "user_id". */
    public static final Map<String, JSONObject> alarms = new LinkedHashMap<String, JSONObject>();
    /** The codes sent to reminder phones, and the phones each user has verified. */
    static final Map<String, String> codes = new HashMap<String, String>();
    static final Map<String, Set<String>> phones = new HashMap<String, Set<String>>();
    static int nextId = 1;
    /** Friends' reminders as they reached their target (alarm_logs, by id): {id, alarm_id, user_id (target), sender_id, content}. */
    public static final Map<String, JSONObject> logs = new LinkedHashMap<String, JSONObject>();
    /** Ids of the friend reminders their target has switched off (switch_alarm status 2): they reach it no more. */
    public static final Set<String> blocked = new HashSet<String>();

    static void register() {
        final StubServer.Handler other = StubServer.ROUTES.get("others/verification_code");
        StubServer.ROUTES.put("others/verification_code", r -> {
            if (!"3".equals(r.get("type")) && other != null) return other.handle(r);
            if (!r.get("phone").matches("1\\d{10}")) throw new StubServer.Fail("4001", "手机号格式不正确");
            String code = String.format("%04d", new Random().nextInt(10000));
            codes.put(r.get("phone"), code);
            sms(r.get("phone"), "您的验证码是" + code + "，用于接收糖友的提醒短信。");
            return new JSONObject();
        });
        StubServer.ROUTES.put("tang/alarm/list_alarm", r -> {
            seed();
            String user = r.user().getString("id");
            JSONArray list = new JSONArray();
            for (JSONObject alarm : alarms.values()) {
                if (alarm.getString("user_id").equals(user)) list.put(view(alarm).put("expired_status", expired(alarm) ? 1 : 2));
            }
            return new JSONObject().put("alarms", list);
        });
        StubServer.ROUTES.put("tang/alarm/alarm_info", r -> view(mine(r)));
        StubServer.ROUTES.put("tang/alarm/delete_alarm", r -> {
            alarms.remove(mine(r).getString("id"));
            return new JSONObject();
        });
        StubServer.ROUTES.put("tang/alarm/list_alarm_phone", r -> new JSONArray(phonesOf(r.user().getString("id"))));
        StubServer.ROUTES.put("tang/alarm/set_alarm", r -> {
            JSONObject user = r.user();
            String frequency = r.get("frequency"), time = r.get("time");
            if (r.get("category").isEmpty() || r.get("category").contains("-1")) throw new StubServer.Fail("4001", "请选择提醒类型");
            if (!frequency.matches("[01]{9}") || !frequency.contains("1")) throw new StubServer.Fail("4001", "请设置提醒频率");
            if (!time.matches(frequency.charAt(0) == '1' ? "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(,.*)?" : "\\d{2}:\\d{2}(,\\d{2}:\\d{2})*")) {
                throw new StubServer.Fail("4001", "请设置提醒时间");
            }
            if (r.get("description").length() > 50) throw new StubServer.Fail("4001", "备注不能超过50个字");
            String phone = r.get("phone"), friend = r.get("friend_id");
            // the list screen re-saves others' reminders (type 3) without a mode, with the phone or the friend
            boolean sms = "2".equals(r.get("mode")) || !phone.isEmpty(), toFriend = "1".equals(r.get("mode")) || !friend.isEmpty();
            if (toFriend && !friends(user.getString("id")).contains(friend)) throw new StubServer.Fail("4001", friend.isEmpty() ? "请选择好友" : "只能提醒互相关注的好友");
            if (sms) {
                if (!phone.matches("1\\d{10}")) throw new StubServer.Fail("4001", "手机号格式不正确");
                // a repeating reminder to a phone not yet verified needs the code that was sent to it
                if (frequency.charAt(0) != '1' && !phonesOf(user.getString("id")).contains(phone)) {
                    if (!r.get("code").equals(codes.get(phone))) throw new StubServer.Fail("4006", "验证码错误");
                    codes.remove(phone);
                    phonesOf(user.getString("id")).add(phone);
                }
            }
            seed();
            JSONObject alarm = r.get("id").isEmpty() ? null : mine(r);
            if (alarm == null) alarms.put(String.valueOf(nextId), alarm = new JSONObject().put("id", String.valueOf(nextId++)).put("user_id", user.getString("id")));
            alarm.put("type", r.get("type").equals("1") ? 1 : 2).put("category", r.get("category")).put("frequency", frequency).put("time", time)
                    .put("description", r.get("description")).put("open", "2".equals(r.get("open")) ? 2 : 1).put("phone", sms ? phone : "").put("friend_id", toFriend ? friend : "");
            if (toFriend && alarm.getInt("open") == 1) fire(alarm);
            if (sms && alarm.getInt("open") == 1) {
                sms(phone, user.optString("nick_name") + "提醒您：" + time + "，" + categories(r.get("category")) + "。" + r.get("description"));
            }
            return new JSONObject().put("id", alarm.getString("id"));
        });
        StubServer.ROUTES.put("friends/list_friends", r -> {
            JSONArray list = new JSONArray();
            for (String id : friends(r.user().getString("id"))) {
                JSONObject u = StubServer.users.get(id);
                list.put(new JSONObject().put("id", id).put("nick_name", u.optString("nick_name")).put("head_icon", u.optString("head_icon")).put("sex", u.optString("gender")));
            }
            return new JSONObject().put("users", list);
        });
        StubServer.ROUTES.put("tang/alarm/push_alarm_list", r -> {
            seed();
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject log : logs.values()) if (log.getString("user_id").equals(r.user().getString("id"))) mine.add(0, log);
            int size = Integer.parseInt(r.get("size")), from = (Integer.parseInt(r.get("page")) - 1) * size;
            JSONArray list = new JSONArray();
            for (JSONObject log : mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))) {
                list.put(new JSONObject().put("id", log.getString("id")).put("content", log.getString("content")).put("sender", sender(log)));
            }
            return new JSONObject().put("alarm_logs", list);
        });
        StubServer.ROUTES.put("tang/alarm/push_alarm_info", r -> {
            seed();
            JSONObject log = logs.get(r.get("id"));
            if (log == null || !log.getString("user_id").equals(r.user().getString("id"))) throw new StubServer.Fail("4004", "提醒不存在");
            JSONObject alarm = alarms.get(log.getString("alarm_id"));
            return new JSONObject().put("alarm_id", log.getString("alarm_id")).put("content", log.getString("content")).put("sender", sender(log))
                    .put("description", alarm == null ? "" : alarm.getString("description")).put("status", blocked.contains(log.getString("alarm_id")) ? 2 : 1);
        });
        StubServer.ROUTES.put("tang/alarm/switch_alarm", r -> {
            seed();
            JSONObject alarm = alarms.get(r.get("id"));
            if (alarm == null || !alarm.optString("friend_id").equals(r.user().getString("id"))) throw new StubServer.Fail("4004", "提醒不存在");
            if (r.get("status").equals("2")) blocked.add(r.get("id"));
            else if (r.get("status").equals("1")) blocked.remove(r.get("id"));
            else throw new StubServer.Fail("4001", "参数错误");
            return new JSONObject();
        });
    }

    /** The friends of a user: those the user follows who follow back (PeopleRoutes' follows). */
    static List<String> friends(String user) throws Exception {
        PeopleRoutes.load();
        List<String> out = new ArrayList<String>();
        Map<String, JSONObject> mine = PeopleRoutes.follows.get(user);
        for (String id : mine == null ? new HashSet<String>() : mine.keySet()) {
            Map<String, JSONObject> back = PeopleRoutes.follows.get(id);
            if (mine.get(id).getInt("status") == 2 && back != null && back.containsKey(user) && back.get(user).getInt("status") == 2) out.add(id);
        }
        return out;
    }

    /** A friend reminder reaches its target: an alarm_log for it, unless the target switched the reminder off. */
    static synchronized void fire(JSONObject alarm) throws Exception {
        if (blocked.contains(alarm.getString("id"))) return;
        String id = String.valueOf(logs.size() + 1), sender = alarm.getString("user_id");
        logs.put(id, new JSONObject().put("id", id).put("alarm_id", alarm.getString("id")).put("user_id", alarm.getString("friend_id")).put("sender_id", sender)
                .put("content", StubServer.users.get(sender).optString("nick_name") + "提醒您：" + alarm.getString("time") + "，" + categories(alarm.getString("category")) + "。"));
    }

    static JSONObject sender(JSONObject log) throws Exception {
        JSONObject u = StubServer.users.get(log.getString("sender_id"));
        return new JSONObject().put("id", u.getString("id")).put("head_icon", u.optString("head_icon")).put("nick_name", u.optString("nick_name")).put("gender", u.optString("gender"));
    }

    /** An alarm as list_alarm and alarm_info give it: a friend reminder names its friend. */
    static JSONObject view(JSONObject alarm) throws Exception {
        JSONObject out = new JSONObject(alarm.toString());
        JSONObject friend = StubServer.users.get(alarm.optString("friend_id"));
        if (friend != null) out.put("friend", new JSONObject().put("nick_name", friend.optString("nick_name")).put("head_icon", friend.optString("head_icon")).put("gender", friend.optString("gender")));
        return out;
    }

    /** The reference data's alarms (server-data.json "account"."alarms", by user id), taken in once. */
    static synchronized void seed() throws Exception {
        if (nextId > 1) return;
        JSONObject byUser = StubServer.data.getJSONObject("account").getJSONObject("alarms");
        for (String user : byUser.keySet()) {
            JSONArray list = byUser.getJSONArray(user);
            for (int i = 0; i < list.length(); i++) {
                JSONObject alarm = new JSONObject(list.getJSONObject(i).toString()).put("user_id", user);
                alarms.put(alarm.getString("id"), alarm);
                if (!alarm.optString("friend_id").isEmpty()) fire(alarm);
            }
        }
        nextId = 1000;
    }

    /** The caller's alarm named by the id parameter. */
    static JSONObject mine(StubServer.Request r) throws Exception {
        JSONObject alarm = alarms.get(r.get("id"));
        if (alarm == null || !alarm.getString("user_id").equals(r.user().getString("id"))) throw new StubServer.Fail("4004", "提醒不存在");
        return alarm;
    }

    static Set<String> phonesOf(String user) {
        if (!phones.containsKey(user)) phones.put(user, new LinkedHashSet<String>());
        return phones.get(user);
    }

    /** A one-off reminder whose times have all passed. */
    static boolean expired(JSONObject alarm) throws Exception {
        if (alarm.getString("frequency").charAt(0) != '1') return false;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        for (String time : alarm.getString("time").split(",")) {
            if (time.compareTo(now) > 0) return false;
        }
        return true;
    }

    static String categories(String indexes) throws Exception {
        JSONArray names = StubServer.data.getJSONArray("alert_categories");
        StringBuilder out = new StringBuilder();
        for (String i : indexes.split(",")) out.append(out.length() > 0 ? "、" : "").append(names.optString(Integer.parseInt(i.trim()) - 1, "提醒"));
        return out.toString();
    }

    static synchronized void sms(String phone, String text) {
        SMS_LOG.add(phone + ": " + text);
        System.out.println("[stubs/server SMS] " + phone + ": " + text);
    }
}
