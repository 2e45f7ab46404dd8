// Part of the backend stand-in (see StubServer): the agent's profile, picture, signup template and teams.
package stubserver;

import com.google.gson.JsonObject;

class ProfileEndpoints {

    static void register(StubServer server) {
        server.add("edit_profile", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            String oldPassword = request.get("old_password");
            if (oldPassword != null) {
                if (!oldPassword.equals(agent.get("password").getAsString())) {
                    return StubServer.answer(400, "The current password is wrong", null);
                }
                agent.addProperty("password", request.get("new_password"));
            }
            JsonObject fleetInfo = agent.getAsJsonObject("fleet_info");
            fleetInfo.addProperty("name", request.get("username"));
            fleetInfo.addProperty("phone", request.get("phone"));
            fleetInfo.addProperty("team_name", request.get("team"));
            return StubServer.ok(fleetInfo);
        });
        server.add("upload_profile_pic", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            if (!request.files.containsKey("fleet_image")) {
                return StubServer.answer(400, "No picture", null);
            }
            JsonObject fleetInfo = agent.getAsJsonObject("fleet_info");
            String name = "profile-" + fleetInfo.get("fleet_id").getAsString() + "-" + request.fileNames.get("fleet_image");
            server.storedFiles.put(name, request.files.get("fleet_image"));
            fleetInfo.addProperty("fleet_image", server.baseUrl() + "files/" + name);
            return StubServer.ok(fleetInfo.get("fleet_image"));
        });
        server.add("view_signup_fleet", request -> {
            JsonObject agent = server.agent(request.get("fleet_access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            JsonObject template = server.data.getAsJsonObject("signup_template").deepCopy();
            template.add("is_team_enabled", agent.getAsJsonObject("fleet_info").get("is_team_enabled"));
            return StubServer.ok(template);
        });
        server.add("get_team_tags_on_signup", request -> {
            if (server.agent(request.get("access_token")) == null) {
                return StubServer.invalidToken();
            }
            JsonObject teams = new JsonObject();
            teams.add("teams", server.data.get("teams"));
            return StubServer.ok(teams);
        });
    }
}
