/*
 * Connects to an Avaya TSAPI JTAPI provider and serves GET /monitor, which waits for the first
 * UCID seen on a call involving the requested station, plus GET /health. A request attaches a call
 * observer to that station's Address, then parks a CompletableFuture in the pending map.
 * callChangedEvent extracts the UCID and completes the futures of every attached station on the
 * call. When the last waiter for a station finishes, its observer is detached. Provider connection
 * runs on a scheduled executor that reschedules itself until the provider is IN_SERVICE, and again
 * after out-of-service or shutdown events.
 */
import com.avaya.jtapi.tsapi.LucentV5CallInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.Provider;
import javax.telephony.ProviderObserver;
import javax.telephony.events.CallEv;
import javax.telephony.events.ProvEv;
import javax.telephony.events.ProvInServiceEv;
import javax.telephony.events.ProvOutOfServiceEv;
import javax.telephony.events.ProvShutdownEv;

public class UcidMonitorService implements ProviderObserver, CallObserver {

    // === CONFIG FILE + ENV + SYSPROP SUPPORT ===
    private static final java.util.Properties FILE_PROPS = new java.util.Properties();
    /**
     * Lookup order is system property, then environment variable, then properties file, then the
     * default, and an empty string counts as absent at each step. The environment name is the
     * upper-cased key with dots turned into underscores, so "http.port" is read as HTTP_PORT.
     */
    private static String cfg(String key, String def) {
        String v = System.getProperty(key);
        if (v == null || v.isEmpty()) v = System.getenv(key.toUpperCase().replace('.', '_'));
        if ((v == null || v.isEmpty()) && FILE_PROPS.containsKey(key)) v = FILE_PROPS.getProperty(key);
        return (v == null || v.isEmpty()) ? def : v;
    }

