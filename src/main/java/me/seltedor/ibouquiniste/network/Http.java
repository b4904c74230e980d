/*
 * Performs HTTPS requests over HttpURLConnection with fixed timeouts, manual redirect handling,
 * response size caps and a shared cancellation counter. The text, form and download entry points
 * first capture the counter value. They then call open, which follows redirects and hands back a
 * connection whose status is 2xx. Each caller reads the body through copy and then releases the
 * connection. Every connection is kept in a concurrent set until it is released, so cancelRequests
 * can bump the counter and disconnect them from another thread. Any request whose captured token
 * no longer matches then reports Cancelled, and each operation is traced through a DetailLog span.
 */
package me.seltedor.ibouquiniste.network;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.seltedor.ibouquiniste.core.DetailLog;

public class Http {
    /**
     * open calls write on every connection attempt made with a non-null body, so an implementation
     * must be able to write its payload more than once.
     */
    public interface Body { void write(OutputStream output) throws IOException; }
    /**
     * open throws this for any final status outside 200–299, after redirects are handled; code
     * keeps the status, for example 404.
     */
    public static final class Status extends IOException { public final int code; public Status(int code){ super("Server returned HTTP " + code); this.code=code; } }

    /**
     * Connections not yet released. open adds each one before configuring it and release removes
     * it, so cancelRequests can reach every attempt in flight.
     */
    private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * Generation counter that is only ever incremented. Each request treats any change from the
     * value it captured at its start as cancellation.
     */
    private final AtomicInteger cancellation = new AtomicInteger();
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Both values are milliseconds: 15 seconds to connect and 30 seconds between reads.
     */
    public Http() { this(15_000, 30_000); }

