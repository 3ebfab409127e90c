/*
 * Stand-in for the app's sync server (app.php), which cannot be had here: a small working server
 * on the JDK's HTTP server that answers the protocol of README.md from its content folder.
 *
 * The content folder holds one folder per app id with the app's current files (info.xml among
 * them) and, beside it, an optional APP.properties: full (yyyyMMddHHmmss: clients whose last full
 * sync is older get a full package), lazy (files left out of packages, to be lazy-loaded), secret
 * (AES-encrypt packages), force, landingPage, script, error (answer every sync check with it).
 * The version of an app is the newest modification time of its files.
 *
 * Start by hand: java -cp target/classes syncserver.SyncServer CONTENT_FOLDER [PORT]
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SyncServer {

    /** The IV the client decrypts packages with. */
    static final byte[] IV = "IV_PLACEHOLDER16".getBytes(StandardCharsets.US_ASCII);

    private final File content;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> packages = new HashMap<>();
    /** Push state of each device: uuid to "Y" or "N". */
    public final Map<String, String> push = new HashMap<>();
    /** Every request: its parameters, "action" among them, and "path". */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** Files uploaded with multipart calls, by name. */
    public final Map<String, byte[]> uploads = new HashMap<>();

    public SyncServer(File content, int port) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new SyncServer(new File(args[0]), port).start();
        System.out.println("Sync server on http://127.0.0.1:" + port + "/ serving " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests with this action. */
    public List<Map<String, String>> requests(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (action.equals(request.get("action"))) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
        params.put("path", exchange.getRequestURI().getPath());
        String action = params.computeIfAbsent("action", name -> "sync");
        requests.add(params);

        switch (action) {
            case "sync":
                answer(exchange, syncCheck(params));
                break;
            case "package":
                byte[] zip = packages.get(params.get("id"));
                if (zip == null) {
                    send(exchange, 404, "text/plain", new byte[0], null);
                } else {
                    send(exchange, 200, "application/zip", zip, null);
                }
                break;
            case "file":
                String name = params.containsKey("name") ? params.get("name") : params.get("id");
                File file = appFile(params.get("app"), name);
                if (file == null || !file.isFile()) {
                    send(exchange, 404, "text/plain", new byte[0], null);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()),
                            "attachment; filename=" + name);
                }
                break;
            case "call":
                answer(exchange, call(params));
                break;
            case "fcm":
                answer(exchange, fcm(params));
                break;
            default:
                // action=error and anything else: recorded above
                answer(exchange, new LinkedHashMap<>());
        }
    }

    private Map<String, String> syncCheck(Map<String, String> params) throws Exception {
        Map<String, String> answer = new LinkedHashMap<>();
        String app = params.get("app");
        File folder = app == null ? null : new File(content, app);
        Properties settings = settings(app);
        if (folder == null || !folder.isDirectory()) {
            answer.put("error", "Unknown app " + app);
            return answer;
        }
        if (settings.getProperty("error") != null) {
            answer.put("error", settings.getProperty("error"));
            return answer;
        }
        String version = format(newest(folder));
        String lsync = params.getOrDefault("lsync", "");
        String lfsync = params.getOrDefault("lfsync", "");
        if (lsync.compareTo(version) >= 0) {
            answer.put("type", "nop");
            return answer;
        }
        boolean full = lfsync.isEmpty() || lfsync.equals("0") || lfsync.compareTo(settings.getProperty("full", "")) < 0;
        String uuid = params.get("uuid");
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        List<String> lazy = settings.getProperty("lazy") == null ? Collections.emptyList()
                : Arrays.asList(settings.getProperty("lazy").split(","));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long expandSize = 0;
        List<String> names = new ArrayList<>();
        list(folder, "", names);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            StringBuilder filesTxt = new StringBuilder();
            for (String name : names) {
                filesTxt.append(name).append('\n');
                File file = new File(folder, name);
                if (name.equals("info.xml") || lazy.contains(name) || (!full && format(file.lastModified()).compareTo(lsync) <= 0)) {
                    continue;
                }
                expandSize += put(zip, name, Files.readAllBytes(file.toPath()));
            }
            expandSize += put(zip, "files.txt", filesTxt.toString().getBytes(StandardCharsets.UTF_8));
            String info = new String(Files.readAllBytes(new File(folder, "info.xml").toPath()), StandardCharsets.UTF_8);
            info = element(element(element(info, "date", version), "full", full ? version : lfsync), "uuid", uuid);
            expandSize += put(zip, "info.xml", info.getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = bytes.toByteArray();
        String secret = settings.getProperty("secret");
        if (secret != null) {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            zip = cipher.doFinal(zip);
            answer.put("secret", secret);
        }
        String id = Long.toHexString(random.nextLong());
        synchronized (packages) {
            packages.put(id, zip);
        }
        answer.put("type", full ? "full" : "incremental");
        answer.put("size", String.valueOf(zip.length));
        answer.put("expandSize", String.valueOf(expandSize));
        answer.put("sha1", hex(MessageDigest.getInstance("SHA-1").digest(zip)));
        answer.put("url", "app.php?action=package&id=" + id);
        answer.put("date", version);
        answer.put("lfsync", full ? version : lfsync);
        answer.put("uuid", uuid);
        answer.put("app", app);
        for (String name : new String[] { "force", "landingPage", "script" }) {
            if (settings.getProperty(name) != null) {
                answer.put(name, settings.getProperty(name));
            }
        }
        return answer;
    }

    /**
     * A call of the page: the answer carries the page's JSON back; the JSON's landingPage,
     * callback and message name the answer's, and "sync": true asks for a sync check.
     */
    private Map<String, String> call(Map<String, String> params) throws Exception {
        String json = params.getOrDefault("json", "");
        Map<String, String> answer = new LinkedHashMap<>();
        for (String name : new String[] { "landingPage", "callback", "message" }) {
            String value = jsonString(json, name);
            if (value != null) {
                answer.put(name, value);
            }
        }
        if (json.replace(" ", "").contains("\"sync\":true")) {
            Map<String, String> sync = new LinkedHashMap<>(params);
            sync.putIfAbsent("lsync", "");
            sync.putIfAbsent("lfsync", "");
            answer.putAll(syncCheck(sync));
        }
        answer.put("json", json);
        return answer;
    }

    private Map<String, String> fcm(Map<String, String> params) {
        Map<String, String> answer = new LinkedHashMap<>();
        String uuid = params.getOrDefault("uuid", "");
        String method = params.getOrDefault("method", "");
        synchronized (push) {
            if (method.equals("check")) {
                answer.put("fcm", push.getOrDefault(uuid, "Y"));
            } else if (method.equals("activate") || method.equals("deactivate")) {
                push.put(uuid, method.equals("activate") ? "Y" : "N");
                answer.put("fcm", "success");
            } else if (method.equals("share") && params.get("token") != null) {
                answer.put("fcm", "success");
            } else {
                answer.put("fcm", "failure");
            }
        }
        return answer;
    }

    private void answer(HttpExchange exchange, Map<String, String> values) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        for (Map.Entry<String, String> value : values.entrySet()) {
            xml.append('<').append(value.getKey()).append('>').append(escape(value.getValue()))
                    .append("</").append(value.getKey()).append('>');
        }
        xml.append("</response>\n");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body, String disposition) throws IOException {
        String nonces = Long.toHexString(random.nextLong()) + ";" + Long.toHexString(random.nextLong());
        exchange.getResponseHeaders().add("Set-Cookie", "nonces=" + URLEncoder.encode(nonces, "UTF-8") + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", type);
        if (disposition != null) {
            exchange.getResponseHeaders().add("Content-Disposition", disposition);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Properties settings(String app) throws IOException {
        Properties settings = new Properties();
        File file = new File(content, app + ".properties");
        if (app != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    private File appFile(String app, String name) throws IOException {
        if (app == null || name == null) {
            return null;
        }
        File folder = new File(content, app).getCanonicalFile();
        File file = new File(folder, name).getCanonicalFile();
        return file.getPath().startsWith(folder.getPath() + File.separator) ? file : null;
    }

    private static long newest(File folder) {
        long newest = 0;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            newest = Math.max(newest, file.isDirectory() ? newest(file) : file.lastModified());
        }
        return newest;
    }

    private static void list(File folder, String prefix, List<String> names) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    private static long put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
        return data.length;
    }

    private static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Sets the text of the element in the XML text, adding the element when it is missing. */
    private static String element(String xml, String name, String value) {
        String replaced = xml.replaceFirst("<" + name + ">[^<]*</" + name + ">|<" + name + "\\s*/>",
                "<" + name + ">" + value + "</" + name + ">");
        return replaced.equals(xml) && !xml.contains("<" + name + ">" + value + "<")
                ? xml.replaceFirst("</info>", "<" + name + ">" + value + "</" + name + "></info>") : replaced;
    }

    private static String jsonString(String json, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, part.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher fileName = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                synchronized (uploads) {
                    uploads.put(fileName.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (name.find()) {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
