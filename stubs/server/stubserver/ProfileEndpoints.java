// Part of the backend stand-in (see StubServer): the agent's profile, picture, signup template and teams.
package stubserver;

class ProfileEndpoints {

    static void register(StubServer server) {
    }
}
