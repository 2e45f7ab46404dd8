// Part of the backend stand-in (see StubServer): day availability.
package stubserver;

class ScheduleEndpoints {

    static void register(StubServer server) {
    }
}
