package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
    static final Map<String, JSONObject> alarms = new LinkedHashMap<String, JSONObject>();
    /** The codes sent to reminder phones, and the phones each user has verified. */
    static final Map<String, String> codes = new HashMap<String, String>();
    static final Map<String, Set<String>> phones = new HashMap<String, Set<String>>();
    static int nextId = 1;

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
                if (alarm.getString("user_id").equals(user)) list.put(new JSONObject(alarm.toString()).put("expired_status", expired(alarm) ? 1 : 2));
            }
            return new JSONObject().put("alarms", list);
        });
        StubServer.ROUTES.put("tang/alarm/alarm_info", r -> mine(r));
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
            boolean sms = "2".equals(r.get("mode"));
            String phone = r.get("phone");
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
                    .put("description", r.get("description")).put("open", "2".equals(r.get("open")) ? 2 : 1).put("phone", sms ? phone : "");
            if (sms && alarm.getInt("open") == 1) {
                sms(phone, user.optString("nick_name") + "提醒您：" + time + "，" + categories(r.get("category")) + "。" + r.get("description"));
            }
            return new JSONObject().put("id", alarm.getString("id"));
        });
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
