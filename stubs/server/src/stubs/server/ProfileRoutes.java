package stubs.server;

/** stubs/server endpoints of one area of the app; see StubServer. */
class ProfileRoutes {
    static void register() {
    }
}
