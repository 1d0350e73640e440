/*
 * Runs end-to-end tests that start the compiled service in a separate JVM for each test and drive
 * it with the JDK HttpClient on two ports: the service's own port for /monitor and /health, and
 * the telephony peer's control port for placing calls and dropping or restoring the link. Settings
 * come from a properties file written into a per-test temporary directory, plus system properties
 * on the command line. Checks read only HTTP answers and the service's log file, and they poll
 * through await because the process and its event handling run asynchronously. start must finish
 * before a test body runs: the log must show Ready and health must report IN_SERVICE. stop kills
 * the process after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the service as its own process, as the README starts it, with the stand-in link, and drives it over HTTP. */
class UcidMonitorServiceTest {
    /**
     * One client serves blocking send and asynchronous sendAsync calls, so a held-open /monitor
     * request can run while the test issues others.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * JUnit makes a fresh directory per test; it holds the properties file and the logs folder
     * that the service writes to.
     */
    @TempDir Path dir;
    private Process service;
    /**
     * port is passed to the service as http.port, and stubPort to the peer's control server as
     * tsapi.stub.port.
     */
    private int port, stubPort;

    @BeforeEach
    void start() throws Exception {
        // freePort closes its socket before returning, so the number is only likely to be free
        // when the child process binds it.
        port = freePort();
        stubPort = freePort();
        launch("");
        // Ready only shows that the HTTP server is up; the peer reports IN_SERVICE after a delay,
        // so without this wait a test could see OUT_OF_SERVICE first.
        await(() -> health().contains("IN_SERVICE"));
    }

