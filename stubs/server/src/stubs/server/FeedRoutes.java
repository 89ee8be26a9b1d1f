package stubs.server;

/** stubs/server endpoints of one area of the app; see StubServer. */
class FeedRoutes {
    /** The list of the reference data "my_lists" of the user (user_id, else the session's user); page 1 holds it all. */
    static org.json.JSONArray myList(StubServer.Request r, String list) throws Exception {
        String id = r.get("user_id").isEmpty() ? r.user().getString("id") : r.get("user_id");
        org.json.JSONObject lists = StubServer.data.getJSONObject("my_lists").optJSONObject(id);
        org.json.JSONArray all = lists == null ? null : lists.optJSONArray(list);
        return all == null || r.get("page").compareTo("1") > 0 ? new org.json.JSONArray() : all;
    }

    static void register() {
        StubServer.ROUTES.put("article/favorite_article_list", r -> new org.json.JSONObject().put("list", myList(r, "favorite_articles")));
    }
}
