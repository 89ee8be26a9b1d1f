package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static stubs.server.StubServer.ROUTES;

/** stubs/server endpoints of one area of the app; see StubServer. Home feed, articles, experts and search. */
class FeedRoutes {
    static void register() {
        // tag "0" is every article
        ROUTES.put("article/article_list_by_tag", r -> new JSONObject().put("list", page(r, articles(r.get("tag_id"), ""))));
        ROUTES.put("article/favorite_article_list", r -> {
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject a : articles("0", "")) if (myList(r, "favorite_articles").contains(a.getString("id"))) mine.add(a);
            return new JSONObject().put("list", page(r, mine));
        });
        ROUTES.put("article/article_list", r -> new JSONObject().put("list", page(r, articles("0", r.get("keyword")))));
        ROUTES.put("im/article.html", r -> {
            JSONObject a = article(r.get("id"));
            if (a == null) throw new StubServer.Fail("404", "文章不存在");
            return ("<html><head><meta charset=\"utf-8\"><title>" + a.getString("title") + "</title></head><body><div>"
                    + a.getString("text") + "</div></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        });
        // the experts are the users with role 32
        ROUTES.put("professional/list_professional2", r -> {
            List<JSONObject> experts = new ArrayList<JSONObject>();
            for (JSONObject u : StubServer.users.values()) {
                if ("32".equals(u.optString("role"))) {
                    experts.add(new JSONObject().put("id", u.getString("id")).put("name", u.optString("nick_name")).put("description", u.optString("description")));
                }
            }
            return page(r, experts);
        });
        // by name or user number, within the conditions sent (see fits)
        ROUTES.put("friends/search_friend", r -> {
            JSONObject me = r.user();
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject u : StubServer.users.values()) {
                if (!u.getString("id").equals(me.getString("id")) && matches(u.optString("nick_name") + " " + u.optString("no"), r.get("keyword"))
                        && fits(u, me, r)) {
                    JSONObject user = new JSONObject().put("distance", "").put("last_login_at", u.optString("last_login_at"));
                    for (String key : new String[]{"id", "nick_name", "head_icon", "gender", "location"}) user.put(key, u.opt(key));
                    found.add(PeopleRoutes.sizes(user, u.getString("id")));
                }
            }
            return new JSONObject().put("users", page(r, found));
        });
    }

    /**
     * Whether the user meets the conditions of a friend search: gender (0 any, 1, 2), age "min,max" (-1 open) from the
     * birthday, role (0 糖友, 1 医生: roles 32 and 33) and city (0 any, 1 the searcher's province, 2 his city; sent as
     * type by FriendSearchActivity). A condition not sent is none.
     */
    static boolean fits(JSONObject u, JSONObject me, StubServer.Request r) throws Exception {
        String gender = r.get("gender"), age = r.get("age").replace(" ", ""), city = r.params.containsKey("city") ? r.get("city") : r.get("type");
        if (!gender.isEmpty() && !gender.equals("0") && !gender.equals(u.optString("gender"))) return false;
        if (!r.get("role").isEmpty() && r.get("role").equals("1") != u.optString("role").matches("32|33")) return false;
        if (!age.isEmpty()) {
            if (u.optString("birthday").isEmpty()) return false;
            Date born = new SimpleDateFormat("yyyy-MM-dd").parse(u.getString("birthday"));
            int years = Period.between(born.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).getYears();
            String[] range = age.split(",");
            if (years < Integer.parseInt(range[0]) || !range[1].equals("-1") && years >= Integer.parseInt(range[1])) return false;
        }
        String mine = me.optString("location"), theirs = u.optString("location");
        return city.equals("2") ? theirs.equals(mine) : !city.equals("1") || theirs.split(" ")[0].equals(mine.split(" ")[0]);
    }

    /** Whether the text holds every word of the keyword (an empty keyword matches all). */
    static boolean matches(String text, String keyword) {
        for (String word : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.toLowerCase(Locale.ROOT).contains(word)) return false;
        }
        return true;
    }

    /** The items of the requested page (page from 1, size 20 unless sent). */
    static JSONArray page(StubServer.Request r, List<JSONObject> items) {
        int page = r.get("page").isEmpty() ? 1 : Integer.parseInt(r.get("page")), size = r.get("size").isEmpty() ? 20 : Integer.parseInt(r.get("size"));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < items.size() && i < page * size; i++) out.put(items.get(i));
        return out;
    }

    /** The ids of the reference data "my_lists" of the user (user_id, else the session's user). */
    static List<String> myList(StubServer.Request r, String list) throws Exception {
        JSONObject lists = StubServer.data.getJSONObject("my_lists").optJSONObject(r.get("user_id").isEmpty() ? r.user().getString("id") : r.get("user_id"));
        JSONArray ids = lists == null ? null : lists.optJSONArray(list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; ids != null && i < ids.length(); i++) out.add(ids.getString(i));
        return out;
    }

    /** The users whose reference data "my_lists" list (such as focus_topics) holds the id. */
    static List<String> holders(String list, String id) throws Exception {
        JSONObject lists = StubServer.data.getJSONObject("my_lists");
        List<String> out = new ArrayList<String>();
        for (Iterator<String> users = lists.keys(); users.hasNext(); ) {
            String user = users.next();
            JSONArray ids = lists.optJSONObject(user) == null ? null : lists.getJSONObject(user).optJSONArray(list);
            for (int i = 0; ids != null && i < ids.length(); i++) if (ids.getString(i).equals(id)) out.add(user);
        }
        return out;
    }

    static JSONObject article(String id) throws Exception {
        JSONArray all = StubServer.data.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    /** The articles of a tag ("0" = all) that match the keyword, as the lists read them. */
    static List<JSONObject> articles(String tag, String keyword) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = StubServer.data.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (("0".equals(tag) || a.optString("tag_id").equals(tag)) && matches(a.getString("title") + " " + a.optString("text"), keyword)) {
                JSONObject item = new JSONObject().put("url", StubServer.baseUrl + "/im/article.html?id=" + a.getString("id"));
                for (String key : new String[]{"id", "category_id", "created_at", "order_num", "title", "icon_url", "view_size"}) item.put(key, a.opt(key));
                found.add(item);
            }
        }
        return found;
    }

    /** The recommended cards of a plate: a topic item or an article, each with its picture and line. */
    static List<JSONObject> cards(String plate) throws Exception {
        List<JSONObject> cards = new ArrayList<JSONObject>();
        JSONArray list = StubServer.data.getJSONObject("recommended").optJSONArray(plate);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i), card;
            if (c.has("topic")) {
                card = new JSONObject().put("topic", ForumRoutes.item(ForumRoutes.topics().get(c.getString("topic"))));
            } else {
                JSONObject a = null;
                for (JSONObject each : articles("0", "")) if (each.getString("id").equals(c.getString("article"))) a = each;
                card = new JSONObject().put("article_id", a.get("id")).put("title", a.get("title")).put("view_size", a.get("view_size")).put("url", a.get("url"));
            }
            cards.add(card.put("data", new JSONObject().put("pic", new JSONObject().put("url", "").put("w", 0).put("h", 0)).put("desc", c.optString("desc")).toString()));
        }
        return cards;
    }
}
