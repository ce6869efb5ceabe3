/*
 * Stand-in for the update server that the update library (co.za.ralnerel.android_ralnerel_update) asks,
 * which can't be had here. Start it with the JDK alone: java stubs/UpdateServer.java PORT FOLDER
 * It listens on 127.0.0.1:PORT and answers from FOLDER, which holds each APK as
 * FOLDER/<appId>/<versionCode>/<apkName>:
 * - GET <any path>/GetAppUpdateByAppId?appId=ID: JSON with the newest version's apkName, apkURL (served here),
 *   latestVersion and success true; success false when FOLDER has no APK for ID.
 * - GET /apk/<appId>/<versionCode>/<apkName>: that APK, with its Content-Length.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File apk = new File(folder, path.replaceFirst("^/apk/", ""));
            if (path.endsWith("/GetAppUpdateByAppId")) {
                String json = latest(new File(folder, appId(exchange.getRequestURI().getRawQuery())), port);
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apk/") && apk.isFile()) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + port + "/api/app/ serving " + folder);
    }

    private static String appId(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("appId=")) return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** The newest numbered folder under the app's folder that holds an APK. */
    private static String latest(File app, int port) {
        File newest = null;
        int version = 0;
        File[] versions = app.listFiles(File::isDirectory);
        for (File dir : versions == null ? new File[0] : versions) {
            File[] apks = dir.listFiles(File::isFile);
            if (dir.getName().matches("\\d+") && apks != null && apks.length > 0
                    && (newest == null || Integer.parseInt(dir.getName()) > version)) {
                version = Integer.parseInt(dir.getName());
                newest = apks[0];
            }
        }
        if (newest == null) return "{\"apkName\":\"\",\"apkURL\":\"\",\"latestVersion\":0,\"success\":false}";
        String url = "http://127.0.0.1:" + port + "/apk/" + app.getName() + "/" + version + "/" + newest.getName();
        return "{\"apkName\":\"" + newest.getName() + "\",\"apkURL\":\"" + url + "\",\"latestVersion\":" + version + ",\"success\":true}";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
