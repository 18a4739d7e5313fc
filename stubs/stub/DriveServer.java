package stub;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Drive v3 server, which can't be had here: a small HTTP server on this
 * machine over a local folder, the account's own Drive, and a second folder whose items count as
 * shared with the account. It answers the app's listings and file downloads. An id is the file's
 * path below its folder, Base64url-encoded behind the folder's number.
 */
public final class DriveServer {
    private static final String FILES = "/drive/v3/files";
    private final File[] roots;
    private final HttpServer server;

    public DriveServer(File mine, File shared) throws IOException {
        this.roots = new File[] {mine, shared};
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext(FILES, this::handle);
        this.server.start();
    }

    /**
     * The root URL for the Drive client: the "drive_root_url" of the "config" preferences.
     */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String id(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static String path(String id) {
        return id.equals("root") ? "0/" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    private File file(String path) {
        return new File(roots[path.charAt(0) - '0'], path.substring(2));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES.length());
        byte[] body;
        int status = 200;
        try {
            if (name.startsWith("/")) {
                body = Files.readAllBytes(file(path(name.substring(1))).toPath());
            } else {
                body = list(query(exchange.getRequestURI().getRawQuery()).get("q")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        } catch (IOException | RuntimeException exception) {
            status = 404;
            body = String.valueOf(exception).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /**
     * Answers "trashed=false and '<id>' in parents", with "or sharedWithMe" adding the shared
     * folder's items.
     */
    private String list(String q) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        if (parent.find()) {
            addChildren(files, path(parent.group(1)));
        }
        if (q.contains("sharedWithMe")) {
            addChildren(files, "1/");
        }
        return new Gson().toJson(Collections.singletonMap("files", files));
    }

    private void addChildren(List<Map<String, Object>> files, String folder) throws IOException {
        File[] children = file(folder).listFiles();
        if (children == null) {
            throw new IOException("No folder " + folder);
        }
        Arrays.sort(children);
        for (File child : children) {
            String childId = id(folder + (folder.endsWith("/") ? "" : "/") + child.getName());
            String mimeType = child.isDirectory() ? "application/vnd.google-apps.folder"
                    : URLConnection.guessContentTypeFromName(child.getName());
            boolean image = mimeType != null && mimeType.startsWith("image/");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", childId);
            entry.put("name", child.getName());
            entry.put("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
            entry.put("hasThumbnail", image);
            if (image) {
                entry.put("thumbnailLink", rootUrl() + FILES.substring(1) + "/" + childId + "?alt=media");
            }
            entry.put("modifiedTime", new DateTime(child.lastModified()).toStringRfc3339());
            entry.put("shared", folder.charAt(0) == '1');
            files.add(entry);
        }
    }
}
