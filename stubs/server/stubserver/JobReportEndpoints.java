// Part of the backend stand-in (see StubServer): job reports and ratings.
package stubserver;

class JobReportEndpoints {

    static void register(StubServer server) {
    }
}
