// Stand-in for Avaya's JTAPI client (TsapiPeer), the AE Services link and the switch behind it. No real link is made:
// an HTTP control server on 127.0.0.1 (port: system property tsapi.stub.port, default 4721) stands in for the phones
// and the link: GET /call?from=A&to=B places a call, GET /down drops the link, GET /up brings it back.
package com.avaya.jtapi.tsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.JtapiPeer;
import javax.telephony.Provider;
import javax.telephony.ProviderObserver;
import javax.telephony.events.CallEv;
import javax.telephony.events.ProvEv;
import javax.telephony.events.ProvInServiceEv;
import javax.telephony.events.ProvOutOfServiceEv;
import javax.telephony.events.ProvShutdownEv;

public class TsapiPeer implements JtapiPeer {
    private static final int NODE = 1;
    private static final long IN_SERVICE_DELAY_MS = 300;

    private final Map<String, Station> stations = new ConcurrentHashMap<>();
    private final List<StubProvider> providers = new CopyOnWriteArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile boolean linkUp = true;

    public TsapiPeer() throws IOException {
        int port = Integer.getInteger("tsapi.stub.port", 4721);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/call", this::handleCall);
        server.createContext("/down", ex -> {
            linkUp = false;
            for (StubProvider p : providers) {
                if (p.state == Provider.IN_SERVICE) p.change(Provider.OUT_OF_SERVICE, new ProvOutOfServiceEv());
            }
            reply(ex, 200, "down");
        });
        server.createContext("/up", ex -> {
            linkUp = true;
            reply(ex, 200, "up");
        });
        server.start();
    }

    @Override
    public Provider getProvider(String providerString) {
        // While the link is down this stub throws IllegalStateException, whereas JTAPI's
        // JtapiPeer.getProvider declares ProviderUnavailableException when it cannot supply a
        // provider.
        if (!linkUp) throw new IllegalStateException("AE Services link is down");
        StubProvider p = new StubProvider();
        providers.add(p);
        Thread t = new Thread(() -> {
            try { Thread.sleep(IN_SERVICE_DELAY_MS); } catch (InterruptedException e) { return; }
            if (linkUp && p.state == Provider.OUT_OF_SERVICE) p.change(Provider.IN_SERVICE, new ProvInServiceEv());
        }, "tsapi-stub-provider");
        t.setDaemon(true);
        t.start();
        return p;
    }

    private void handleCall(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        String from = q.get("from"), to = q.get("to");
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            reply(ex, 400, "from and to are required");
            return;
        }
        Station a = station(from), b = station(to);
        String ucid = String.format("%05d%05d%010d", NODE, sequence.incrementAndGet() % 100000,
                System.currentTimeMillis() / 1000);
        CallEv ev = new CallEv(new StubCall(ucid, a, b));
        Set<CallObserver> observers = new LinkedHashSet<>(a.observers);
        observers.addAll(b.observers);
        for (CallObserver o : observers) o.callChangedEvent(new CallEv[] { ev });
        reply(ex, 200, ucid);
    }

    private Station station(String name) {
        return stations.computeIfAbsent(name, Station::new);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private final class StubProvider implements Provider {
        private final List<ProviderObserver> observers = new CopyOnWriteArrayList<>();
        private volatile int state = OUT_OF_SERVICE;

        private void change(int newState, ProvEv ev) {
            state = newState;
            for (ProviderObserver o : observers) o.providerChangedEvent(new ProvEv[] { ev });
        }

        @Override public int getState() { return state; }
        @Override public void addObserver(ProviderObserver observer) { observers.add(observer); }
        @Override public void removeObserver(ProviderObserver observer) { observers.remove(observer); }
        @Override public Address getAddress(String name) { return station(name); }
        @Override public void shutdown() { change(SHUTDOWN, new ProvShutdownEv()); }
    }

    private static final class Station implements Address {
        private final String name;
        private final Set<CallObserver> observers = new CopyOnWriteArraySet<>();

        Station(String name) { this.name = name; }

        @Override public String getName() { return name; }
        @Override public void addCallObserver(CallObserver observer) { observers.add(observer); }
        @Override public void removeCallObserver(CallObserver observer) { observers.remove(observer); }
    }

    private static final class StubCall implements Call, LucentV5CallInfo {
        private final String ucid;
        private final Connection[] connections;

        StubCall(String ucid, Address a, Address b) {
            this.ucid = ucid;
            this.connections = new Connection[] { () -> a, () -> b };
        }

        @Override public Connection[] getConnections() { return connections; }
        @Override public String getUCID() { return ucid; }
    }
}
