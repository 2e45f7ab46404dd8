// Part of the backend stand-in (see StubServer): day availability.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;

/**
 * The agent's availability: "availability" maps a day's local_date_time to its slots, and
 * "weekly_availability" a weekday to the slots it repeats every week.
 */
class ScheduleEndpoints {

    static void register(StubServer server) {
        // Stores the slots for the day and copies them to each repeat date, and to its weekday when
        // every_week_status is 1.
        server.add("set_day_availability", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            JsonArray slots = JsonParser.parseString(request.get("calendar_information_json")).getAsJsonArray();
            JsonObject days = child(agent, "availability");
            days.add(request.get("local_date_time"), slots);
            String copies = request.get("copy_to_date_json");
            if (copies != null) {
                for (JsonElement copy : JsonParser.parseString(copies).getAsJsonArray()) {
                    String date = copy.getAsJsonObject().get("local_date_time").getAsString();
                    days.add(date, slots.deepCopy());
                    if ("1".equals(request.get("every_week_status"))) {
                        child(agent, "weekly_availability").add(LocalDate.parse(date.substring(0, 10)).getDayOfWeek().name(), slots.deepCopy());
                    }
                }
            }
            return StubServer.ok(slots);
        });
    }

    private static JsonObject child(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }
}
