// Stand-in for the Go core (gomobile's native libcore = Xray), as a Robolectric shadow of
// libcore.Libcore: it keeps the running config, answers its socks inbound as the app door,
// resolves names through the JVM's resolver, and probes the config's server over plain TCP,
// counting what the server sends as that outbound's downlink. Natives not written here are left
// to Robolectric's stubs (no-ops answering 0/null).
package com.torrezo.shadows;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import libcore.Libcore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Libcore.class)
public class ShadowLibcore {
    /** What a probe reads from the server at most. */
    private static final int PROBE_MAX_BYTES = 32 * 1024;
    private static final Set<String> LOCAL_PROTOCOLS = Set.of("freedom", "blackhole", "dns");

    /** The running config; null while stopped. */
    private static JSONObject config;
    /** The outbound selected through selectOutbound; null for the config's first proxy. */
    private static String selected;
    /** Bytes per "tag|direction" since the last queryStats of that pair. */
    private static final Map<String, Long> stats = new HashMap<>();
    /** The probes made since the start, oldest first. */
    private static final List<JSONObject> observations = new ArrayList<>();
    /** Names looked up since the last resolverSources. */
    private static final Set<String> lookedUp = new LinkedHashSet<>();

    /** Parses and keeps [configJSON]; a config that does not parse throws, as Xray's loader does. */
    @Implementation
    protected static synchronized void startXray(String configJSON, long socksPort) throws Exception {
        JSONObject parsed;
        try {
            parsed = new JSONObject(configJSON);
        } catch (JSONException e) {
            throw new Exception("config: failed to parse json config: " + e.getMessage());
        }
        forget();
        config = parsed;
    }

    @Implementation
    protected static synchronized void stop() {
        forget();
    }

    private static void forget() {
        config = null;
        selected = null;
        stats.clear();
        observations.clear();
    }

