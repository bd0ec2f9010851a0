/*
 * Stand-in for the file-upload server, which cannot be had here: a small working replacement for the
 * endpoint that ApiService.uploadCallRecordFile calls.
 *
 *   POST /admin-api/infra/file/upload   multipart part "file"; headers tenant-id, userToken and
 *                                       Authorization: bearer <userToken>
 * It stores the file in its folder and answers an ApiResponse that Attachment reads:
 *   {"code":0,"msg":"ok","data":{"url":"http://127.0.0.1:<port>/files/<name>","filename":<name>,"originalName":…}}
 * or a non-zero code when the Authorization does not carry the userToken or the part is missing.
 *   GET /files/<name>                   the stored file
 * It prints what it receives and answers.
 *
 * Start: java stubs/servers/uploadserver/UploadServer.java <port> <folder>
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile("name=\"file\"(?:.*?filename=\"([^\"]*)\")?",
            Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final File folder;
    private final PrintStream log;

    public UploadServer(int port, File folder, PrintStream log) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.folder = folder;
        this.log = log;
        folder.mkdirs();
        server.createContext("/admin-api/infra/file/upload", this::upload);
        server.createContext("/files/", this::download);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public UploadServer start() {
        server.start();
        log.println("upload server on 127.0.0.1:" + getPort() + ", storing in " + folder);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String userToken = exchange.getRequestHeaders().getFirst("userToken");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String tenant = exchange.getRequestHeaders().getFirst("tenant-id");
        byte[] body = exchange.getRequestBody().readAllBytes();
        log.println("received " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " tenant-id=" + tenant
                + ", " + body.length + " bytes");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"code\":405,\"msg\":\"POST only\"}");
            return;
        }
        if (userToken == null || userToken.isEmpty() || authorization == null
                || !authorization.equalsIgnoreCase("bearer " + userToken)) {
            answer(exchange, 200, "{\"code\":401,\"msg\":\"Authorization does not carry the userToken\"}");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        Part part = boundary.find() ? filePart(body, boundary.group(1)) : null;
        if (part == null) {
            answer(exchange, 200, "{\"code\":400,\"msg\":\"no file part\"}");
            return;
        }
        String original = part.name == null || part.name.isEmpty() ? "upload" : new File(part.name).getName();
        File stored = new File(folder, original);
        for (int i = 1; stored.exists(); i++) {
            stored = new File(folder, i + "_" + original);
        }
        Files.write(stored.toPath(), part.data);
        String url = "http://127.0.0.1:" + getPort() + "/files/" + stored.getName();
        answer(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"url\":" + quote(url) + ",\"filename\":"
                + quote(stored.getName()) + ",\"originalName\":" + quote(original) + "}}");
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            answer(exchange, 404, "{\"code\":404,\"msg\":\"no such file\"}");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
        log.println("answered " + status + ": " + json);
    }

    private static final class Part {
        final String name;
        final byte[] data;

        Part(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** The part named "file" of a multipart body, or null. */
    private static Part filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int headersStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Matcher m = FILE_PART.matcher(headers);
                if (m.find()) {
                    int dataStart = headersEnd + 4;
                    byte[] data = new byte[Math.max(0, next - 2 - dataStart)];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    return new Part(m.group(1), data);
                }
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: UploadServer <port> <folder>");
            System.exit(2);
        }
        new UploadServer(Integer.parseInt(args[0]), new File(args[1]), System.out).start();
    }
}
