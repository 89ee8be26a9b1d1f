package stubs.server;

/** stubs/server endpoints of one area of the app; see StubServer. */
class AccountRoutes {
    static void register() {
    }
}
