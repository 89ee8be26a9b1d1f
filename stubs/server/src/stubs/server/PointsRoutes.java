package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static stubs.server.StubServer.data;

/** stubs/server endpoints of one area of the app: tasks and points, the points shop, medals, invited friends. */
class PointsRoutes {
    /** Per user: task id -> {day, times (that day), total}. */
    static final Map<String, JSONObject> taskLog = new HashMap<String, JSONObject>();
    /** Per user: orders, newest first, and the last receiving address. */
    static final Map<String, JSONArray> orders = new HashMap<String, JSONArray>();
    static final Map<String, JSONObject> receiveInfo = new HashMap<String, JSONObject>();
    /** Per user: the vouchers redeemed. */
    static final Map<String, JSONArray> vouchers = new HashMap<String, JSONArray>();
    /** Per user: the changes of his points, newest first. */
    static final Map<String, JSONArray> pointsLog = new HashMap<String, JSONArray>();

    /** Notes a change of the user's points in his log. */
    static void logPoints(String userId, String description, int delta) throws Exception {
        JSONArray old = pointsLog.containsKey(userId) ? pointsLog.get(userId) : new JSONArray(), list = new JSONArray();
        list.put(new JSONObject().put("description", description).put("delta", delta)
                .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        for (int i = 0; i < old.length(); i++) list.put(old.get(i));
        pointsLog.put(userId, list);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The user's record of one task, its day count reset on a new day. */
    static JSONObject record(String userId, String taskId) throws Exception {
        if (!taskLog.containsKey(userId)) taskLog.put(userId, new JSONObject());
        JSONObject log = taskLog.get(userId), rec = log.optJSONObject(taskId);
        if (rec == null) log.put(taskId, rec = new JSONObject().put("total", 0));
        if (!today().equals(rec.optString("day"))) rec.put("day", today()).put("times", 0);
        return rec;
    }

    static JSONObject find(String list, String key, String id) throws Exception {
        JSONArray all = data.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    static double discount(JSONObject user) {
        return user.optDouble("discount", 1.0);
    }

    /** The level of a badge the user has reached: how many of its targets his count of the badge's task meets. */
    static int level(JSONObject badge, int value) throws Exception {
        int level = 0;
        JSONArray levels = badge.getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            if (value >= levels.getJSONObject(i).getInt("target_value")) level = levels.getJSONObject(i).getInt("level");
        }
        return level;
    }

    static void register() {
        StubServer.ROUTES.put("tasks/list_task", r -> new JSONObject().put("timestamp", "1").put("tasks", data.getJSONArray("tasks")));
        StubServer.ROUTES.put("badge/list_all_badges", r -> new JSONObject().put("timestamp", "1").put("badges", data.getJSONArray("badges")));
        StubServer.ROUTES.put("tasks/list_user_task", r -> {
            String id = r.user().getString("id");
            JSONArray tasks = data.getJSONArray("tasks"), out = new JSONArray();
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                int times = record(id, task.getString("id")).getInt("times"), max = task.getInt("max_times");
                out.put(new JSONObject().put("task_id", task.getString("id")).put("times", times).put("status", max > 0 && times >= max ? 2 : 1));
            }
            return new JSONObject().put("tasks", out);
        });
        StubServer.ROUTES.put("tasks/execute_task", r -> {
            JSONObject user = r.user(), task = find("tasks", "id", r.get("id"));
            if (task == null) throw new StubServer.Fail("4002", "任务不存在");
            JSONObject rec = record(user.getString("id"), task.getString("id"));
            int max = task.getInt("max_times");
            if (max > 0 && rec.getInt("times") >= max) throw new StubServer.Fail("4010", "今天已经完成过这个任务了");
            rec.put("times", rec.getInt("times") + 1).put("total", rec.getInt("total") + 1);
            user.put("points", String.valueOf(user.optInt("points") + task.getInt("points")));
            logPoints(user.getString("id"), task.getString("name"), task.getInt("points"));
            JSONObject change = new JSONObject().put("description", task.getString("name")).put("delta", task.getInt("points")).put("tips", "");
            return new StubServer.Reply(new JSONObject(), new JSONObject().put("points_change", change));
        });
        StubServer.ROUTES.put("points/list_points_log", r -> {
            JSONArray log = pointsLog.get(r.user().getString("id"));
            return page(log == null ? new JSONArray() : log, r);
        });
        StubServer.ROUTES.put("points/query_points", r -> new JSONObject().put("points", r.user().optInt("points")));
        StubServer.ROUTES.put("badge/query_user_discount", r -> discount(r.user()));
        StubServer.ROUTES.put("store/list_item", r -> new JSONObject().put("items", page(data.getJSONArray("goods"), r)));
        StubServer.ROUTES.put("store/list_receive_info", r -> {
            JSONObject info = receiveInfo.get(r.user().getString("id"));
            return info == null ? new JSONObject() : info;
        });
        StubServer.ROUTES.put("store/exchange_item", r -> {
            JSONObject user = r.user(), item = find("goods", "id", r.get("id"));
            if (item == null) throw new StubServer.Fail("4002", "商品不存在");
            if (r.get("receive_address").isEmpty() || r.get("contact_person").isEmpty() || r.get("contact_method").isEmpty()) {
                throw new StubServer.Fail("4001", "请填写完整的收货信息");
            }
            if (item.getInt("surplus") <= 0) throw new StubServer.Fail("4021", "该商品已兑完");
            int cost = (int) Math.round(item.getInt("points") * discount(user));
            if (user.optInt("points") < cost) throw new StubServer.Fail("4020", "您的积分不足，无法兑换该商品");
            user.put("points", String.valueOf(user.optInt("points") - cost));
            logPoints(user.getString("id"), "兑换" + item.getString("name"), -cost);
            item.put("surplus", item.getInt("surplus") - 1);
            String id = user.getString("id");
            receiveInfo.put(id, new JSONObject().put("receive_address", r.get("receive_address"))
                    .put("contact_person", r.get("contact_person")).put("contact_method", r.get("contact_method")));
            JSONArray old = orders.containsKey(id) ? orders.get(id) : new JSONArray(), list = new JSONArray();
            list.put(new JSONObject().put("status", "0").put("amount", cost)
                    .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("item", new JSONObject(item.toString()).put("deleted", 0).put("seq", old.length() + 1)));
            for (int i = 0; i < old.length(); i++) list.put(old.get(i));
            orders.put(id, list);
            return new JSONObject();
        });
        StubServer.ROUTES.put("store/list_user_order", r -> {
            JSONArray list = orders.get(r.user().getString("id"));
            return new JSONObject().put("orders", page(list == null ? new JSONArray() : list, r));
        });
        StubServer.ROUTES.put("badge/list_user_badge_progess", r -> {
            String id = r.user().getString("id");
            JSONArray badges = data.getJSONArray("badges"), out = new JSONArray();
            for (int i = 0; i < badges.length(); i++) {
                JSONObject badge = badges.getJSONObject(i);
                int value = record(id, badge.getString("task_id")).getInt("total");
                out.put(new JSONObject().put("user_id", id).put("badge_id", badge.getString("id"))
                        .put("level", level(badge, value)).put("target_value", value).put("description", badge.getString("description")));
            }
            return out;
        });
        StubServer.ROUTES.put("badge/set_user_badge", r -> {
            JSONObject user = r.user(), badge = find("badges", "id", r.get("badge_id"));
            int level = Integer.parseInt("0" + r.get("level").replaceAll("\\D", ""));
            if (badge == null || level < 1 || level > level(badge, record(user.getString("id"), badge.getString("task_id")).getInt("total"))) {
                throw new StubServer.Fail("4003", "尚未获得这枚徽章");
            }
            user.put("badge_image", badge.getJSONArray("levels").getJSONObject(level - 1).getString("light_image"))
                    .put("badge_id", badge.getString("id")).put("level", level);
            return new JSONObject();
        });
        StubServer.ROUTES.put("badge/query_badge_rules", r -> {
            JSONArray badges = data.getJSONArray("badges"), out = new JSONArray();
            for (int i = 0; i < badges.length(); i++) {
                JSONObject b = badges.getJSONObject(i);
                out.put(new JSONObject().put("badge_id", b.get("id")).put("name", b.get("name")).put("rule", b.get("rule")).put("image", b.get("image")));
            }
            return out;
        });
        StubServer.ROUTES.put("users/list_invite_user", r -> {
            String id = r.user().getString("id");
            JSONArray out = new JSONArray();
            JSONArray all = new JSONArray(StubServer.users.values());
            for (int i = 0; i < data.getJSONArray("invitees").length(); i++) all.put(data.getJSONArray("invitees").get(i));
            for (int i = 0; i < all.length(); i++) {
                JSONObject u = all.getJSONObject(i);
                if (id.equals(u.optString("inviter"))) {
                    out.put(new JSONObject().put("id", u.get("id")).put("nickname", u.get("nick_name")).put("head_image", u.get("head_icon")).put("gender", u.get("gender")));
                }
            }
            return out;
        });
        StubServer.ROUTES.put("im/item/item_details.html", r -> {
            JSONObject item = find("goods", "id", r.get("id"));
            if (item == null) throw new StubServer.Fail("404", "商品不存在");
            return ("<html><body><h1>" + item.getString("name") + "</h1><p>" + item.getInt("points") + "积分</p><p>"
                    + item.getString("description") + "</p></body></html>").getBytes("UTF-8");
        });
        // vouchers: a cdkey of the reference data "vouchers" is redeemed once, into the redeemer's list
        StubServer.ROUTES.put("vouchers/list_my_voucher", r -> {
            JSONArray mine = vouchers.get(r.user().getString("id"));
            return new JSONObject().put("vouchers", mine == null ? new JSONArray() : mine);
        });
        StubServer.ROUTES.put("vouchers/get_voucher", r -> {
            String id = r.user().getString("id");
            JSONObject voucher = find("vouchers", "code", r.get("cdkey"));
            if (voucher == null) throw new StubServer.Fail("4040", "兑换码无效");
            for (JSONArray list : vouchers.values()) {
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("code").equals(voucher.getString("code"))) throw new StubServer.Fail("4041", "该兑换码已被使用");
                }
            }
            if (!vouchers.containsKey(id)) vouchers.put(id, new JSONArray());
            vouchers.get(id).put(new JSONObject(voucher.toString()));
            return new JSONObject();
        });
    }

    /** The page (1-based) of the given size of a list. */
    static JSONArray page(JSONArray all, StubServer.Request r) throws Exception {
        int page = Math.max(1, Integer.parseInt("0" + r.get("page"))), size = r.get("size").isEmpty() ? 20 : Integer.parseInt(r.get("size"));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) out.put(all.get(i));
        return out;
    }
}
