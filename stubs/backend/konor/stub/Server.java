package konor.stub;

/*
 * Stand-in data (tests only): one VPN server of the Konor backend stub (StubBackend). The stub
 * writes it into subscription bodies as a vless+reality share link; nothing proxies traffic, the
 * stub only accepts TCP connections on host:port so that a ping reaches this machine.
 */

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

/**
 * A server: {@code code} (e.g. "nl1"), ISO {@code country} ("NL"), {@code name} ("Нидерланды"),
 * {@code host} (a name from stubs/backend/hosts), {@code port}, the client {@code uuid}, the
 * reality {@code publicKey}, {@code shortId} and {@code sni}, and the traffic limit of its server
 * access in bytes (0 = unlimited).
 */
public record Server(String code, String country, String name, String host, int port, String uuid,
                     String publicKey, String shortId, String sni, long trafficLimitBytes) {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A server with a fresh uuid, reality key and short id, unlimited traffic. */
    public static Server of(String code, String country, String name, String host, int port) {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        byte[] sid = new byte[4];
        RANDOM.nextBytes(sid);
        return new Server(code, country.toUpperCase(Locale.ROOT), name, host, port,
            UUID.randomUUID().toString(), Base64.getUrlEncoder().withoutPadding().encodeToString(key),
            HexFormat.of().formatHex(sid), host, 0L);
    }

    public Server withTrafficLimit(long bytes) {
        return new Server(code, country, name, host, port, uuid, publicKey, shortId, sni, bytes);
    }

    /** The country's flag emoji: two regional-indicator letters from the ISO code. */
    public String flag() {
        if (!country.matches("[A-Z]{2}")) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : country.toCharArray()) sb.appendCodePoint(0x1F1E6 + (c - 'A'));
        return sb.toString();
    }

    /** The name the app shows: flag, space, name (e.g. "🇳🇱 Нидерланды"). */
    public String remark() {
        String flag = flag();
        return flag.isEmpty() ? name : flag + " " + name;
    }

    /** The share link of this server as the subscription bodies carry it. */
    public String link() {
        return "vless://" + uuid + "@" + host + ":" + port
            + "?type=tcp&security=reality&sni=" + enc(sni) + "&fp=chrome&pbk=" + enc(publicKey)
            + "&sid=" + enc(shortId) + "&flow=xtls-rprx-vision#" + enc(remark());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
