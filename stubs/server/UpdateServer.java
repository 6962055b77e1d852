package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the update server and the file host, which can't be had here.
 * GET /update answers the update info JSON of the release described by a properties file
 * (version_name, version_code, force, notify, log, apk), with file_size and hash_md5 of the APK
 * it serves and update_url and report_url on its own address. GET /files/NAME serves a file of
 * the files folder with its Content-Length. GET /report records the report it receives.
 * Start: java stubs/server/UpdateServer.java RELEASE_FILE FILES_FOLDER [PORT]
 */
public final class UpdateServer {
    private final HttpServer server;
    private final File releaseFile;
    private final File files;
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public UpdateServer(int port, File releaseFile, File files) throws IOException {
        this.releaseFile = releaseFile;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", exchange -> {
            try {
                send(exchange, 200, updateInfo().getBytes("UTF-8"));
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.createContext("/files/", exchange -> {
            File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (file.isFile() && file.getParentFile().equals(files)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/report", exchange -> {
            reports.add(exchange.getRequestURI().toString());
            send(exchange, 200, new byte[0]);
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    String updateInfo() throws Exception {
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(releaseFile)) {
            release.load(new InputStreamReader(in, "UTF-8"));
        }
        String code = release.getProperty("version_code");
        File apk = new File(files, release.getProperty("apk"));
        return "{\"version_name\":" + quote(release.getProperty("version_name"))
                + ",\"code\":" + Integer.parseInt(code)
                + ",\"force\":" + Boolean.parseBoolean(release.getProperty("force"))
                + ",\"notify\":" + Boolean.parseBoolean(release.getProperty("notify"))
                + ",\"log\":" + quote(release.getProperty("log", ""))
                + ",\"update_time\":" + apk.lastModified()
                + ",\"file_size\":" + apk.length()
                + ",\"hash_md5\":" + quote(md5(apk))
                + ",\"need_md5\":true"
                + ",\"update_url\":" + quote(base() + "/files/" + apk.getName())
                + ",\"report_url\":" + quote(base() + "/report?error=md5&code=" + code) + "}";
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
        UpdateServer server = new UpdateServer(port, new File(args[0]), new File(args[1]).getAbsoluteFile());
        server.start();
        System.out.println("update server on " + server.base() + " serving " + args[1]);
    }
}
