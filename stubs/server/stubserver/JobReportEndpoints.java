// Part of the backend stand-in (see StubServer): job reports and ratings.
package stubserver;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Function;

class JobReportEndpoints {

    static void register(StubServer server) {
        // The report of one of the agent's jobs, made from its stored distance, duration and formula fields.
        server.add("fetch_job_report", request -> answer(server, request, job -> {
            JsonObject report = new JsonObject();
            report.addProperty("total_distance", String.format(Locale.ENGLISH, "%.1f km", job.get("distance_km").getAsDouble()));
            report.addProperty("total_duration", job.get("duration_min").getAsInt() + " min");
            report.add("formula_fields", job.get("formula_fields"));
            report.add("customer_formula_fields", job.get("customer_formula_fields"));
            return report;
        }));
        server.add("upload_user_rating", request -> answer(server, request, job -> {
            job.addProperty("customer_rating", Float.parseFloat(request.get("rating")));
            job.addProperty("rating_comment", request.get("comment"));
            return null;
        }));
    }

    /** Checks the token and that the job is the agent's, then answers what the action makes of the job. */
    private static JsonObject answer(StubServer server, StubServer.Request request, Function<JsonObject, JsonObject> action) {
        JsonObject agent = server.agent(request.get("access_token"));
        if (agent == null) {
            return StubServer.invalidToken();
        }
        JsonObject job = TaskEndpoints.job(server, request.get("job_id"));
        if (job == null || !job.get("fleet_id").equals(agent.getAsJsonObject("fleet_info").get("fleet_id"))) {
            return StubServer.answer(404, "No such task", null);
        }
        return StubServer.ok(action.apply(job));
    }
}
