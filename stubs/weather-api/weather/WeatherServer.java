/*
 * Stand-in for the weather API server, which can't be reached here: an HTTP server on loopback
 * that answers GET data/2.5/weather and data/2.5/forecast in the API's JSON shape, with
 * the fields that the app reads, for the place in places.csv nearest to lat and lon.
 * The app keeps its http URLs: start the JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Start: java stubs/weather-api/weather/WeatherServer.java [port]
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    private static final Path PLACES = Path.of("stubs/weather-api/weather/places.csv");

    /**
     * Starts the server on the given port of the loopback address, 0 for a free one.
     */
    public static HttpServer start(int port) throws IOException {
        List<String[]> places = Files.readAllLines(PLACES).stream().skip(1)
                .map(line -> line.split(",")).toList();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places, false));
        server.createContext("/data/2.5/forecast", exchange -> answer(exchange, places, true));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> places, boolean forecast)
            throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        int status = 200;
        String body;
        // The appid is never checked. Here a missing or non-numeric lat or lon gives 400, while
        // the real API answers 401 for a bad key.
        try {
            String[] place = nearest(places, Double.parseDouble(query.get("lat")),
                    Double.parseDouble(query.get("lon")));
            String weather = "\"weather\":[{\"icon\":\"%s\"}]";
            // The forecast list holds one entry, where the real API's list has many three-hour
            // entries.
            if (forecast) {
                body = String.format("{\"city\":{\"name\":\"%s\"},\"list\":[{" + weather + "}]}",
                        place[0], place[5]);
            } else {
                body = String.format("{\"name\":\"%s\",\"main\":{\"temp\":%s}," + weather + "}",
                        place[0], place[3], place[4]);
            }
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"cod\":400,\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String[] nearest(List<String[]> places, double latitude, double longitude) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[1]) - latitude;
            double dLon = Double.parseDouble(place[2]) - longitude;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("weather API replacement on 127.0.0.1:" + server.getAddress().getPort());
    }
}