    /** The running config's socks inbound as {host, port, username, password}; "" when stopped. */
    @Implementation
    protected static synchronized String appDoor() throws JSONException {
        if (config == null) return "";
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null || !"socks".equals(inbound.optString("protocol"))) continue;
            JSONObject settings = inbound.optJSONObject("settings");
            JSONArray accounts = settings == null ? null : settings.optJSONArray("accounts");
            JSONObject account = accounts == null ? null : accounts.optJSONObject(0);
            if (account == null) return "";
            return new JSONObject()
                    .put("host", inbound.optString("listen", "127.0.0.1"))
                    .put("port", inbound.optInt("port"))
                    .put("username", account.optString("user"))
                    .put("password", account.optString("pass"))
                    .toString();
        }
        return "";
    }

    /** The stand-in has no direct door. */
    @Implementation
    protected static String directDoor() {
        return "";
    }

    /** [host]'s address from the JVM's resolver; throws when it does not resolve. */
    @Implementation
    protected static String resolveServer(String host, int timeoutMs, boolean allowSystem, boolean networkFirst)
            throws Exception {
        synchronized (ShadowLibcore.class) {
            lookedUp.add(host);
        }
        return InetAddress.getByName(host).getHostAddress();
    }

    /** The JSON array [hostsJSON] resolved as a JSON object name → address, without the names that did not. */
    @Implementation
    protected static String resolveServers(String hostsJSON, int timeoutMs, boolean allowSystem, boolean networkFirst)
            throws Exception {
        JSONArray hosts = new JSONArray(hostsJSON);
        JSONObject answer = new JSONObject();
        for (int i = 0; i < hosts.length(); i++) {
            String host = hosts.getString(i);
            try {
                answer.put(host, resolveServer(host, timeoutMs, allowSystem, networkFirst));
            } catch (Exception e) {
                // A name that did not resolve is left out.
            }
        }
        return answer.toString();
    }

    /** Where the answers since the last call came from: the JVM's resolver, one line for all names. */
    @Implementation
    protected static synchronized String resolverSources(boolean flag) {
        if (lookedUp.isEmpty()) return "";
        String line = "system " + String.join(",", lookedUp);
        lookedUp.clear();
        return line;
    }

    /** Throws for a tag the running config lacks; an empty tag goes back to the first proxy. */
    @Implementation
    protected static synchronized void selectOutbound(String tag) throws Exception {
        if (config == null) throw new Exception("core not running");
        if (!tag.isEmpty() && outbound(tag) == null) throw new Exception("outbound not found: " + tag);
        selected = tag.isEmpty() ? null : tag;
    }

    /** Bytes since the last query of this tag and direction. */
    @Implementation
    protected static synchronized long queryStats(String tag, String direction) {
        Long bytes = stats.remove(tag + "|" + direction);
        return bytes == null ? 0L : bytes;
    }

    /** The probes made since the start: [{tag, tryAt, alive, delayMs}]. */
    @Implementation
    protected static synchronized String observationSnapshot() {
        return new JSONArray(observations).toString();
    }

    @Implementation
    protected static long probeTraffic(int timeoutMs) throws Exception {
        return probe(timeoutMs);
    }

    @Implementation
    protected static long probeServerBody(int timeoutMs) throws Exception {
        return probe(timeoutMs);
    }

    @Implementation
    protected static long probeServerTraffic(int timeoutMs) throws Exception {
        return probe(timeoutMs);
    }

    /**
     * Connects to the probed outbound's server and reads what it sends (at most 32 KB) within
     * [timeoutMs]; answers the milliseconds taken, or throws when nothing came.
     */
    private static long probe(int timeoutMs) throws Exception {
        String tag;
        InetSocketAddress server;
        synchronized (ShadowLibcore.class) {
            if (config == null) throw new Exception("core not running");
            JSONObject outbound = selected != null ? outbound(selected) : firstProxy();
            if (outbound == null) throw new Exception("no proxy outbound");
            tag = outbound.optString("tag");
            server = serverOf(outbound);
        }
        long start = System.currentTimeMillis();
        long deadline = start + timeoutMs;
        int read = 0;
        try (Socket socket = new Socket()) {
            socket.connect(server, timeoutMs);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            while (read < PROBE_MAX_BYTES) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                socket.setSoTimeout((int) left);
                int n = in.read(buffer, 0, Math.min(buffer.length, PROBE_MAX_BYTES - read));
                if (n < 0) break;
                read += n;
            }
        } catch (java.io.IOException e) {
            // Bytes read before a timeout or reset still count; none makes the probe fail below.
        }
        long delay = System.currentTimeMillis() - start;
        synchronized (ShadowLibcore.class) {
            if (read > 0) stats.merge(tag + "|downlink", (long) read, Long::sum);
            observations.add(new JSONObject()
                    .put("tag", tag)
                    .put("tryAt", start)
                    .put("alive", read > 0)
                    .put("delayMs", read > 0 ? delay : 0L));
        }
        if (read == 0) throw new Exception("probe: no answer from " + server);
        return delay;
    }

    private static JSONObject outbound(String tag) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && tag.equals(outbound.optString("tag"))) return outbound;
        }
        return null;
    }

    /** The first outbound that is not freedom, blackhole or dns. */
    private static JSONObject firstProxy() {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && !LOCAL_PROTOCOLS.contains(outbound.optString("protocol"))) return outbound;
        }
        return null;
    }

    /** settings.vnext[0] or settings.servers[0]: its address and port. */
    private static InetSocketAddress serverOf(JSONObject outbound) throws Exception {
        JSONObject settings = outbound.optJSONObject("settings");
        JSONObject node = null;
        for (String key : new String[] {"vnext", "servers"}) {
            JSONArray array = settings == null ? null : settings.optJSONArray(key);
            if (node == null && array != null) node = array.optJSONObject(0);
        }
        if (node == null) throw new Exception("outbound " + outbound.optString("tag") + " has no server");
        return new InetSocketAddress(node.getString("address"), node.getInt("port"));
    }
}
