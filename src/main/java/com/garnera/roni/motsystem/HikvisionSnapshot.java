/*
 * Fetches a single JPEG still from a network camera over plain HTTP, using settings stored in
 * SharedPreferences under a key prefix the caller chooses. fromPreferences reads and cleans the
 * settings into an immutable CameraConfig. capture then sends a GET for the channel's picture
 * path; on a 401 it reads the WWW-Authenticate challenge, builds a Digest or Basic Authorization
 * header and repeats the GET once. Both attempts share the same connection setup and end in
 * readJpeg, which caps the size and checks the JPEG start marker. Failures surface as IOException,
 * and the calls block, so capture must run off the main thread.
 */
package com.garnera.roni.motsystem;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HikvisionSnapshot {
    private static final int TIMEOUT_MS = 8_000;
    /**
     * Upper bound of 12 MiB (12 * 1024 * 1024 = 12,582,912 bytes) on an image body, checked while
     * the stream is read.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * Matches name=value pairs in a challenge; a quoted value may contain commas, while an
     * unquoted one runs to the next comma.
     */
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|[^,]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Immutable settings built only by fromPreferences, so every field has already been trimmed
     * and defaulted.
     */
    public static final class CameraConfig {
        public final String label;
        public final String ip;
        public final int port;
        public final String username;
        public final String password;
        public final String channel;

        private CameraConfig(String label, String ip, int port, String username, String password, String channel) {
            this.label = label;
            this.ip = ip;
            this.port = port;
            this.username = username;
            this.password = password;
            this.channel = channel;
        }

        /**
         * A camera counts as configured once both an address and a username are stored; the
         * password may be empty, and the port and channel always have defaults.
         */
        public boolean isEnabled() {
            return !ip.isEmpty() && !username.isEmpty();
        }
    }

    private HikvisionSnapshot() {
    }

    /**
     * Keys are the prefix plus a suffix, so prefix "Cam1" reads "Cam1Ip", "Cam1Port" and so on. A
     * channel that is not all digits, such as "1a" or blank, falls back to "101".
     */
    public static CameraConfig fromPreferences(SharedPreferences preferences, String prefix, String label) {
        String ip = value(preferences, prefix + "Ip", "");
        int port = parsePort(value(preferences, prefix + "Port", "80"));
        String username = value(preferences, prefix + "Username", "");
        String password = value(preferences, prefix + "Password", "");
        String channel = value(preferences, prefix + "Channel", "101");
        if (!channel.matches("\\d+")) {
            channel = "101";
        }
        return new CameraConfig(label, ip, port, username, password, channel);
    }

    /**
     * Makes up to two blocking round trips, each bounded by the eight-second connect and read
     * timeouts.
     */
    public static byte[] capture(CameraConfig config) throws IOException {
        // normalizeHost rejects any host containing a colon, so the port can only come from
        // config.port.
        String host = normalizeHost(config.ip);
        URL url = new URL(
                "http",
                host,
                config.port,
                "/ISAPI/Streaming/channels/" + config.channel + "/picture"
        );
        // The first attempt carries no credentials; a camera that allows anonymous stills answers
        // 200, and the image is returned at once.
        HttpURLConnection connection = open(url, null);
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return readJpeg(connection);
        }
        // Any status other than 200 or 401 ends the capture without trying credentials.
        if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode);
        }

        String challenge = connection.getHeaderField("WWW-Authenticate");
        connection.disconnect();
        if (challenge == null) {
            throw new IOException("camera did not provide an authentication challenge");
        }

        String authorization;
        // Scheme names are matched case-insensitively on the prefix only, and the text after
        // "Digest " is passed on as the parameter list.
        if (challenge.regionMatches(true, 0, "Digest ", 0, 7)) {
            authorization = digestAuthorization(url, config.username, config.password,
                    challenge.substring(7));
        } else if (challenge.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials = config.username + ":" + config.password;
            authorization = "Basic " + Base64.encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP
            );
        } else {
            throw new IOException("unsupported camera authentication");
        }

        // The second request opens a new connection with the header set, so a 401 here means the
        // credentials were refused rather than missing.
        HttpURLConnection authenticated = open(url, authorization);
        responseCode = authenticated.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            authenticated.disconnect();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IOException("incorrect username or password");
            }
            throw new IOException("HTTP " + responseCode);
        }
        return readJpeg(authenticated);
    }

    private static HttpURLConnection open(URL url, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "image/jpeg");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }

    /**
     * Always disconnects, whether the read succeeds or throws. A body is rejected once it passes
     * MAX_BYTES, and also if it is under four bytes or does not begin with 0xFF 0xD8, the JPEG
     * start-of-image marker; the Content-Type header is not checked.
     */
    private static byte[] readJpeg(HttpURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > MAX_BYTES) {
                    throw new IOException("camera image is too large");
                }
                output.write(buffer, 0, read);
            }
            byte[] data = output.toByteArray();
            if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
                throw new IOException("camera did not return a JPEG image");
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds a Digest header for a GET of the URL's path. HA1 is md5(username:realm:password),
     * hashed again with the nonce and client nonce for MD5-sess. HA2 is md5("GET:" + uri). The
     * response hashes HA1, nonce and HA2, with nc, cnonce and qop inserted between them when the
     * camera offered qop.
     */
    private static String digestAuthorization(URL url, String username, String password,
                                              String challenge) throws IOException {
        Map<String, String> params = parseDigest(challenge);
        String realm = required(params, "realm");
        String nonce = required(params, "nonce");
        String opaque = params.get("opaque");
        String algorithm = params.containsKey("algorithm") ? params.get("algorithm") : "MD5";
        String qopValue = params.get("qop");
        String qop = null;
        // qop is a comma list such as "auth,auth-int"; only "auth" is picked, and a list without
        // it fails because only plain auth is computed here.
        if (qopValue != null) {
            String[] options = qopValue.split(",");
            for (String option : options) {
                if ("auth".equalsIgnoreCase(option.trim())) {
                    qop = "auth";
                    break;
                }
            }
            if (qop == null) {
                throw new IOException("camera digest authentication does not support auth");
            }
        }

        String uri = url.getFile();
        // Each header serves exactly one request with a fresh client nonce, so the nonce count
        // stays at its first value.
        String nonceCount = "00000001";
        String clientNonce = randomHex(16);
        String ha1 = md5(username + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + clientNonce);
        } else if (!"MD5".equalsIgnoreCase(algorithm)) {
            throw new IOException("unsupported digest algorithm " + algorithm);
        }
        String ha2 = md5("GET:" + uri);
        String response = qop == null
                ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":" + qop + ":" + ha2);

        StringBuilder authorization = new StringBuilder("Digest ");
        appendQuoted(authorization, "username", username);
        appendQuoted(authorization, "realm", realm);
        appendQuoted(authorization, "nonce", nonce);
        appendQuoted(authorization, "uri", uri);
        appendQuoted(authorization, "response", response);
        // algorithm and qop are written unquoted, with algorithm echoing the challenge's token as
        // received.
        authorization.append(", algorithm=").append(algorithm);
        if (opaque != null) {
            appendQuoted(authorization, "opaque", opaque);
        }
        if (qop != null) {
            authorization.append(", qop=").append(qop);
            authorization.append(", nc=").append(nonceCount);
            appendQuoted(authorization, "cnonce", clientNonce);
        }
        return authorization.toString();
    }

    /**
     * Names are lowercased so "Realm" and "realm" both match the lookups, and a repeated name
     * keeps its last value. For nonce="ab,cd", qop=auth the map holds nonce -> ab,cd and qop ->
     * auth.
     */
    private static Map<String, String> parseDigest(String value) {
        Map<String, String> params = new HashMap<>();
        Matcher matcher = DIGEST_PARAM.matcher(value);
        while (matcher.find()) {
            String raw = matcher.group(2).trim();
            if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
                raw = raw.substring(1, raw.length() - 1);
            }
            params.put(matcher.group(1).toLowerCase(Locale.US), raw);
        }
        return params;
    }

    private static String required(Map<String, String> params, String name) throws IOException {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IOException("invalid camera authentication challenge");
        }
        return value;
    }

    /**
     * Adds ", " unless the builder still ends with the space after "Digest ", so the first pair
     * has no leading comma. Backslashes are escaped before quotes so that the backslashes added
     * for quotes are not doubled.
     */
    private static void appendQuoted(StringBuilder builder, String name, String value) {
        if (builder.charAt(builder.length() - 1) != ' ') {
            builder.append(", ");
        }
        builder.append(name).append("=\"");
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        builder.append(escaped).append('"');
    }

    /**
     * Hex-encodes the 16-byte MD5 as 32 lowercase characters. The text is encoded as ISO-8859-1,
     * so characters outside that set do not hash as their UTF-8 bytes.
     */
    private static String md5(String value) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException("digest authentication unavailable", e);
        }
    }

    /**
     * randomHex(16) returns 32 hex characters drawn from the shared SecureRandom.
     */
    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder(bytes * 2);
        for (byte b : random) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String normalizeHost(String value) throws IOException {
        String host = value == null ? "" : value.trim();
        if (host.startsWith("http://")) {
            host = host.substring(7);
        } else if (host.startsWith("https://")) {
            host = host.substring(8);
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty() || host.contains("/") || host.contains(":")) {
            throw new IOException("invalid camera IP address");
        }
        return host;
    }

    /**
     * Any value that does not parse or lies outside 1 to 65535, such as "0" or "abc", becomes 80.
     */
    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            if (port >= 1 && port <= 65535) {
                return port;
            }
        } catch (Exception ignored) {
        }
        return 80;
    }

    /**
     * Trims stored values and uses the fallback if the store returns null.
     */
    private static String value(SharedPreferences preferences, String key, String fallback) {
        String value = preferences.getString(key, fallback);
        return value == null ? fallback : value.trim();
    }
}