    /**
     * Redirects System.out and System.err so they append to log.dir/log.file. With log.console
     * true, each byte also goes to the original stream. Two separate append-mode streams point at
     * the same file, one for out and one for err. Any failure is printed with printStackTrace and
     * otherwise ignored.
     */
    private static void initLogging() {
        try {
            String dir  = cfg("log.dir", "logs");
            String file = cfg("log.file", "ucid-service.log");
            boolean alsoConsole = Boolean.parseBoolean(cfg("log.console", "true")); // tee to console too

            java.io.File d = new java.io.File(dir);
            if (!d.exists()) d.mkdirs();

            java.io.File out = new java.io.File(d, file);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(out, true);
            java.io.FileOutputStream fosErr = new java.io.FileOutputStream(out, true);

            if (alsoConsole) {
                final java.io.OutputStream origOut = System.out, origErr = System.err;
                java.io.OutputStream tee = new TeeOutputStream(fos, origOut);
                java.io.OutputStream teeErr = new TeeOutputStream(fosErr, origErr);
                System.setOut(new java.io.PrintStream(tee, true, "UTF-8"));
                System.setErr(new java.io.PrintStream(teeErr, true, "UTF-8"));
            } else {
                System.setOut(new java.io.PrintStream(fos, true, "UTF-8"));
                System.setErr(new java.io.PrintStream(fosErr, true, "UTF-8"));
            }
            System.out.printf("[LOG] Writing logs to %s%n", out.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every write and flush goes to a first and then to b. close still closes b when closing a
     * throws.
     */
    private static final class TeeOutputStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;
        TeeOutputStream(java.io.OutputStream a, java.io.OutputStream b) { this.a=a; this.b=b; }
        @Override public void write(int b0) throws java.io.IOException { a.write(b0); b.write(b0); }
        @Override public void write(byte[] b0) throws java.io.IOException { a.write(b0); b.write(b0); }
        @Override public void write(byte[] b0, int off, int len) throws java.io.IOException { a.write(b0, off, len); b.write(b0, off, len); }
        @Override public void flush() throws java.io.IOException { a.flush(); b.flush(); }
        @Override public void close() throws java.io.IOException { try { a.close(); } finally { b.close(); } }
    }


    static {
    // Resolve config path: -Dconfig=... | env CONFIG | default ucid-service.properties
    String path = System.getProperty("config");
    // This block must stay above the configurable fields, because static initializers run in
    // textual order and cfg would otherwise read an empty FILE_PROPS. Its own [CONFIG] messages go
    // to the original stdout, since logging is redirected only at the end.
    if (path == null || path.trim().isEmpty()) {
        String env = System.getenv("CONFIG");
        path = (env != null && !env.trim().isEmpty()) ? env : "ucid-service.properties";
    }
    java.io.File f = new java.io.File(path);
    if (f.exists() && f.isFile()) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            FILE_PROPS.load(in);
            System.out.printf("[CONFIG] Loaded properties from %s%n", f.getAbsolutePath());
        } catch (IOException e) {
            System.out.printf("[CONFIG][WARN] Failed to load %s: %s%n", f.getAbsolutePath(), e.toString());
        }
    } else {
        System.out.printf("[CONFIG] No properties file found at %s (will use sysprops/env/defaults)%n", f.getPath());
    }
      // Called after the file is loaded, so log.dir, log.file and log.console can come from the
      // properties file.
      initLogging();
}

// ===== Configurable values =====
private static final String TLINK = cfg("tlink", "AVAYA#CM#CSTA#AES01");
private static final String USER  = cfg("user",  "demo-user");
private static final String PASS  = cfg("pass",  "CHANGE_ME");
private static final int    HTTP_PORT = Integer.parseInt(cfg("http.port", "8080"));
private static final long    DEFAULT_WAIT_MS = Long.parseLong(cfg("wait.ms.default","5000"));

/**
 * Polled in 250 ms steps in connectOnce, so the default 12000 allows 48 polls.
 */
private static final int     IN_SVC_WAIT_MS = Integer.parseInt(cfg("in.service.wait.ms","12000"));

// ====== State ======
private volatile Provider provider;
/**
 * Set once in start before any connect attempt is scheduled, because connectOnce reads it on an
 * executor thread.
 */
private JtapiPeer peer;

// station -> Address (currently observed)
private final ConcurrentMap<String, Address> attached = new ConcurrentHashMap<>();
// UCID de-dup cache
private final Set<String> seenUcids = ConcurrentHashMap.newKeySet();
// station -> CompletableFuture<UCID> of each waiting /monitor request
private final ConcurrentMap<String, Set<CompletableFuture<String>>> pending = new ConcurrentHashMap<>();

/**
 * Runs connect attempts, including the blocking IN_SERVICE poll. Its threads are daemons, so they
 * do not by themselves keep the JVM running.
 */
private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(3, r -> {
    Thread t = new Thread(r, "ucid-svc");
    t.setDaemon(true);
    return t;
});

public static void main(String[] args) throws Exception {
    new UcidMonitorService().start();
}

/**
 * peer must be assigned before connectWithRetry(0) schedules connectOnce. HTTP starts without
 * waiting for the provider, so /monitor answers 503 until the connection is IN_SERVICE.
 */
private void start() throws Exception {
    // only the first and last characters of the password are shown
    String masked = PASS == null ? "null"
            : PASS.length() <= 2 ? "**" : PASS.charAt(0) + "**" + PASS.charAt(PASS.length() - 1);
    System.out.printf("[BOOT] TLINK=%s, USER=%s, PASS=%s, HTTP=%d, DEFAULT_WAIT_MS=%d%n",
            TLINK, USER, masked, HTTP_PORT, DEFAULT_WAIT_MS);
    peer = JtapiPeerFactory.getJtapiPeer("com.avaya.jtapi.tsapi.TsapiPeer");
    connectWithRetry(0);
    startHttp();
    Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    log("Ready: GET /monitor?station=X | GET /health");
}



/**
 * Schedules a single attempt. Retrying continues only because connectOnce schedules the next
 * attempt itself when it fails.
 */
private void connectWithRetry(long delayMs) {
    exec.schedule(this::connectOnce, delayMs, TimeUnit.MILLISECONDS);
}

private void connectOnce() {
    try {
        // Several attempts can be queued, for example by provider events and by a failed attempt.
        // This guard stops a later one from opening a second provider once one is in service.
        if (this.provider != null && this.provider.getState() == Provider.IN_SERVICE) return;
        Provider provider = peer.getProvider(TLINK + ";loginID=" + USER + ";passwd=" + PASS);
        this.provider = provider;
        provider.addObserver(this);
        int waited = 0;
        // Blocks this executor thread for up to IN_SVC_WAIT_MS; the observer is added first so
        // that state-change events during the wait are delivered.
        while (provider.getState() != Provider.IN_SERVICE && waited < (IN_SVC_WAIT_MS/250)) {
            Thread.sleep(250);
            waited++;
        }
        if (provider.getState() == Provider.IN_SERVICE) {
            log("Provider is IN_SERVICE");
        } else {
            warn("Provider not IN_SERVICE (%s)", stateName(provider.getState()));
            // The provider that did not come up is shut down and unobserved before the next
            // attempt 2 seconds later.
            safeShutdown(provider);
            connectWithRetry(2000);
        }
    } catch (Exception e) {
        warn("connectOnce error: %s", e);
        // Errors such as a rejected login or an unreachable link are retried after 3 seconds, with
        // no limit on the number of attempts.
        connectWithRetry(3000);
    }
}



private void safeShutdown(Provider p) {
    // Every error is swallowed, so a half-dead provider cannot stop the retry path.
    try { if (p != null) { p.removeObserver(this); p.shutdown(); } } catch (Throwable ignored) {}
}


// ===== ProviderObserver =====
@Override public void providerChangedEvent(ProvEv[] evs) {
    // On out-of-service or shutdown, the attached stations are forgotten and a reconnect is
    // scheduled in 2 seconds. Waiting requests keep their futures and end by timeout unless a UCID
    // still arrives.
    for (ProvEv ev : evs) {
        if (ev instanceof ProvInServiceEv) {
            log("[PROV] IN_SERVICE");
        } else if (ev instanceof ProvOutOfServiceEv || ev instanceof ProvShutdownEv) {
            warn("[PROV] %s \u2014 reconnecting", ev.getClass().getSimpleName());
            attached.clear();
            connectWithRetry(2000);
        }
    }
}



@Override public void callChangedEvent(CallEv[] evs) {
    for (CallEv ev : evs) {
        String ucid = extractUCID(ev);
        // An all-zero UCID is treated as no UCID and is skipped.
        if (ucid != null && !ucid.equals("00000000000000000000")) {
            // seenUcids only suppresses repeated log lines. Futures are completed on every event
            // that carries the UCID, not only the first.
            if (seenUcids.add(ucid)) {
                log("[UCID] %s (from %s)", ucid, ev.getClass().getSimpleName());
            }
            Set<String> stations = stationsInEvent(ev);
            for (String st : stations) {
                // Each waiting future of each attached station on the call receives the same UCID.
                // A future that is already done keeps its first value.
                for (CompletableFuture<String> f : pending.getOrDefault(st, Set.of())) {
                    if (!f.isDone()) f.complete(ucid);
                }
            }
        }
    }
}

/**
 * Returns only the address names that are currently in attached. Any exception ends the scan and
 * returns whatever was collected so far.
 */
private Set<String> stationsInEvent(CallEv ev) {
    Set<String> out = new HashSet<>();
    try {
        Call call = ev.getCall();
        if (call == null) return out;
        Connection[] conns = call.getConnections();
        if (conns == null) return out;
        for (Connection c : conns) {
            Address addr = c.getAddress();
            if (addr == null) continue;
            String n = addr.getName();
            if (n != null && attached.containsKey(n)) out.add(n);
        }
    } catch (Throwable ignored) {}
    return out;
}

/**
 * Tries four sources in order: the event as LucentV5CallInfo, the call as LucentV5CallInfo, a
 * reflective getUCID() on the event, then on the call. With a null call, the last reflective try
 * fails inside its own catch, so the result is null.
 */
private String extractUCID(CallEv ev) {
    try {
        if (ev instanceof LucentV5CallInfo) {
            return ((LucentV5CallInfo) ev).getUCID();
        }
        Call call = ev.getCall();
        if (call instanceof LucentV5CallInfo) {
            return ((LucentV5CallInfo) call).getUCID();
        }
        try {
            java.lang.reflect.Method m = ev.getClass().getMethod("getUCID");
            Object r = m.invoke(ev);
            if (r != null) return r.toString();
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m2 = call.getClass().getMethod("getUCID");
            Object r2 = m2.invoke(call);
            if (r2 != null) return r2.toString();
        } catch (Throwable ignored) {}
        return null;
    } catch (Throwable t) {
        return null;
    }
}


// ===== HTTP Server =====
private void startHttp() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
    server.createContext("/monitor", this::handleMonitor);
    server.createContext("/health", this::handleHealth);
    // Each /monitor request holds a handler thread for up to its timeout, and a cached pool lets
    // many such waits overlap.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
}

