package konor.stub;

/*
 * Stand-in data (tests only): one account of the Konor backend stub (StubBackend), held in memory.
 * Setters return the user so a test can chain them. All state is guarded by StubBackend.LOCK.
 */

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class User {
    private final int id;
    private final String email;       // null for an account made by a Telegram sign-in
    private final String password;    // null for an account made by a Telegram sign-in
    private final String subToken;    // the secret part of the account's subscription URLs
    private String name;
    private boolean nameChosen;
    private Long telegramId;
    private String username;
    Instant expiresAt;                // null: never had a subscription; only test code sets it (src/test)
    private final Map<String, long[]> traffic = new HashMap<>();   // server code → {upload, download}
    int ticketId;                     // 0: no support ticket yet
    final List<StubBackend.Message> messages = new ArrayList<>();
    StubBackend.Diagnostics lastDiagnostics;

    User(int id, String email, String password, String name, String subToken) {
        this.id = id;
        this.email = email;
        this.password = password;
        this.name = name == null ? "" : name;
        this.subToken = subToken;
    }

    public int id() { return id; }
    public String email() { return email; }
    String password() { return password; }
    String subToken() { return subToken; }

    public String name() { synchronized (StubBackend.LOCK) { return name; } }
    public boolean nameChosen() { synchronized (StubBackend.LOCK) { return nameChosen; } }
    public Long telegramId() { synchronized (StubBackend.LOCK) { return telegramId; } }
    public String username() { synchronized (StubBackend.LOCK) { return username; } }
    public Instant expiresAt() { synchronized (StubBackend.LOCK) { return expiresAt; } }

    public boolean hasActiveSubscription() {
        synchronized (StubBackend.LOCK) { return expiresAt != null && expiresAt.isAfter(Instant.now()); }
    }

    public User setName(String name) {
        synchronized (StubBackend.LOCK) { this.name = name == null ? "" : name; }
        return this;
    }

    public User setNameChosen(boolean chosen) {
        synchronized (StubBackend.LOCK) { nameChosen = chosen; }
        return this;
    }

    /** Links a Telegram account: confirming a login code with this id signs in this user. */
    public User setTelegram(long telegramId, String username) {
        synchronized (StubBackend.LOCK) {
            this.telegramId = telegramId;
            this.username = username;
        }
        return this;
    }

    /** Traffic used through one server (its server access), as the subscription-userinfo header reports it. */
    public User setTraffic(String serverCode, long uploadBytes, long downloadBytes) {
        synchronized (StubBackend.LOCK) { traffic.put(serverCode, new long[]{uploadBytes, downloadBytes}); }
        return this;
    }

    long[] traffic(String serverCode) {
        synchronized (StubBackend.LOCK) {
            long[] t = traffic.get(serverCode);
            return t == null ? new long[]{0, 0} : t.clone();
        }
    }

    long[] totalTraffic() {
        synchronized (StubBackend.LOCK) {
            long up = 0, down = 0;
            for (long[] t : traffic.values()) { up += t[0]; down += t[1]; }
            return new long[]{up, down};
        }
    }

    /** The support ticket's messages, oldest first (empty when there is no ticket). */
    public List<StubBackend.Message> ticketMessages() {
        synchronized (StubBackend.LOCK) { return List.copyOf(messages); }
    }

    /** The last diagnostics report the app uploaded, or null. */
    public StubBackend.Diagnostics lastDiagnostics() {
        synchronized (StubBackend.LOCK) { return lastDiagnostics; }
    }

    @Override
    public String toString() {
        return "User[id=" + id + ", email=" + email + ", telegramId=" + telegramId() + ", name=" + name() + "]";
    }

    /** The account's main subscription URL (all servers). */
    public String subscriptionUrl() {
        return "https://" + StubBackend.SUB_HOST + "/sub/" + subToken;
    }

    /** The URL of the server access for one server. */
    public String subscriptionUrl(String serverCode) {
        return subscriptionUrl() + "/" + serverCode;
    }
}
