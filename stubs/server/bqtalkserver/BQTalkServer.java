/*
 * Stand-in for the BQTalk server, which can't be had here: a small working replacement of the two
 * calls the app makes, on the JDK alone, listening on loopback.
 *   POST /bqtalk/public/getconfig.php  form field jsonString -> the message title
 *   POST /bqtalk/public/new.php?picid=N&typeid=M  multipart part voicedata -> stored, with its play_url
 * Run: java stubs/server/bqtalkserver/BQTalkServer.java PORT FOLDER TITLE
 * (port 0 takes a free one; the first line printed is the port it listens on).
 */
package bqtalkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BQTalkServer {
    private final HttpServer server;
    private final File folder;
    private final String title;
    private int lastId;

    public BQTalkServer(int port, File folder, String title) throws IOException {
        this.folder = folder;
        this.title = title;
        folder.mkdirs();
        lastId = folder.list().length;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bqtalk/public/getconfig.php", this::getConfig);
        server.createContext("/bqtalk/public/new.php", this::upload);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void getConfig(HttpExchange exchange) throws IOException {
        String json = param(new String(exchange.getRequestBody().readAllBytes(), UTF_8), "jsonString");
        if (json == null || !json.matches("(?s).*\"app_name\"\\s*:\\s*\"bqtalk\".*")) {
            answer(exchange, "{\"ret\":1,\"sRetMsg\":\"unknown app\"}");
            return;
        }
        String quoted = "\"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        answer(exchange, "{\"ret\":0,\"sRetMsg\":\"ok\",\"sMsgTitle\":" + quoted + "}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String picid = param(query, "picid");
        String typeid = param(query, "typeid");
        byte[] voice = part(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes(), "voicedata");
        if (voice == null || picid == null || !picid.matches("\\d+") || typeid == null || !typeid.matches("\\d+")) {
            answer(exchange, "{\"ret\":1,\"code\":1}");
            return;
        }
        int id = store(voice, typeid, picid);
        String playUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/bqtalk/public/play.php?bqtalkid=" + id;
        answer(exchange, "{\"ret\":0,\"code\":0,\"data\":{\"bqtalkid\":" + id + ",\"play_url\":\"" + playUrl + "\"}}");
    }

    private synchronized int store(byte[] voice, String typeid, String picid) throws IOException {
        lastId++;
        Files.write(new File(folder, lastId + "_" + typeid + "_" + picid + ".m4a").toPath(), voice);
        return lastId;
    }

    static String param(String encoded, String name) {
        if (encoded == null) {
            return null;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            }
        }
        return null;
    }

    /** The body of the multipart/form-data part called name, or null. */
    static byte[] part(String contentType, byte[] body, String name) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return null;
        }
        String text = new String(body, ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.length() >= headerEnd + 6
                    && part.substring(0, headerEnd).matches("(?is).*content-disposition:[^\r\n]*\\bname=\"" + Pattern.quote(name) + "\".*")) {
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = (json + "\n").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BQTalkServer server = new BQTalkServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println(server.getPort());
    }
}