    /**
     * settings is appended after the fixed lines, so a test can add keys such as
     * in.service.wait.ms.
     */
    private void launch(String settings) throws Exception {
        Path config = dir.resolve("test.properties");
        Files.writeString(config, "user=file-user\npass=secret\nlog.console=false\n" + settings);
        // Uses the JVM that runs the tests and loads the service from target/classes, so the main
        // code must be compiled first; output is discarded, so the log file under dir is the only
        // record the checks read.
        service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "-Dconfig=" + config, "-Dhttp.port=" + port,
                "-Dtsapi.stub.port=" + stubPort, "-Dlog.dir=" + dir.resolve("logs"), "UcidMonitorService")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks up to await's 15 s limit, so a service that fails to start shows up here as an
        // AssertionError.
        awaitLog("Ready");
    }

    @AfterEach
    void stop() {
        // Kills the process without a graceful shutdown; sigtermShutsDown uses destroy to test the
        // graceful path.
        service.destroyForcibly();
    }

    @Test
    void startLogsBootLineWithFileSettingAndMaskedPassword() throws Exception {
        String log = log();
        // TLINK is not in the written file, so its value must come from the service's default; for
        // pass=secret the expected text keeps the first and last characters with two asterisks
        // between.
        assertTrue(log.contains("[BOOT] TLINK=AVAYA#CM#CSTA#AES01, USER=file-user, PASS=s**t, HTTP=" + port), log);
        assertTrue(log.contains("Ready: GET /monitor?station=X | GET /health"), log);
    }

    @Test
    void healthListsWatchedStation() throws Exception {
        // Before any monitor request the attached list is empty, and the JSON must match this
        // exact spacing.
        assertEquals("{ \"providerState\": \"IN_SERVICE\", \"attached\": [] }", health());
        // The future is not awaited: the request stays open for up to 3000 ms while health is
        // polled.
        monitorAsync("1001", 3000);
        await(() -> health().contains("[\"1001\"]"));
    }

    @Test
    void monitorAnswersWithUcidOfNextCall() throws Exception {
        // Sent asynchronously because /monitor holds its response until a call reaches the station
        // or the 5000 ms timeout passes.
        CompletableFuture<HttpResponse<String>> monitor = monitorAsync("1001", 5000);
        // The call must come after the service watches 1001, because the peer notifies only the
        // observers registered when the call is placed, so an earlier call would be lost.
        awaitWatched("1001");
        // The peer notifies observers of both stations and only 1001 is watched; the reply body is
        // the UCID.
        String ucid = get(stubPort, "/call?from=2000&to=1001").body();
        // The peer formats the UCID as a 5-digit node, a 5-digit sequence and 10 digits of epoch
        // seconds, 20 digits in all, for example 00001, then 00001 for the first call, then the
        // seconds.
        assertTrue(ucid.matches("\\d{20}"), ucid);
        HttpResponse<String> res = monitor.get(5, TimeUnit.SECONDS);
        assertEquals(200, res.statusCode());
        assertTrue(res.body().contains("\"ucid\": \"" + ucid + "\""), res.body());
        // Polled rather than read once, so the test does not depend on the log line being on disk
        // before the reply arrives.
        awaitLog("[UCID] " + ucid);
        // After answering, the service stops watching 1001, so health returns to an empty list.
        await(() -> health().contains("\"attached\": []"));
    }

    @Test
    void concurrentMonitorsKeepTheirWaitsAndLeaveHealthFree() throws Exception {
        CompletableFuture<HttpResponse<String>> first = monitorAsync("1001", 10000);
        awaitWatched("1001");
        // A second wait on the same station ends on its own 200 ms timeout with 202, while the
        // first request keeps its 10 s wait.
        assertEquals(202, get(port, "/monitor?station=1001&timeout=200").statusCode());
        monitorAsync("1002", 10000);
        monitorAsync("1003", 10000);
        // Waits on the log instead of health because health is what the next assertion checks.
        awaitLog("Monitoring station 1003");
        // Bounded to 3 s: with three /monitor requests held open, health must still answer, so a
        // service whose request handling is blocked by pending waits fails here.
        assertEquals("{ \"providerState\": \"IN_SERVICE\", \"attached\": [\"1001\", \"1002\", \"1003\"] }",
                http.sendAsync(HttpRequest.newBuilder(uri(port, "/health")).build(), HttpResponse.BodyHandlers.ofString())
                        .get(3, TimeUnit.SECONDS).body());
        String ucid = get(stubPort, "/call?from=2000&to=1001").body();
        // The first request is still open after the others and receives the UCID of the call to
        // 1001.
        assertTrue(first.get(5, TimeUnit.SECONDS).body().contains(ucid));
    }

    @Test
    void monitorRefusals() throws Exception {
        HttpResponse<String> post = http.send(HttpRequest.newBuilder(uri(port, "/monitor?station=1001"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // A non-GET method gets 405, and a request without station gets 400.
        assertEquals(405, post.statusCode());
        assertEquals(400, get(port, "/monitor").statusCode());
        // A timeout is not an error status: the service answers 202 with an error field in the
        // JSON.
        HttpResponse<String> timeout = get(port, "/monitor?station=1001&timeout=200");
        assertEquals(202, timeout.statusCode());
        assertTrue(timeout.body().contains("\"error\": \"timeout\""), timeout.body());
    }

    @Test
    void reconnectsAfterLinkComesBack() throws Exception {
        get(stubPort, "/down");
        // Read once without polling, because the peer's /down handler moves each IN_SERVICE
        // provider to OUT_OF_SERVICE and notifies observers before it replies.
        assertTrue(health().contains("OUT_OF_SERVICE"));
        // While the provider is down, /monitor refuses with 503 rather than waiting out its 200
        // ms.
        assertEquals(503, get(port, "/monitor?station=1001&timeout=200").statusCode());
        awaitLog("[PROV] ProvOutOfServiceEv \u2014 reconnecting");
        // The peer's getProvider throws while the link is down, so at least one reconnect attempt
        // fails and is logged.
        awaitLog("connectOnce error");
        get(stubPort, "/up");
        // A new provider reaches IN_SERVICE only after the next connect attempt and the peer's
        // delay, so this is polled.
        await(() -> health().contains("\"IN_SERVICE\""));
        CompletableFuture<HttpResponse<String>> monitor = monitorAsync("1001", 5000);
        awaitWatched("1001");
        // Here the watched station is the caller (from=1001), which shows that events reach the
        // observers of either end.
        String ucid = get(stubPort, "/call?from=1001&to=2000").body();
        assertTrue(monitor.get(5, TimeUnit.SECONDS).body().contains(ucid));
    }

    @Test
    void connectThatTimesOutRetriesOnce() throws Exception {
        // Waits for the exit so the log file can be deleted and the port reused; deleting the log
        // makes the count below cover only the new instance.
        service.destroyForcibly().waitFor();
        Files.delete(dir.resolve("logs").resolve("ucid-service.log"));
        launch("in.service.wait.ms=0\n");
        // During 4.5 s with in.service.wait.ms=0, at most three "Provider not IN_SERVICE" lines
        // may appear, so a tight retry loop fails the test.
        Thread.sleep(4500);
        assertTrue(log().lines().filter(l -> l.contains("Provider not IN_SERVICE")).count() <= 3, log());
    }

    @Test
    void sigtermShutsDown() throws Exception {
        // destroy asks for normal termination (SIGTERM on Unix), unlike destroyForcibly, so the
        // service's shutdown path can run and write its log line.
        service.destroy();
        assertTrue(service.waitFor(10, TimeUnit.SECONDS));
        assertTrue(log().contains("Shutting down..."), log());
    }

    private CompletableFuture<HttpResponse<String>> monitorAsync(String station, long timeoutMs) {
        // timeoutMs goes in the query so the service's wait is bounded; the future completes with
        // whatever status the service answers.
        return http.sendAsync(HttpRequest.newBuilder(uri(port, "/monitor?station=" + station + "&timeout=" + timeoutMs))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Waits until /health lists the station, then a little longer, as /monitor registers its wait just after. */
    private void awaitWatched(String station) throws Exception {
        await(() -> health().contains("\"" + station + "\""));
        Thread.sleep(100);
    }

    private String health() throws Exception {
        return get(port, "/health").body();
    }

    private HttpResponse<String> get(int p, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(uri(p, path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(int p, String path) {
        return URI.create("http://127.0.0.1:" + p + path);
    }

    private String log() throws IOException {
        Path file = dir.resolve("logs").resolve("ucid-service.log");
        // Returns empty text until the service creates the file, so awaitLog simply keeps polling.
        return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }

    private void awaitLog(String text) throws Exception {
        await(() -> log().contains(text));
    }

    /**
     * Unlike Supplier, ok may throw, so checks can call the HTTP and file helpers directly.
     */
    private interface Check { boolean ok() throws Exception; }

    /**
     * Polls every 100 ms for about 15 s; an IOException such as a refused connection counts as not
     * yet, but any other exception ends the wait at once.
     */
    private static void await(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (IOException notYet) {
                // the service is not listening yet
            }
            // Checked after each attempt, so the condition gets one last try past the deadline
            // before the test fails.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            Thread.sleep(100);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; try-with-resources closes the socket on return so
        // the service can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
