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
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Drive v3 server, which can't be had here: a small HTTP server on this
 * machine over a local folder, the account's own Drive, and a second folder whose items count as
 * shared with the account. It answers the app's listings, a page of up to 100 files at a time, and
 * file downloads. An id is the file's path below its folder, Base64url-encoded behind the folder's
 * number. The items in a folder named ".trash" are in the trash, as children of the folder above.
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
                // Any path below files sends the file's bytes, with or without alt=media. Drive
                // sends the file's metadata unless alt=media is asked for.
                body = Files.readAllBytes(file(path(name.substring(1))).toPath());
            } else {
                body = list(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        } catch (IOException | RuntimeException exception) {
            // Any failure, such as a missing file or folder, becomes a 404 with the exception's
            // text as a plain body. Drive sends its errors as JSON.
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
     * Answers a query of "trashed=false|true", "'<id>' in parents" and "sharedWithMe" terms joined
     * by "and", "or" and parentheses, with "and" binding closer, as Drive reads it.
     */
    private String list(Map<String, String> query) throws IOException {
        String q = query.get("q");
        List<Map<String, Object>> files = new ArrayList<>();
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        if (parent.find()) {
            addChildren(files, path(parent.group(1)), path(parent.group(1)));
        }
        if (q.contains("sharedWithMe")) {
            addChildren(files, "1/", "1/");
        }
        files.removeIf(file -> !or(tokens(q), file));
        // The page token is just the index of the next file, and pages are cut only after the
        // whole listing has been filtered.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(files.size(), start + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("files", files.subList(start, end));
        // Only nextPageToken heeds fields: each file always carries every key built below, where
        // Drive returns only the fields asked for.
        String fields = query.get("fields");
        if (end < files.size() && (fields == null || fields.contains("nextPageToken"))) {
            answer.put("nextPageToken", String.valueOf(end));
        }
        return new Gson().toJson(answer);
    }

    private static Deque<String> tokens(String q) {
        Deque<String> tokens = new ArrayDeque<>();
        Matcher token = Pattern.compile("[()]|'[^']*' in parents|[^\\s()]+").matcher(q);
        while (token.find()) {
            tokens.add(token.group());
        }
        return tokens;
    }

    private static boolean or(Deque<String> tokens, Map<String, Object> file) {
        boolean value = and(tokens, file);
        while ("or".equals(tokens.peek())) {
            tokens.pop();
            value |= and(tokens, file);
        }
        return value;
    }

    private static boolean and(Deque<String> tokens, Map<String, Object> file) {
        boolean value = term(tokens, file);
        while ("and".equals(tokens.peek())) {
            tokens.pop();
            value &= term(tokens, file);
        }
        return value;
    }

    private static boolean term(Deque<String> tokens, Map<String, Object> file) {
        String token = tokens.pop();
        if (token.equals("(")) {
            boolean value = or(tokens, file);
            tokens.pop();
            return value;
        } else if (token.equals("sharedWithMe")) {
            return (Boolean) file.get("shared");
        } else if (token.startsWith("trashed")) {
            return token.endsWith("true") == (Boolean) file.get("trashed");
        }
        return file.get("parents").equals(List.of(id(path(token.substring(1, token.indexOf('\'', 1))))));
    }

    /**
     * Adds the files in folder as children of parent, which is folder itself or, for a ".trash"
     * folder, the folder that holds it.
     */
    private void addChildren(List<Map<String, Object>> files, String parent, String folder) throws IOException {
        File[] children = file(folder).listFiles();
        if (children == null) {
            throw new IOException("No folder " + folder);
        }
        Arrays.sort(children);
        for (File child : children) {
            String childPath = folder + (folder.endsWith("/") ? "" : "/") + child.getName();
            if (child.getName().equals(".trash") && parent.equals(folder)) {
                addChildren(files, parent, childPath);
                continue;
            }
            String childId = id(childPath);
            String mimeType = child.isDirectory() ? "application/vnd.google-apps.folder"
                    : URLConnection.guessContentTypeFromName(child.getName());
            boolean image = mimeType != null && mimeType.startsWith("image/");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", childId);
            entry.put("name", child.getName());
            entry.put("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
            entry.put("hasThumbnail", image);
            if (image) {
                // The thumbnail link serves the full file from this server.
                entry.put("thumbnailLink", rootUrl() + FILES.substring(1) + "/" + childId + "?alt=media");
            }
            entry.put("modifiedTime", new DateTime(child.lastModified()).toStringRfc3339());
            entry.put("shared", folder.charAt(0) == '1');
            entry.put("parents", List.of(id(parent)));
            entry.put("trashed", !parent.equals(folder));
            files.add(entry);
        }
    }
}