    public Http(final int connectTimeout, final int readTimeout) {
        // HttpURLConnection treats a zero timeout as infinite, so both values must be positive.
        if (connectTimeout <= 0 || readTimeout <= 0) {
            throw new IllegalArgumentException("Finite HTTP timeouts required");
        }
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * The counter moves before the sockets close, so a request failing on its closed socket sees a
     * changed token and reports Cancelled instead of the raw IOException. Requests that start
     * later capture the new value and are unaffected.
     */
    public void cancelRequests() {
        cancellation.incrementAndGet();
        // The concurrent key set allows release to remove entries while this loop iterates.
        for (final HttpURLConnection connection : active) release(connection);
    }

    private void release(final HttpURLConnection connection) {
        active.remove(connection);
        connection.disconnect();
    }

    /**
     * Overridable hook for supplying the connection. The cast relies on open allowing only https
     * URLs.
     */
    protected HttpURLConnection createConnection(final URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    public String text(final String url) throws IOException {
        // Responses are capped at 4 * 1024 * 1024 = 4,194,304 bytes.
        return request(url, "GET", null, null, 4 * 1024 * 1024);
    }

    public String form(final String url, final Map<String, String> values) throws IOException {
        // The form is encoded once up front, so the Body lambda writes identical bytes on every
        // call.
        final byte[] payload = query(values).getBytes(StandardCharsets.UTF_8);
        return request(url, "POST",
                "application/x-www-form-urlencoded; charset=UTF-8",
                out -> out.write(payload),
                4 * 1024 * 1024);
    }

    public String request(final String url, final String method, final String contentType, final Body body, final int maxBytes) throws IOException {
        // Captured before open runs, so a cancelRequests during connect, upload, redirect or read
        // is detected either in open or below.
        final int token = cancellation.get();
        try (final DetailLog.Span span = DetailLog.begin(DetailLog.Op.HTTP)) {
            span.route(HttpDiagnostics.route(url));
            span.emit(DetailLog.Stage.START, Map.of(DetailLog.Field.KIND,
                    method.equals("GET") ? 0L : method.equals("POST") ? 1L : 2L));
            final HttpURLConnection connection = open(url, method, contentType, body, span);
            span.stage(DetailLog.Stage.READ);
            final String response;
            try {
                try (final InputStream input = connection.getInputStream();
                        final ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    copy(input, output, maxBytes);
                    // A cancellation that raced a fully completed read still discards the body.
                    if (token != cancellation.get()) throw new Cancelled();
                    // Decoded as UTF-8 whatever charset the server declares.
                    response = output.toString(StandardCharsets.UTF_8.name());
                    if (DetailLog.enabled()) {
                        span.reply(HttpDiagnostics.reply(HttpDiagnostics.route(url), response), output.size());
                    }
                } catch (final IOException e) {
                    // A failure that occurs after the token changed, such as from the socket
                    // closed by cancelRequests, is reported as Cancelled.
                    final IOException failure = token != cancellation.get() ? new Cancelled() : e;
                    span.fail(failure);
                    throw failure;
                } catch (final RuntimeException e) {
                    span.fail(e);
                    throw e;
                }
            } catch (final Throwable t) {
                release(connection);
                throw t;
            }
            release(connection);
            span.success();
            return response;
        }
    }

    public void download(final String url, final OutputStream output) throws IOException {
        download(url, output, (done, total) -> {});
    }

    public void download(final String url, final OutputStream output, final Progress progress) throws IOException {
        final int token = cancellation.get();
        try (final DetailLog.Span span = DetailLog.begin(DetailLog.Op.DOWNLOAD)) {
            span.route(DetailLog.Route.CONTENT);
            // identityEncoding is true, so the bytes read are the raw body that Content-Length
            // describes, and that length is passed to progress.
            final HttpURLConnection connection = open(url, "GET", null, null, span, true);
            span.stage(DetailLog.Stage.READ);
            try {
                // Only the input is closed here; the caller's output stream stays open and remains
                // the caller's to close.
                try (final InputStream input = connection.getInputStream()) {
                    // Capped at 256L * 1024 * 1024 = 268,435,456 bytes. The total is -1 when the
                    // server sends no length.
                    copy(input, output, 256L * 1024 * 1024, progress, connection.getContentLengthLong());
                    if (token != cancellation.get()) throw new Cancelled();
                    // Math.max clamps any negative length to -1. The body itself goes only to the
                    // caller's stream and is never logged.
                    span.reply(DetailLog.Reply.OMITTED_PRIVATE, Math.max(-1, connection.getContentLengthLong()));
                } catch (final IOException e) {
                    final IOException failure = token != cancellation.get() ? new Cancelled() : e;
                    span.fail(failure);
                    throw failure;
                } catch (final RuntimeException e) {
                    span.fail(e);
                    throw e;
                }
            } catch (final Throwable t) {
                release(connection);
                throw t;
            }
            release(connection);
            span.success();
        }
    }

    /**
     * Entry point for subclasses that skips tracing: with a null span, open makes no span calls.
     */
    protected HttpURLConnection open(final String url, final String method, final String contentType, final Body body) throws IOException {
        return open(url, method, contentType, body, null);
    }

    private HttpURLConnection open(final String url, final String method, final String contentType,
                                   final Body body, final DetailLog.Span span) throws IOException {
        return open(url, method, contentType, body, span, false);
    }

    private HttpURLConnection open(final String url, final String method, final String contentType,
                                   final Body body, final DetailLog.Span span,
                                   final boolean identityEncoding) throws IOException {
        try {
            URL current = new URL(url);
            final int token = cancellation.get();
            // Attempt 0 is the first request, so at most five redirects are followed; a 3xx on the
            // sixth attempt ends the loop with Too many redirects.
            for (int redirect = 0; redirect < 6; redirect++) {
                // Every hop, redirects included, goes through CloudPlatform.request, and the URL
                // it returns is the one that is validated and connected.
                final URL target = new URL(CloudPlatform.request(current.toString()));
                if (Thread.currentThread().isInterrupted() || token != cancellation.get()) throw new Cancelled();
                // Every hop must use https and carry no user info, or the request fails before
                // connecting.
                if (!target.getProtocol().equals("https") || target.getUserInfo() != null) {
                    throw new IOException("Only HTTPS URLs without embedded credentials are allowed");
                }
                if (span != null) span.stage(DetailLog.Stage.CONNECT);
                final HttpURLConnection connection = createConnection(target);
                // Registered before any configuration so a concurrent cancelRequests can
                // disconnect it. The inner catch releases it if any later step fails.
                active.add(connection);
                try {
                    // Checked again after registration, so a cancel that ran just before add is
                    // still observed.
                    if (Thread.currentThread().isInterrupted() || token != cancellation.get()) throw new Cancelled();
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    // This loop follows redirects itself so that each hop passes the same checks.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod(method);
                    // Downloads request the body without content encoding.
                    if (identityEncoding) connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent", "iBouquiniste-Android/0.1");
                    if (body != null) {
                        if (span != null) span.stage(DetailLog.Stage.WRITE);
                        connection.setDoOutput(true);
                        // Chunked streaming sends the body without buffering it first to learn its
                        // length.
                        connection.setChunkedStreamingMode(32 * 1024);
                        connection.setRequestProperty("Content-Type", contentType);
                        try (final OutputStream upload = connection.getOutputStream()) {
                            // The counting wrapper is used only when tracing is on. Its count is
                            // emitted even when write throws.
                            if (span == null || !DetailLog.enabled()) {
                                body.write(upload);
                            } else {
                                final CountingOutput counted = new CountingOutput(upload);
                                try { body.write(counted); }
                                finally { span.emit(DetailLog.Stage.WRITE,
                                        Map.of(DetailLog.Field.REQUEST_BYTES, counted.count)); }
                            }
                        }
                    }
                    if (span != null) span.stage(DetailLog.Stage.WAIT_RESPONSE);
                    // Sends the request if it has not gone yet and blocks for the status line,
                    // within the configured timeouts.
                    final int code = connection.getResponseCode();
                    if (span != null) span.emit(DetailLog.Stage.RESPONSE, Map.of(
                            DetailLog.Field.HTTP_STATUS, (long) code,
                            DetailLog.Field.REDIRECTS, (long) redirect));
                    if (code >= 300 && code < 400) {
                        if (span != null) span.stage(DetailLog.Stage.REDIRECT);
                        // A non-GET request is never replayed, because its body has already been
                        // sent.
                        if (!method.equals("GET")) throw new IOException("Unexpected redirect during upload");
                        final String location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException("Invalid redirect");
                        final URL next = new URL(target, location);
                        if (target.getQuery() != null && !target.getHost().equals(next.getHost())) {
                            throw new IOException("Cross-host redirect of private request blocked");
                        }
                        // Released before the next hop; current keeps the unprocessed URL, which
                        // the next iteration passes through CloudPlatform.request again.
                        release(connection);
                        current = next;
                        continue;
                    }
                    // 1xx and any other status outside 200–299 become Status.
                    if (code < 200 || code >= 300) throw new Status(code);
                    // The caller takes over the connection, and it stays in active until the
                    // caller releases it.
                    return connection;
                } catch (final IOException | RuntimeException e) {
                    release(connection);
                    // Cancellation takes precedence over whatever error the closed connection
                    // produced.
                    if (token != cancellation.get()) throw new Cancelled();
                    throw e;
                }
            }
            throw new IOException("Too many redirects");
        } catch (final IOException | RuntimeException e) {
            if (span != null) span.fail(e);
            throw e;
        }
    }

    /**
     * Counts the bytes passed to the upload stream. Both write overloads forward straight to out,
     * so FilterOutputStream's byte-by-byte array write never runs and each byte is counted once.
     */
    private static final class CountingOutput extends FilterOutputStream {
        long count;
        CountingOutput(final OutputStream delegate) { super(delegate); }
        @Override public void write(final int value) throws IOException {
            out.write(value);
            count++;
        }
        @Override public void write(final byte[] buffer, final int offset,
                                    final int length) throws IOException {
            out.write(buffer, offset, length);
            count += length;
        }
    }

    /**
     * Extends InterruptedIOException, so callers catching that type also receive cancellations.
     */
    public static final class Cancelled extends InterruptedIOException {
        public Cancelled() { super("HTTP request cancelled"); }
    }

    /**
     * Joins URL-encoded key=value pairs with &, in the map's iteration order; an empty map gives
     * an empty string. For example, {q: "a b"} gives q=a+b.
     */
    public static String query(final Map<String, String> values) {
        final StringBuilder result = new StringBuilder();
        values.forEach((key, value) -> {
            if (result.length() > 0) result.append('&');
            result.append(encode(key)).append('=').append(encode(value));
        });
        return result.toString();
    }

    public static String encode(final String value) {
        // UTF-8 is always available, so the checked exception cannot occur.
        try { return URLEncoder.encode(value, StandardCharsets.UTF_8.name()); }
        catch (final UnsupportedEncodingException e) { throw new AssertionError(e); }
    }

    public static void copy(final InputStream input, final OutputStream output, final long max) throws IOException {
        // Uses no-op progress and passes -1 for an unknown total.
        copy(input, output, max, (done, total) -> {}, -1);
    }

    @FunctionalInterface public interface Progress {
        void update(long bytesDone, long totalBytes);
        default void bodyComplete() {}
    }
    public static void copy(final InputStream input, final OutputStream output,
                            final long max, final Progress progress,
                            final long totalBytes) throws IOException {
        // Reads in 32 KiB chunks.
        final byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Interruption is honoured between reads.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            total += read;
            // Checked before writing, so output never receives more than max bytes. With max at
            // 4,194,304, a 4,194,305-byte body fails on the read that crosses the limit, after at
            // most max bytes have been written.
            if (total > max) throw new IOException("Download exceeds safe size limit");
            output.write(buffer, 0, read);
            // Reports the running count after each chunk is written, together with the unchanged
            // totalBytes.
            progress.update(total, totalBytes);
        }
    }

}