/**
 * Status codes are 405 for a non-GET method, 400 without a station, 503 when the monitor cannot be
 * attached, 200 with the UCID, 202 on timeout and 500 on other wait errors. For example,
 * /monitor?station=1001&timeout=3000 waits up to 3000 ms, and a non-numeric timeout silently falls
 * back to DEFAULT_WAIT_MS.
 */
private void handleMonitor(HttpExchange ex) throws IOException {
    if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
        send(ex, 405, jsonMsg("Only GET allowed"));
        return;
    }
    Map<String,String> q = parseQuery(ex.getRequestURI().getRawQuery());
    String station = q.get("station");
    long timeoutMs = DEFAULT_WAIT_MS;
    try {
        if (q.containsKey("timeout")) timeoutMs = Long.parseLong(q.get("timeout"));
    } catch (Exception ignored) {}

    if (station == null || station.isEmpty()) {
        send(ex, 400, jsonMsg("Missing 'station'"));
        return;
    }

    try {
        // Attaching comes before registering the future, so a failure here leaves nothing in
        // pending to clean up.
        ensureMonitor(station);
    } catch (Exception e) {
        send(ex, 503, "{ \"ok\": false, \"error\": " + jsonString("Provider not ready: " + e.getMessage()) + " }");
        return;
    }

    CompletableFuture<String> f = new CompletableFuture<>();
    pending.computeIfAbsent(station, k -> ConcurrentHashMap.newKeySet()).add(f);
    String ucid = null;
    int status = 200;
    String body;

    try {
        ucid = f.get(timeoutMs, TimeUnit.MILLISECONDS);
        body = "{ \"ok\": true, \"station\": " + jsonString(station) + ", \"ucid\": " + jsonString(ucid) + ", \"timeoutMs\": " + timeoutMs + " }";
    } catch (TimeoutException te) {
        status = 202; // Accepted; no UCID yet
        body = "{ \"ok\": false, \"station\": " + jsonString(station) + ", \"error\": \"timeout\", \"waitMs\": " + timeoutMs + " }";
    } catch (Exception ex2) {
        status = 500;
        body = "{ \"ok\": false, \"station\": " + jsonString(station) + ", \"error\": " + jsonString(ex2.toString()) + " }";
    } finally {
        // The lambda parses as (s.remove(f) && s.isEmpty()) ? null : s, and returning null removes
        // the mapping. For example, with two waiters on 1001, the first to finish leaves one
        // future and the observer stays attached. The second empties the set, the entry is removed
        // and detachMonitor runs. A missing entry also yields null.
        if (pending.computeIfPresent(station, (k, s) -> s.remove(f) && s.isEmpty() ? null : s) == null) detachMonitor(station);
    }

    send(ex, status, body);
}

