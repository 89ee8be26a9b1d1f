package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** stubs/server endpoints of one area of the app; see StubServer. The self-test, its profile text and the reference goals. */
class AdviceRoutes {
    static final String[] ANSWERS = {"gender", "age", "high", "weight", "type", "pregnancy", "sick_year", "sport", "history",
            "blood_sugar", "blood_fat", "blood_pressure", "work", "complication"};
    /** The profile text (the tips of the last self-test) by user id. */
    static final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();

    static void register() {
        // the goals live in HealthRoutes' store (ref_goal reads it under the three prefixes); a goal must be a number,
        // since every screen that reads it parses it
        for (String prefix : new String[]{"tang/info/", "info/", "health/info/"}) {
            StubServer.ROUTES.put(prefix + "set_ref_goal", r -> {
                String user = r.user().getString("id"), ints = advice().getString("int_keys");
                JSONObject changed = new JSONObject();
                for (Iterator<String> keys = StubServer.data.getJSONObject("health_ref_goal").keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!r.params.containsKey(key)) continue;
                    String value = r.get(key).trim();
                    if (!value.matches(ints.contains(key) ? "\\d{1,5}" : "\\d{1,3}(\\.\\d+)?")) throw new StubServer.Fail("4001", "请输入正确的数值");
                    changed.put(key, value);
                }
                if (changed.length() == 0) throw new StubServer.Fail("4001", "没有要修改的目标");
                JSONObject own = HealthRoutes.goals.get(user);
                if (own == null) HealthRoutes.goals.put(user, own = new JSONObject());
                for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    own.put(key, changed.get(key));
                }
                return new JSONObject();
            });
        }
        StubServer.ROUTES.put("evaluate/get_profile_text", r -> {
            JSONObject tips = profiles.get(r.user().getString("id"));
            return tips == null ? null : new JSONObject().put("profile_text", tips.toString());
        });
        StubServer.ROUTES.put("evaluate/do_evaluate", r -> {
            for (String key : ANSWERS) {
                // a man (gender 1) may leave the pregnancy answer out, as the old self-test (SelfTestFragment) sends it
                if (r.get(key).isEmpty() && !(key.equals("pregnancy") && r.get("gender").equals("1"))) throw new StubServer.Fail("4001", "请完成全部评测题目");
            }
            JSONObject result = evaluate(r.params);
            if (!r.get("user_session_key").isEmpty()) {
                String id = r.user().getString("id");
                JSONObject goals = new JSONObject(result.getJSONObject("profile").toString());
                goals.remove("id");
                HealthRoutes.goals.put(id, goals);
                JSONObject tips = new JSONObject();
                for (String key : new String[]{"sugar_tips", "pressure_tips", "weight_tips", "food_tips", "sport_tips"}) tips.put(key, result.get(key));
                profiles.put(id, tips);
            }
            return result;
        });
    }

    static JSONObject advice() throws Exception {
        return StubServer.data.getJSONObject("advice");
    }

    /** The reply of do_evaluate for the answers: introduce, summary, the profile of goals and the tips. */
    static JSONObject evaluate(Map<String, String> answers) throws Exception {
        JSONObject advice = advice(), texts = advice.getJSONObject("texts");
        JSONObject profile = new JSONObject(StubServer.data.getJSONObject("health_ref_goal").toString());
        Map<String, String> values = new HashMap<String, String>(answers);
        double high = Double.parseDouble(answers.get("high")) / 100, weight = Double.parseDouble(answers.get("weight"));
        double bmi = weight / (high * high);
        int ideal = (int) Math.round(high * 100 - 105);
        int perKg = advice.getJSONObject("energy_per_kg").optInt(answers.get("work"), 25) + (bmi >= 24 ? -5 : bmi < 18.5 ? 5 : 0);
        profile.put("weigh_min", String.format("%.1f", 18.5 * high * high)).put("weigh_max", String.format("%.1f", 24 * high * high));
        profile.put("energy_min", String.valueOf(ideal * (perKg - 5))).put("energy_max", String.valueOf(ideal * perKg));
        values.put("bmi", String.format("%.1f", bmi));
        values.put("bmi_class", texts.getJSONArray("bmi_class").getString(bmi < 18.5 ? 0 : bmi < 24 ? 1 : bmi < 28 ? 2 : 3));
        values.put("ideal", String.valueOf(ideal));
        JSONArray rules = advice.getJSONArray("rules");
        Map<String, String> extraTips = new HashMap<String, String>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i), when = rule.getJSONObject("when");
            boolean match = true;
            for (Iterator<String> keys = when.keys(); keys.hasNext(); ) {
                String key = keys.next();
                match &= key.equals("age_min") ? Integer.parseInt(answers.get("age")) >= when.getInt(key)
                        : ("," + when.getString(key) + ",").contains("," + answers.get(key) + ",");
            }
            if (!match) continue;
            JSONObject set = rule.optJSONObject("goals");
            for (Iterator<String> keys = set == null ? new JSONObject().keys() : set.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, set.get(key));
            }
            for (Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.endsWith("_tips")) extraTips.put(key, extraTips.containsKey(key) ? extraTips.get(key) + rule.getString(key) : rule.getString(key));
            }
        }
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, profile.getString(key));
        }
        JSONObject result = new JSONObject().put("profile", profile.put("id", String.valueOf(System.nanoTime())));
        for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!(texts.get(key) instanceof String)) continue;
            String text = fill(texts.getString(key), values);
            result.put(key, extraTips.containsKey(key) ? text + extraTips.get(key) : text);
        }
        return result;
    }

    static String fill(String template, Map<String, String> values) {
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(values.get(m.group(1)))));
        return m.appendTail(out).toString();
    }
}
