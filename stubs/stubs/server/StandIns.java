/*
 * Stands in for every server the app calls, as one HTTPS server on 127.0.0.1:443, or the loopback
 * address -Dstubs.address names (the app's URLs carry no port), that hands each request, by its
 * Host header and path, to CloudService (books-cloud.example, books.example/cloudstorage/,
 * payments.example, cloud-books.example), Announcements (books.example/announcements/),
 * VersionPolicy (app-host.example), DiagnosticsReceiver (reader.example) or OpdsCatalog
 * (opds.example and the built-in catalog hosts). The app reaches it through the hosts file
 * stubs/hosts (-Djdk.net.hosts.file) and trusts it through the trust store stubs/make-tls.sh makes
 * (-Djavax.net.ssl.trustStore and -Djavax.net.ssl.trustStorePassword); its own key is server.p12
 * beside that trust store, under the same password. Tests call start, which does nothing while it
 * runs, and read the outbox; main runs it from a command line.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /**
     * Robolectric loads this class once per sandbox, and every copy would bind port 443. A running
     * copy leaves a Handler on this JVM-wide logger whose close stops it, so the copy that starts
     * later takes the port over.
     */
    private static final Logger OWNER = Logger.getLogger(StandIns.class.getName());
    private static StandIns running;

    private final HttpsServer server;
    private final ExecutorService threads;
    private final Handler handover;
    private final CloudService cloud = new CloudService();
    private final Announcements announcements = new Announcements();
    private final DiagnosticsReceiver diagnostics = new DiagnosticsReceiver();
    private final OpdsCatalog catalog = new OpdsCatalog();

    private StandIns() throws IOException, GeneralSecurityException {
        Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(trust.resolveSibling("server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        for (Handler previous : OWNER.getHandlers()) {
            OWNER.removeHandler(previous);
            previous.close();
        }
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::exchange);
        server.start();
        handover = new Handler() {
            @Override public void publish(LogRecord record) {}
            @Override public void flush() {}
            @Override public void close() { stop(); }
        };
        OWNER.addHandler(handover);
    }

    /** Starts the stand-ins unless they run already. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (running == null) running = new StandIns();
    }

    public static synchronized void stop() {
        if (running == null) return;
        OWNER.removeHandler(running.handover);
        running.server.stop(0);
        running.threads.shutdownNow();
        running = null;
    }

    /** The mails the cloud service has sent, oldest first. */
    public static synchronized List<Mail> outbox() {
        return running.cloud.outbox();
    }

    /**
     * Runs the stand-ins until the process ends. Optional arguments: the minimum version code the
     * version policy answers, then the latest one.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            VersionPolicy.set(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        }
        start();
        System.out.println("Stand-in servers listen on https://" + System.getProperty("stubs.address", "127.0.0.1") + ":443");
        Thread.currentThread().join();
    }

    static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Reply route(Call call) throws Exception {
        return switch (call.host()) {
            case "books.example" -> call.path().startsWith("/announcements/")
                ? announcements.handle(call) : cloud.handle(call);
            case "books-cloud.example", "payments.example", "cloud-books.example" -> cloud.handle(call);
            case "app-host.example" -> VersionPolicy.handle(call);
            case "reader.example" -> diagnostics.handle(call);
            case "opds.example", "www.gutenberg.org", "ru.anarchistlibraries.net",
                 "theanarchistlibrary.org" -> catalog.handle(call);
            default -> Reply.missing();
        };
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Call call = new Call(exchange.getRequestMethod(),
                host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT),
                exchange.getRequestURI().getPath(), Call.fields(exchange.getRequestURI().getRawQuery()),
                type == null ? "" : type, exchange.getRequestBody().readAllBytes());
            Reply reply;
            try {
                reply = route(call);
            } catch (Exception exception) {
                reply = Reply.text(500, exception.toString());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }
}
