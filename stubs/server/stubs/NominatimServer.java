/*
 * Stand-in for the Nominatim geocoding server (see the README): answers GET search?q=...&limit=...
 * with the places of stubs/places.json whose name or address holds every word of the query, in
 * Nominatim's JSON.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class NominatimServer extends LoopbackServer {
    public static final String SETTING = "bluehour.nominatim.url";

    private final JsonArray places;

    public NominatimServer(String placesFile) throws IOException {
        super("/search");
        places = readJson(placesFile);
    }

    /** Starts the server on stubs/places.json and points the app's setting at it. */
    public static NominatimServer start() throws IOException {
        NominatimServer server = new NominatimServer("stubs/places.json");
        System.setProperty(SETTING, server.getBaseUrl());
        return server;
    }

    @Override
    protected String answer(Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        JsonArray result = new JsonArray();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            String text = (place.get("name").getAsString() + " " + place.get("address")).toLowerCase(Locale.ROOT);
            boolean matches = !q.isEmpty();
            for (String word : q.split("[\\s,]+")) {
                matches &= text.contains(word);
            }
            if (matches && result.size() < limit) {
                result.add(toNominatim(place));
            }
        }
        return result.toString();
    }

    private static JsonObject toNominatim(JsonObject place) {
        JsonObject json = new JsonObject();
        // Every place is reported as a relation here, whereas Nominatim gives node, way or
        // relation for each object.
        json.addProperty("osm_type", "relation");
        json.addProperty("osm_id", place.get("osm_id").getAsLong());
        json.addProperty("lat", place.get("lat").getAsString());
        json.addProperty("lon", place.get("lon").getAsString());
        json.addProperty("type", place.get("type").getAsString());
        JsonObject address = place.getAsJsonObject("address");
        StringBuilder display = new StringBuilder(place.get("name").getAsString());
        for (Map.Entry<String, JsonElement> part : address.entrySet()) {
            if (!part.getKey().equals("country_code") && !part.getValue().getAsString().equals(place.get("name").getAsString())) {
                display.append(", ").append(part.getValue().getAsString());
            }
        }
        json.addProperty("display_name", display.toString());
        JsonArray box = new JsonArray();
        for (JsonElement edge : place.getAsJsonArray("boundingbox")) {
            box.add(edge.getAsString());
        }
        json.add("boundingbox", box);
        // The address is always included here; Nominatim adds it only when the request sets
        // addressdetails=1.
        json.add("address", address);
        return json;
    }
}
