// Part of the backend stand-in (see StubServer): weekly earnings reports.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class EarningsEndpoints {
    /** Tasks a page: small, so that the stored jobs of a week take more than one page. */
    static final int PAGE_SIZE = 6;

    static void register(StubServer server) {
        // For num_of_days days from start_date: each day's task earnings (completed jobs) and hourly
        // earnings, their totals, and the page of the days' tasks, in time order, from offset.
        server.add("get_weekly_job_report", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            int fleetId = agent.getAsJsonObject("fleet_info").get("fleet_id").getAsInt();
            LocalDate start = LocalDate.parse(request.get("start_date"), DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.ENGLISH));
            int days = Integer.parseInt(request.get("num_of_days"));
            int offset = Integer.parseInt(request.get("offset"));
            JsonArray weekReport = new JsonArray();
            JsonArray hourlyEarnings = new JsonArray();
            List<JsonObject> tasks = new ArrayList<>();
            double total = 0;
            double hourlyTotal = 0;
            for (LocalDate date = start; date.isBefore(start.plusDays(days)); date = date.plusDays(1)) {
                double earning = 0;
                List<JsonObject> dayTasks = new ArrayList<>();
                for (JsonObject job : records(server, "jobs", fleetId, date)) {
                    if (job.get("job_status").getAsInt() == 2) {
                        earning += job.get("earning").getAsDouble();
                        JsonObject task = new JsonObject();
                        task.add("job_id", job.get("job_id"));
                        task.addProperty("date", date.toString());
                        task.add("time", job.get("time"));
                        task.add("earning", job.get("earning"));
                        dayTasks.add(task);
                    }
                }
                dayTasks.sort(Comparator.comparing(task -> task.get("time").getAsString()));
                tasks.addAll(dayTasks);
                double hours = 0;
                double hourly = 0;
                for (JsonObject record : records(server, "hourly", fleetId, date)) {
                    hours += record.get("hours").getAsDouble();
                    hourly += record.get("earning").getAsDouble();
                }
                weekReport.add(day(date, earning));
                JsonObject hourlyDay = day(date, hourly);
                hourlyDay.addProperty("hours", hours);
                hourlyEarnings.add(hourlyDay);
                total += earning;
                hourlyTotal += hourly;
            }
            JsonArray page = new JsonArray();
            tasks.subList(Math.min(offset, tasks.size()), Math.min(offset + PAGE_SIZE, tasks.size())).forEach(page::add);
            JsonObject data = new JsonObject();
            data.add("week_report", weekReport);
            data.add("hourly_earnings", hourlyEarnings);
            data.addProperty("total_earning", total);
            data.addProperty("total_hourly_earning", hourlyTotal);
            data.add("tasks", page);
            data.addProperty("has_more", offset + PAGE_SIZE < tasks.size());
            return StubServer.ok(data);
        });
    }

    /** The agent's records of that kind ("jobs" or "hourly") on that day (today less days_ago). */
    private static List<JsonObject> records(StubServer server, String kind, int fleetId, LocalDate date) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.data.getAsJsonArray(kind)) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("fleet_id").getAsInt() == fleetId
                    && LocalDate.now().minusDays(record.get("days_ago").getAsInt()).equals(date)) {
                found.add(record);
            }
        }
        return found;
    }

    private static JsonObject day(LocalDate date, double earning) {
        JsonObject day = new JsonObject();
        day.addProperty("date", date.toString());
        day.addProperty("earning", earning);
        return day;
    }
}
