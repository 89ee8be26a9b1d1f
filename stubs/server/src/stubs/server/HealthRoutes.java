package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.StubServer.ROUTES;
import static stubs.server.StubServer.data;

/**
 * Health logs (evaluate/*_log), reference goals (ref_goal; AdviceRoutes sets them) and the food and sport catalogue with
 * favourites (tang/info/food_*, sport_*). Logs and favourites are kept per user in memory; the catalogue and the
 * default goals come from server-data.json (food_groups, foods, sport_groups, sports, health_ref_goal).
 */
class HealthRoutes {
    /** Every log record by kind (sugar, pressure, weight, sport, diet); each record holds its user_id. */
    static final Map<String, List<JSONObject>> logs = new HashMap<String, List<JSONObject>>();
    /** The goals a user has set, by user id; ref_goal adds the defaults for the keys not set. */
    static final Map<String, JSONObject> goals = new HashMap<String, JSONObject>();
    /** Favourite food and sport ids, by user id + ":food" or ":sport", in the order added. */
    static final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
    private static int nextId = 1;

    static void register() {
        String[][] fields = {{"sugar", "category", "status", "value"}, {"pressure", "category", "systolic", "diastolic"},
                {"weight", "value"}, {"sport", "sport_id", "value", "energy"}};
        for (final String[] kind : fields) {
            ROUTES.put("evaluate/new_" + kind[0] + "_log", r -> {
                JSONObject record = new JSONObject();
                for (String key : Arrays.asList(kind).subList(1, kind.length)) record.put(key, r.get(key));
                if (kind[0].equals("sugar") && !(number(r.get("value")) >= 0.5 && number(r.get("value")) <= 33.3)) {
                    throw new StubServer.Fail("4001", "血糖值应在0.5到33.3之间");
                }
                if (kind[0].equals("sport")) record.put("name", item("sports", r.get("sport_id")).getString("name"));
                return new JSONObject().put("data", save(kind[0], r.user().getString("id"), r.get("id"), record.put("inspect_at", r.get("inspect_at"))));
            });
            ROUTES.put("evaluate/get_" + kind[0] + "_log", r -> list(kind[0], r));
            ROUTES.put("evaluate/delete_" + kind[0] + "_log", r -> delete(kind[0], r));
        }
        ROUTES.put("evaluate/new_diet_log_batch", r -> {
            String user = r.user().getString("id");
            JSONArray items = new JSONArray(r.get("diet_list"));
            String logId = String.valueOf(nextId++);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.optString("id");
                item.remove("id");
                if (item.optString("diet_log_id").isEmpty()) item.put("diet_log_id", logId);
                save("diet", user, id, item);
            }
            return new JSONObject();
        });
        // DietFoodDetailActivity's one food, as a meal of one
        ROUTES.put("evaluate/new_diet_log", r -> {
            JSONObject item = new JSONObject().put("id", r.get("id"));
            for (String key : new String[]{"category", "inspect_at", "food_id", "food_name", "unit_id", "unit_name", "weight", "energy"}) item.put(key, r.get(key));
            r.params.put("diet_list", new JSONArray().put(item).toString());
            return ROUTES.get("evaluate/new_diet_log_batch").handle(r);
        });
        ROUTES.put("evaluate/get_diet_log", r -> list("diet", r));
        ROUTES.put("evaluate/delete_diet_log", r -> delete("diet", r));

        for (String prefix : new String[]{"tang/info/", "info/", "health/info/"}) {
            ROUTES.put(prefix + "ref_goal", r -> goals(r.user().getString("id")));
        }

