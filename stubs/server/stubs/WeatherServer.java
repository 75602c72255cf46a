/*
 * Stand-in for the OpenWeatherMap daily forecast (see the README): answers
 * GET forecast/daily?lat=..&lon=..&cnt=..&units=.. with the daily values that stubs/weather.json
 * holds for the place nearest to lat/lon (in degrees Celsius, one entry per day, repeating), for
 * cnt days from today, in the asked units (imperial, metric, or Kelvin when none).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

public final class WeatherServer extends LoopbackServer {
    public static final String SETTING = "bluehour.weather.url";

    private final JsonArray places;

    public WeatherServer(String weatherFile) throws IOException {
        super("/forecast/daily");
        places = readJson(weatherFile);
    }

    /** Starts the server on stubs/weather.json and points the app's setting at it. */
    public static WeatherServer start() throws IOException {
        WeatherServer server = new WeatherServer("stubs/weather.json");
        System.setProperty(SETTING, server.getBaseUrl());
        return server;
    }

    @Override
    protected String answer(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        int count = Integer.parseInt(query.getOrDefault("cnt", "7"));
        String units = query.getOrDefault("units", "standard");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            double distance = distance(lat, lon, place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        JsonArray days = nearest.getAsJsonArray("days");
        JsonArray list = new JsonArray();
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        // This stub puts no cap on cnt, whereas the OpenWeatherMap daily forecast returns at most
        // 16 days.
        for (int i = 0; i < count; i++) {
            JsonObject values = days.get((int) ((today + i) % days.size())).getAsJsonObject();
            // This stub gives only max and min; OpenWeatherMap's daily temp also holds day, night,
            // eve and morn.
            JsonObject temp = new JsonObject();
            temp.addProperty("max", convert(values.get("max").getAsDouble(), units));
            temp.addProperty("min", convert(values.get("min").getAsDouble(), units));
            // This stub gives only the icon; the real weather entry also carries id, main and
            // description.
            JsonObject weather = new JsonObject();
            weather.addProperty("icon", values.get("icon").getAsString());
            JsonArray weatherList = new JsonArray();
            weatherList.add(weather);
            JsonObject day = new JsonObject();
            day.addProperty("dt", (today + i) * 86400 + 43200);
            day.add("temp", temp);
            day.add("weather", weatherList);
            list.add(day);
        }
        // This stub gives only the name; the real city object also gives id, coord, country and
        // more.
        JsonObject city = new JsonObject();
        city.addProperty("name", nearest.get("name").getAsString());
        JsonObject answer = new JsonObject();
        answer.add("city", city);
        answer.addProperty("cod", "200");
        answer.addProperty("cnt", count);
        answer.add("list", list);
        return answer.toString();
    }

    private static double convert(double celsius, String units) {
        double value = units.equals("imperial") ? celsius * 1.8 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        return Math.acos(Math.max(-1, Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl))));
    }
}
