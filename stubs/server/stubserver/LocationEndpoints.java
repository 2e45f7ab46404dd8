// Part of the backend stand-in (see StubServer): location upload, online status and directions.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class LocationEndpoints {

    static void register(StubServer server) {
        // Stores the uploaded points with the agent.
        server.add("update_fleet_location", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            if (!agent.has("locations")) {
                agent.add("locations", new JsonArray());
            }
            JsonArray points = JsonParser.parseString(request.get("location")).getAsJsonArray();
            agent.getAsJsonArray("locations").addAll(points);
            JsonObject data = new JsonObject();
            data.addProperty("stored", points.size());
            return StubServer.ok(data);
        });
        server.add("update_online_status", request -> {
            JsonObject agent = server.agent(request.get("access_token"));
            if (agent == null) {
                return StubServer.invalidToken();
            }
            agent.addProperty("is_available", Integer.parseInt(request.get("is_available")));
            return StubServer.ok(null);
        });
        // The route goes along the origin's latitude to the destination's longitude, then along
        // that longitude to the destination.
        server.add("directions", request -> {
            double[] origin = latLng(request.get("origin"));
            double[] destination = latLng(request.get("destination"));
            double[] corner = {origin[0], destination[1]};
            JsonObject path = new JsonObject();
            path.addProperty("points", encode(new double[][]{origin, corner, destination}));
            path.addProperty("distance", metres(origin, corner) + metres(corner, destination));
            JsonArray paths = new JsonArray();
            paths.add(path);
            JsonObject data = new JsonObject();
            data.add("paths", paths);
            return StubServer.ok(data);
        });
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Great-circle distance in metres. */
    static double metres(double[] from, double[] to) {
        double earthRadius = 6371008.8;
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from[0]))
                * Math.cos(Math.toRadians(to[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * earthRadius * Math.asin(Math.sqrt(a));
    }

    /** The points in the encoded polyline format. */
    static String encode(double[][] points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }
}