        ROUTES.put("tang/info/food_category", r -> new JSONObject().put("food_groups", data.getJSONArray("food_groups")));
        ROUTES.put("tang/info/food_list", r -> catalogue("foods", "foods", "group_id", r.get("food_group_id"), r));
        ROUTES.put("tang/info/search_food", r -> catalogue("foods", "foods", "name", r.get("keyword"), r));
        ROUTES.put("tang/info/favorite_food_list", r -> catalogue("foods", "foods", "favorite", r.user().getString("id") + ":food", r));
        ROUTES.put("tang/info/food_info", r -> {
            JSONObject food = new JSONObject(item("foods", r.get("id")).toString());
            return new JSONObject().put("units", food.remove("units")).put("food", food);
        });
        ROUTES.put("tang/info/favorite_food", r -> favorite("foods", ":food", r));
        ROUTES.put("tang/info/sport_category", r -> new JSONObject().put("sport_groups", data.getJSONArray("sport_groups")));
        ROUTES.put("tang/info/sport_list", r -> catalogue("sports", "sports", "group_id", r.get("sport_group_id"), r));
        ROUTES.put("tang/info/search_sport", r -> catalogue("sports", "sports", "name", r.get("keyword"), r));
        ROUTES.put("tang/info/favorite_sport_list", r -> catalogue("sports", "sports", "favorite", r.user().getString("id") + ":sport", r));
        ROUTES.put("tang/info/sport_info", r -> item("sports", r.get("sport_id")));
        ROUTES.put("tang/info/favorite_sport", r -> favorite("sports", ":sport", r));
    }

    /** The user's reference goals: the defaults of server-data.json overlaid with what the user set. */
    static JSONObject goals(String user) throws Exception {
        JSONObject all = new JSONObject(data.getJSONObject("health_ref_goal").toString()), own = goals.get(user);
        for (Iterator<String> keys = own == null ? new ArrayList<String>().iterator() : own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            all.put(key, own.get(key));
        }
        return all;
    }

    /** Adds the record, or with an id changes the user's record of that id; inspect_at is stored as yyyy-MM-dd HH:mm:ss. */
    private static synchronized JSONObject save(String kind, String user, String id, JSONObject fields) throws Exception {
        fields.put("inspect_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                new SimpleDateFormat(fields.optString("inspect_at").matches(".*:.*:.*") ? "y-M-d H:m:s" : "y-M-d H:m").parse(fields.optString("inspect_at"))));
        if (!logs.containsKey(kind)) logs.put(kind, new ArrayList<JSONObject>());
        JSONObject record = null;
        for (JSONObject old : logs.get(kind)) {
            if (old.getString("id").equals(id) && old.getString("user_id").equals(user)) record = old;
        }
        if (record == null) {
            if (!id.isEmpty()) throw new StubServer.Fail("4004", "记录不存在");
            logs.get(kind).add(record = new JSONObject().put("id", String.valueOf(nextId++)).put("user_id", user)
                    .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        }
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.put(key, fields.get(key));
        }
        return record;
    }

    /** The records of the user (or of user_id), newest first, then by category; start_date..end_date (exclusive) if sent. */
    private static synchronized JSONArray list(String kind, StubServer.Request r) throws Exception {
        String self = r.user().getString("id"), user = r.get("user_id").isEmpty() ? self : r.get("user_id");
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject record : logs.containsKey(kind) ? logs.get(kind) : new ArrayList<JSONObject>()) {
            String at = record.getString("inspect_at");
            if (record.getString("user_id").equals(user) && at.compareTo(r.get("start_date")) >= 0
                    && (r.get("end_date").isEmpty() || at.compareTo(r.get("end_date")) < 0)) out.add(record);
        }
        out.sort((a, b) -> {
            int c = b.optString("inspect_at").substring(0, 10).compareTo(a.optString("inspect_at").substring(0, 10));
            c = c != 0 ? c : a.optString("category").compareTo(b.optString("category"));
            return c != 0 ? c : b.optString("inspect_at").compareTo(a.optString("inspect_at"));
        });
        return new JSONArray(out);
    }

    /** Deletes the user's records whose ids are in the comma-joined id. */
    private static synchronized JSONObject delete(String kind, StubServer.Request r) throws Exception {
        String user = r.user().getString("id");
        List<String> ids = Arrays.asList(r.get("id").split(","));
        List<JSONObject> records = logs.containsKey(kind) ? logs.get(kind) : new ArrayList<JSONObject>();
        int before = records.size();
        records.removeIf(record -> ids.contains(record.optString("id")) && record.optString("user_id").equals(user));
        if (records.size() == before) throw new StubServer.Fail("4004", "记录不存在");
        return new JSONObject();
    }

    private static JSONObject item(String list, String id) throws Exception {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        }
        throw new StubServer.Fail("4004", list.equals("foods") ? "该食物不存在" : "该运动不存在");
    }

    /** One page (page, size) of the catalogue's items whose field matches: group_id equal, name containing, or favourite. */
    private static JSONObject catalogue(String list, String key, String field, String value, StubServer.Request r) throws Exception {
        JSONArray items = data.getJSONArray(list), out = new JSONArray();
        Set<String> favorite = favorites.get(value);
        List<JSONObject> matches = new ArrayList<JSONObject>();
        for (String id : favorite == null ? new LinkedHashSet<String>() : favorite) matches.add(item(list, id));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (field.equals("group_id") ? item.getString("group_id").equals(value)
                    : field.equals("name") && !value.isEmpty() && item.getString("name").contains(value)) matches.add(item);
        }
        int size = r.get("size").isEmpty() ? 20 : Integer.parseInt(r.get("size"));
        int from = (r.get("page").isEmpty() ? 0 : Integer.parseInt(r.get("page")) - 1) * size;
        for (int i = from; i < Math.min(matches.size(), from + size); i++) {
            JSONObject item = new JSONObject(matches.get(i).toString());
            item.remove("units");
            out.put(item);
        }
        return new JSONObject().put(key, out);
    }

    /** op "add" or "remove" changes the user's favourites; otherwise answers "1" for a favourite, else "0". */
    private static Object favorite(String list, String suffix, StubServer.Request r) throws Exception {
        item(list, r.get("id"));
        String key = r.user().getString("id") + suffix;
        if (!favorites.containsKey(key)) favorites.put(key, new LinkedHashSet<String>());
        if (r.get("op").equals("add")) favorites.get(key).add(r.get("id"));
        else if (r.get("op").equals("remove")) favorites.get(key).remove(r.get("id"));
        else return favorites.get(key).contains(r.get("id")) ? "1" : "0";
        return new JSONObject();
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
