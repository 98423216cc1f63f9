/*
 * Stand-in for a Hikvision-style IP camera (a device): answers
 * GET /ISAPI/Streaming/channels/<n>/picture with a JPEG that it draws, showing the channel and
 * the time. Unauthenticated requests get a Digest challenge (MD5, qop="auth"), or a Basic one when
 * started with "basic"; a wrong login gets 401. For the tests and tries of the KM photo only.
 * Plain Java on the JDK, listening on 127.0.0.1 only.
 *
 *   java stubs/HikvisionCamera.java PORT USER PASSWORD [basic]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HikvisionCamera {

    private static final String REALM = "IP Camera";
    private static final Pattern PICTURE = Pattern.compile("/ISAPI/Streaming/channels/(\\d+)/picture");
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");

    private final HttpServer server;
    private final String user;
    private final String password;
    private final boolean basic;
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    public HikvisionCamera(int port, String user, String password, boolean basic) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.user = user;
        this.password = password;
        this.basic = basic;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher picture = PICTURE.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !picture.matches()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestURI().toString())) {
            exchange.getResponseHeaders().set("WWW-Authenticate", basic
                    ? "Basic realm=\"" + REALM + "\""
                    : "Digest realm=\"" + REALM + "\", nonce=\"" + newNonce() + "\", qop=\"auth\", algorithm=MD5");
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/jpeg", drawPicture(picture.group(1)));
    }

    private boolean authorized(String header, String requestUri) {
        if (header == null) return false;
        if (basic) {
            return header.equals("Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (!header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        synchronized (nonces) {
            if (!nonces.contains(p.get("nonce"))) return false;
        }
        if (!user.equals(p.get("username")) || !requestUri.equals(p.get("uri")) || !"auth".equals(p.get("qop"))) {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5("GET:" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                .equals(p.get("response"));
    }

    private String newNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = hex(bytes);
        synchronized (nonces) {
            nonces.add(nonce);
        }
        return nonce;
    }

    private static byte[] drawPicture(String channel) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x30, 0x40, 0x50));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("Channel " + channel, 40, 200);
        g.drawString(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), 40, 250);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String value) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/HikvisionCamera.java PORT USER PASSWORD [basic]");
            System.exit(2);
        }
        HikvisionCamera camera = new HikvisionCamera(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 && "basic".equals(args[3]));
        System.out.println("IP camera stand-in on http://127.0.0.1:" + camera.port());
    }
}
