/*
 * Stand-in for the app's server, which can't be had here: a small working replacement on the JDK
 * alone that keeps uploaded apps in memory and answers the app list from them.
 * Start it with: java stubs/server/AppServer.java PORT [PACKAGE:VERSIONCODE ...]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppServer {
    private final Map<String, Integer> apps = new LinkedHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8081");
        AppServer appServer = start(port);
        for (int i = 1; i < args.length; i++) {
            String[] app = args[i].split(":");
            appServer.apps.put(app[0], Integer.parseInt(app[1]));
        }
        System.out.println("App server on http://127.0.0.1:" + port);
    }

    /**
     * Serves a new, empty store on the loopback address until stop().
     */
    public static AppServer start(int port) throws IOException {
        AppServer appServer = new AppServer();
        HttpServer server = appServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/queryAllApps", exchange -> answer(exchange, appServer.queryAllApps()));
        server.createContext("/api/uploadAppInformation", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, appServer.upload(parseForm(body)));
        });
        server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String queryAllApps() {
        if (apps.isEmpty()) {
            return "{\"code\":0,\"data\":[]}";
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, Integer> app : apps.entrySet()) {
            data.append(data.length() == 0 ? "" : ",").append("{\"packageName\":\"").append(app.getKey())
                    .append("\",\"versionCode\":").append(app.getValue()).append('}');
        }
        return "{\"code\":200,\"data\":[" + data + "]}";
    }

    private synchronized String upload(Map<String, String> form) {
        String packageName = form.get("packageName");
        try {
            int versionCode = Integer.parseInt(form.get("versionCode"));
            if (packageName == null || packageName.isEmpty()) {
                return "{\"code\":-1}";
            }
            apps.put(packageName, versionCode);
            return "{\"code\":200}";
        } catch (NumberFormatException e) {
            return "{\"code\":-1}";
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
