// Part of the backend stand-in (see StubServer): the offline task sync, task details, custom fields and logout.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

class OfflineEndpoints {

    /** Stores what a request sends about one job; returns the answer's data, or null for no such entry. */
    interface JobEndpoint {
        JsonObject answer(StubServer.Request request, JsonObject job, JsonObject sent);
    }

    static void register(StubServer server) {
        addJobEndpoint(server, "update_offline_data", (request, job, sent) -> {
            JsonObject data = sent.getAsJsonObject("data");
            for (String key : data.keySet()) {
                records(job, key).addAll(data.getAsJsonArray(key));
            }
            for (JsonElement status : data.getAsJsonArray("statuses")) {
                job.add("job_status", status.getAsJsonObject().get("job_status"));
            }
            return new JsonObject();
        });
        addJobEndpoint(server, "add_task_details", (request, job, sent) -> {
            sent.addProperty("id", UUID.randomUUID().toString());
            records(job, "images").add(sent);
            return insertedId(sent.get("id").getAsString());
        });
        addJobEndpoint(server, "update_task_detail", (request, job, sent) -> {
            JsonObject image = image(job, request.get("id"));
            if (image == null) {
                return null;
            }
            image.addProperty("image", request.get("image"));
            return insertedId(request.get("id"));
        });
        addJobEndpoint(server, "delete_task_detail", (request, job, sent) -> {
            JsonObject image = image(job, request.get("id"));
            return image != null && records(job, "images").remove(image) ? insertedId(request.get("id")) : null;
        });
        addJobEndpoint(server, "update_custom_fields", (request, job, sent) -> {
            records(job, "custom_field").add(sent);
            return new JsonObject();
        });
        addJobEndpoint(server, "update_custom_field_for_file", (request, job, sent) -> {
            String name = "custom_field-" + UUID.randomUUID() + "-" + request.fileNames.get("custom_image");
            server.storedFiles.put(name, request.files.get("custom_image"));
            sent.addProperty("custom_url", server.baseUrl() + "files/" + name);
            records(job, "custom_field").add(sent);
            return new JsonObject();
        });
        // Ends the session: the agent's token is replaced, so the old one no longer signs anything in.
        server.add("fleet_logout", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            agent.addProperty("access_token", "signed-out-" + UUID.randomUUID());
            return StubServer.ok(null);
        });
    }

    /** Checks the token and the job, stores through the endpoint, and answers with the job id and the app ids sent. */
    private static void addJobEndpoint(StubServer server, String path, JobEndpoint endpoint) {
        server.add(path, request -> {
            JsonObject sent = request.json != null ? request.json.deepCopy() : new JsonObject();
            if (request.json == null) {
                for (Map.Entry<String, String> field : request.fields.entrySet()) {
                    sent.addProperty(field.getKey(), field.getValue());
                }
            }
            sent.remove("access_token");
            JsonObject answer;
            JsonObject job = TaskEndpoints.job(server, request.get("job_id"));
            if (server.agent(request.get("access_token")) == null) {
                answer = StubServer.invalidToken();
            } else if (job == null) {
                answer = StubServer.answer(404, "No such task", null);
            } else {
                JsonObject data = endpoint.answer(request, job, sent);
                if (data == null) {
                    answer = StubServer.answer(404, "No such entry", null);
                } else {
                    data.addProperty("job_id", request.get("job_id"));
                    answer = StubServer.ok(data);
                }
            }
            answer.add("app_id", sent.get("app_id"));
            return answer;
        });
    }

    private static JsonArray records(JsonObject job, String key) {
        if (!job.has(key)) {
            job.add(key, new JsonArray());
        }
        return job.getAsJsonArray(key);
    }

    private static JsonObject image(JsonObject job, String id) {
        for (JsonElement image : records(job, "images")) {
            if (image.getAsJsonObject().get("id").getAsString().equals(id)) {
                return image.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject insertedId(String id) {
        JsonObject data = new JsonObject();
        data.addProperty("inserted_id", id);
        return data;
    }
}
