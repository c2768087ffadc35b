// Stand-in for the crash-report server that NetworkClient posts to (<base>/getAppSetting.php and
// <base>/posterror.php): prints each request on one line and answers the app's settings.
// Run: java stubs/CrashReportServer.java PORT SETTINGS_FILE   (settings: lines appId=anr_watch_time in ms)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CrashReportServer {
    private static final List<String> HEADLINE = List.of("errorType", "appId", "sceneName", "loadedLevel",
            "unlockedLevels", "launchCount", "error_log");

    public static void main(String[] args) throws IOException {
        String settingsFile = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, settingsFile));
        server.start();
        System.out.println("crash-report server on port " + args[0] + ", settings from " + settingsFile);
    }

    private static void answer(HttpExchange exchange, String settingsFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String page = path.substring(path.lastIndexOf('/') + 1);
        String appId = fields.get("appId");

        if (page.equals("posterror.php")) {
            StringBuilder line = new StringBuilder("report");
            for (String key : HEADLINE) {
                line.append(' ').append(key).append('=').append(fields.remove(key));
            }
            fields.forEach((key, value) -> line.append(' ').append(key).append('=').append(value));
            System.out.println(line.toString().replaceAll("\\s*\\R\\s*", " | "));
        } else if (page.equals("getAppSetting.php")) {
            System.out.println("settings request appId=" + appId);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] reply = setting(settingsFile, appId).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** The body is a form, "&key=value&key=value ...", with each value URL-encoded. */
    private static Map<String, String> parse(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** "<ms>;" when the settings file has the appId, else "0". */
    private static String setting(String settingsFile, String appId) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(settingsFile, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        String ms = appId == null ? null : settings.getProperty(appId);
        return ms == null ? "0" : ms.trim() + ";";
    }
}