private void handleHealth(HttpExchange ex) throws IOException {
    // A provider that is still null is reported as SHUTDOWN. The endpoint accepts any method.
    String st = stateName(provider != null ? provider.getState() : Provider.SHUTDOWN);
    String attachedList = attached.keySet().stream().sorted().map(UcidMonitorService::jsonString).collect(Collectors.joining(", "));
    String body = "{ \"providerState\": " + jsonString(st) + ", \"attached\": [" + attachedList + "] }";
    send(ex, 200, body);
}

// ===== Monitoring control =====
private void ensureMonitor(String station) throws Exception {
    // The exception message ends up in the 503 body of /monitor. getAddress can also throw for a
    // station the provider rejects, which gives the same 503 path.
    Provider p = this.provider;
    if (p == null || p.getState() != Provider.IN_SERVICE) {
        throw new IllegalStateException("Provider not IN_SERVICE");
    }
    if (attached.containsKey(station)) return;
    Address addr = p.getAddress(station);
    addr.addCallObserver(this);
    attached.put(station, addr);
    log("Monitoring station %s", station);
}

private void detachMonitor(String station) {
    // Removing from the map first means only one caller gets the Address back and removes the
    // observer.
    Address addr = attached.remove(station);
    if (addr != null) {
        try { addr.removeCallObserver(this); } catch (Throwable ignored) {}
        log("Detached monitor %s", station);
    }
}

