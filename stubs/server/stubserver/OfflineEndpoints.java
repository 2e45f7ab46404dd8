// Part of the backend stand-in (see StubServer): the offline task sync, task details, custom fields and logout.
package stubserver;

class OfflineEndpoints {

    static void register(StubServer server) {
    }
}
