package stubs.server;

/** stubs/server endpoints of one area of the app; see StubServer. */
class ForumRoutes {
    static void register() {
        StubServer.ROUTES.put("topics/list_my_focus_topic", r -> new org.json.JSONObject().put("topics", FeedRoutes.myList(r, "focus_topics")));
        StubServer.ROUTES.put("topics/list_my_liked_topics", r -> new org.json.JSONObject().put("topics", FeedRoutes.myList(r, "liked_topics")));
        StubServer.ROUTES.put("topics/list_my_supported_reply", r -> new org.json.JSONObject().put("replies", FeedRoutes.myList(r, "supported_replies")));
    }
}
