// Part of the backend stand-in (see StubServer): task status changes and file uploads.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

class TaskEndpoints {

    static void register(StubServer server) {
        server.add("change_task_status", request -> {
            if (server.agent(request.get("access_token")) == null) {
                return StubServer.invalidToken();
            }
            JsonObject job = job(server, request.get("job_id"));
            if (job == null) {
                return StubServer.answer(404, "No such task", null);
            }
            job.addProperty("job_status", Integer.parseInt(request.get("job_status")));
            job.addProperty("reason", request.get("reason"));
            JsonObject data = new JsonObject();
            data.addProperty("job_id", request.get("job_id"));
            data.addProperty("job_status", job.get("job_status").getAsInt());
            return StubServer.ok(data);
        });
        // Keeps the file and answers the address it is served at.
        server.add("upload_file", request -> {
            if (server.agent(request.get("access_token")) == null) {
                return StubServer.invalidToken();
            }
            if (!request.files.containsKey("file")) {
                return StubServer.answer(400, "No file", null);
            }
            String name = request.get("folder") + "-" + UUID.randomUUID() + "-" + request.fileNames.get("file");
            server.storedFiles.put(name, request.files.get("file"));
            return StubServer.answer(200, "Success", new com.google.gson.JsonPrimitive(server.baseUrl() + "files/" + name));
        });
    }

    /** The stored job with this id, or null. */
    static JsonObject job(StubServer server, String jobId) {
        for (JsonElement job : server.data.getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("job_id").getAsString().equals(jobId)) {
                return job.getAsJsonObject();
            }
        }
        return null;
    }
}
