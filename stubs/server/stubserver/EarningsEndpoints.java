// Part of the backend stand-in (see StubServer): weekly earnings reports.
package stubserver;

class EarningsEndpoints {

    static void register(StubServer server) {
    }
}