// ===== Utils =====
private static Map<String,String> parseQuery(String q) {
    // Splits on '&' and then on the first '='. A key without '=' maps to "", a repeated key keeps
    // its last value, and a pair that fails to decode is dropped. For example, "station=1001&x"
    // gives {station=1001, x=}.
    Map<String,String> out = new HashMap<>();
    if (q == null || q.isEmpty()) return out;
    for (String part : q.split("&")) {
        int i = part.indexOf('=');
        String k = i >= 0 ? part.substring(0, i) : part;
        String v = i >= 0 ? part.substring(i+1) : "";
        try { out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")); } catch (Exception ignored) {}
    }
    return out;
}

private void send(HttpExchange ex, int code, String body) throws IOException {
    byte[] data = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    // The Content-Length is the UTF-8 byte count, not the character count, so non-ASCII text is
    // framed correctly. Closing the body stream ends the exchange.
    ex.sendResponseHeaders(code, data.length);
    try (OutputStream os = ex.getResponseBody()) {
        os.write(data);
    }
}

private static String jsonString(String s) {
    // Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
    // For example, a"b becomes "a\"b".
    String esc = s.replace("\\", "\\\\").replace("\"", "\\\"");
    return "\"" + esc + "\"";
}

private static String jsonMsg(String msg) {
    return "{ \"message\": " + jsonString(msg) + " }";
}

private static String stateName(int s) {
    switch (s) {
        case Provider.IN_SERVICE: return "IN_SERVICE";
        case Provider.OUT_OF_SERVICE: return "OUT_OF_SERVICE";
        case Provider.SHUTDOWN: return "SHUTDOWN";
        // Any code other than the three known states is shown with its number, for example
        // UNKNOWN(7).
        default: return "UNKNOWN(" + s + ")";
    }
}

private static void log(String fmt, Object... args) {
    System.out.printf("[%s] %s%n", ts(), String.format(fmt, args));
}

private static void warn(String fmt, Object... args) {
    System.out.printf("[%s][WARN] %s%n", ts(), String.format(fmt, args));
}

private static String ts() {
    // ZonedDateTime.toString gives an ISO-8601 timestamp with offset and zone ID.
    return ZonedDateTime.now().toString();
}

/**
 * Run from the shutdown hook. shutdownNow also cancels any reconnect attempt that is still
 * scheduled.
 */
private void shutdown() {
    warn("Shutting down...");
    try {
        if (provider != null) {
            provider.shutdown();
        }
    } catch (Throwable ignored) {}
    exec.shutdownNow();
}

}
