/*
 * Stand-in for the push server, which cannot be had here: a small working replacement that speaks
 * the client's protocol as PushConnect, SocketConnection and WGMessage write and read it.
 *
 * Frames: one type byte (1 heartbeat, 2 request), a 4-byte little-endian payload length, the payload.
 * A heartbeat payload is 8 bytes of seconds (little-endian). A request payload is a 2-byte type
 * (the WGMessage.MessageType ordinal, little-endian), an 8-byte id (little-endian from the client;
 * the client reads the server's ids high byte first), a 4-byte little-endian body length and a JSON
 * body.
 *   heartbeat    replies with the server's time in seconds
 *   LOGIN        checks sign = md5(app_id + uuid + timestamp + account token); replies code 0 and a
 *                new session token in data, or a non-zero code and closes the connection
 *   QUICK_LOGIN  accepts only a session token it issued for that uuid (signed the same way)
 *   LOGOUT       ends the session and replies with its token
 * On stdin, "push <uuid> <json>" sends a PUSH frame with that body ({"title","content","ext"}) to the
 * uuid's connection. It prints what it receives and sends.
 *
 * Start: java stubs/servers/pushserver/PushServer.java <port> <uuid>:<account token> [...]
 */
package pushserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    private static final int FRAME_HEARTBEAT = 1;
    private static final int FRAME_REQUEST = 2;
    /** WGMessage.MessageType ordinals. */
    private static final int LOGIN = 1;
    private static final int QUICK_LOGIN = 2;
    private static final int PUSH = 3;
    private static final int LOGOUT = 13;

    private final ServerSocket server;
    private final Map<String, String> accounts;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Connection> online = new ConcurrentHashMap<>();
    private final PrintStream log;

    public PushServer(int port, Map<String, String> accounts, PrintStream log) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.accounts = accounts;
        this.log = log;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public PushServer start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    log.println("connected: " + socket.getRemoteSocketAddress());
                    Thread t = new Thread(new Connection(socket), "push-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
        log.println("push server on 127.0.0.1:" + getPort() + ", accounts " + accounts.keySet());
        return this;
    }

    /** Stops accepting and drops every connection. */
    public void close() throws IOException {
        server.close();
        for (Connection c : online.values()) {
            c.close();
        }
    }

    /** Sends a PUSH frame with this body to the uuid's connection; false when it is not online. */
    public boolean push(String uuid, String body) {
        Connection c = online.get(uuid);
        if (c == null) {
            log.println("not online: " + uuid);
            return false;
        }
        return c.sendRequest(PUSH, System.currentTimeMillis(), body);
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private String uuid;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(payload);
                    if (type == FRAME_HEARTBEAT) {
                        log.println("received heartbeat");
                        send(FRAME_HEARTBEAT, le(8).putLong(System.currentTimeMillis() / 1000).array());
                        log.println("sent heartbeat reply");
                    } else if (type == FRAME_REQUEST && payload.length >= 14) {
                        handle(payload);
                    } else {
                        log.println("ignored frame of type " + type);
                    }
                }
            } catch (EOFException e) {
                log.println("disconnected" + (uuid == null ? "" : ": " + uuid));
            } catch (IOException e) {
                log.println("connection closed" + (uuid == null ? "" : ": " + uuid));
            } finally {
                if (uuid != null) {
                    online.remove(uuid, this);
                }
                close();
            }
        }

        private void handle(byte[] payload) {
            ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            int type = b.getShort() & 0xFFFF;
            long id = b.getLong();
            int length = b.getInt();
            String body = new String(payload, 14, Math.min(length, payload.length - 14), StandardCharsets.UTF_8);
            Map<String, String> json = parse(body);
            log.println("received " + name(type) + ": " + mask(body));
            switch (type) {
                case LOGIN:
                case QUICK_LOGIN:
                    login(type, id, json);
                    break;
                case LOGOUT:
                    String token = json.get("token");
                    if (token != null && sessions.remove(token) != null) {
                        online.remove(uuid, this);
                        sendRequest(LOGOUT, id, "{\"token\":" + quote(token) + "}");
                    } else {
                        sendRequest(LOGOUT, id, "{\"code\":404,\"msg\":\"no such session\"}");
                    }
                    break;
                default:
                    log.println("ignored request of type " + type);
            }
        }

        private void login(int type, long id, Map<String, String> json) {
            String user = json.getOrDefault("uuid", "");
            String timestamp = json.getOrDefault("timestamp", "");
            String secret = type == LOGIN ? accounts.get(user) : json.get("token");
            boolean known = type == LOGIN ? secret != null : secret != null && user.equals(sessions.get(secret));
            boolean signed = known && md5(json.getOrDefault("app_id", "") + user + timestamp + secret)
                    .equals(json.get("sign"));
            if (!signed) {
                sendRequest(type, id, "{\"code\":401,\"msg\":\"" + (known ? "bad sign" : "unknown account or session") + "\"}");
                close();
                return;
            }
            String token = type == LOGIN ? UUID.randomUUID().toString().replace("-", "") : secret;
            sessions.put(token, user);
            uuid = user;
            Connection old = online.put(user, this);
            if (old != null && old != this) {
                old.close();
            }
            sendRequest(type, id, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"token\":" + quote(token) + "}}");
        }

        boolean sendRequest(int type, long id, String body) {
            byte[] json = body.getBytes(StandardCharsets.UTF_8);
            ByteBuffer payload = le(14 + json.length);
            payload.putShort((short) type);
            payload.order(ByteOrder.BIG_ENDIAN).putLong(id).order(ByteOrder.LITTLE_ENDIAN);
            payload.putInt(json.length).put(json);
            boolean sent = send(FRAME_REQUEST, payload.array());
            log.println((sent ? "sent " : "could not send ") + name(type) + ": " + mask(body));
            return sent;
        }

        private synchronized boolean send(int frameType, byte[] payload) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(le(5 + payload.length).put((byte) frameType).putInt(payload.length).put(payload).array());
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String name(int type) {
        switch (type) {
            case LOGIN: return "LOGIN";
            case QUICK_LOGIN: return "QUICK_LOGIN";
            case PUSH: return "PUSH";
            case LOGOUT: return "LOGOUT";
            default: return "type " + type;
        }
    }

    /** Tokens stay out of the log. */
    private static String mask(String body) {
        return body.replaceAll("\"token\"\\s*:\\s*\"[^\"]*\"", "\"token\":\"***\"");
    }

    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.eE+]+|true|false|null))");

    /** The string and number fields of a JSON object (nested objects' fields included). */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            fields.putIfAbsent(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return fields;
    }

    private static String unescape(String s) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                r.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': r.append('\n'); break;
                case 't': r.append('\t'); break;
                case 'r': r.append('\r'); break;
                case 'b': r.append('\b'); break;
                case 'f': r.append('\f'); break;
                case 'u': r.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: r.append(e);
            }
        }
        return r.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PushServer <port> <uuid>:<account token> [...]");
            System.exit(2);
        }
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        PushServer server = new PushServer(Integer.parseInt(args[0]), accounts, System.out).start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length == 3 && "push".equals(words[0])) {
                server.push(words[1], words[2]);
            } else if (!line.isBlank()) {
                System.out.println("commands: push <uuid> <json>");
            }
        }
        // stdin closed (e.g. started in the background): keep serving until killed
        try {
            new java.util.concurrent.CountDownLatch(1).await();
        } catch (InterruptedException e) {
            server.close();
        }
    }
}
