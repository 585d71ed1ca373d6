/*
 * Wraps an HTTPS JSON API rooted at a folder URL. Each call runs on a background executor, sends
 * the session cookies and a CSRF token, and posts either a parsed JSONObject or an error message
 * to callbacks on the Android main thread. Plain GET and form POST requests share one
 * single-thread worker, so they run one at a time in the order they were submitted. File uploads
 * use their own single-thread worker, guarded by a timer that disconnects idle connections, and
 * images load on a two-thread pool. The CSRF token from each JSON reply is kept for the next POST,
 * and close shuts down all the executors for good.
 */
package com.raldetia.agency;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class ApiClient {
    interface Result { void done(JSONObject json); void failed(String message); }
    interface UploadProgress { void sent(long sent, long total); void processing(); }
    interface ImageResult { void done(byte[] bytes); }
    /**
     * A single thread means each request sees the csrf value stored by the response before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService imageWorker = Executors.newFixedThreadPool(2);
    /**
     * Uploads have their own thread so a long transfer does not hold up ordinary requests;
     * uploadTimer runs their idle watchdog.
     */
    private final ExecutorService uploadWorker = Executors.newSingleThreadExecutor();
    private final java.util.concurrent.ScheduledExecutorService uploadTimer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the upload connection in flight so close can disconnect it from another thread and
     * unblock a stuck write.
     */
    private volatile HttpURLConnection activeUpload;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final CookieManager cookies;
    /**
     * Only the client that created the cookie jar clears it on close; forks share the jar and
     * leave it intact.
     */
    private final boolean ownsCookies;
    private volatile boolean closed;
    /**
     * Starts empty and is replaced whenever a response carries a "csrf" field; volatile because
     * worker threads write it and forkSession reads it.
     */
    private volatile String csrf = "";
    /**
     * Always normalized, so it ends with "/" and "api.php" can be appended directly.
     */
    private String base;

    /**
     * Accepts cookies only from the server that set them; normalize throws
     * IllegalArgumentException on a rejected URL.
     */
    ApiClient(String server) { this(server, new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER), true); }

    private ApiClient(String server, CookieManager sharedCookies, boolean ownsJar) {
        closed = false;
        base = normalize(server);
        cookies = sharedCookies;
        ownsCookies = ownsJar;
    }

    /**
     * Returns null after close. The fork shares the cookie jar but copies the current token, so
     * later token updates are not shared between the two clients.
     */
    ApiClient forkSession() {
        if (closed) return null;
        ApiClient fork = new ApiClient(base, cookies, false);
        fork.csrf = csrf;
        return fork;
    }

    static String normalize(String value) {
        String url = value.trim();
        URI uri = URI.create(url);
        if (uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || !"https".equals(uri.getScheme()))
            throw new IllegalArgumentException("Use the portal's HTTPS folder URL, ending before /api.php.");
        if (url.endsWith("api.php") || url.endsWith("index.php"))
            throw new IllegalArgumentException("Use the folder URL, without api.php or index.php.");
        if (!url.endsWith("/")) url += "/";
        return url;
    }

    String base() { return base; }
    /**
     * Queued tasks dropped by shutdownNow never run, so their callbacks are never called; running
     * tasks are interrupted, which the APK copy loop checks.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
        imageWorker.shutdownNow();
        uploadWorker.shutdownNow();
        uploadTimer.shutdownNow();
        HttpURLConnection upload = activeUpload;
        if (upload != null) upload.disconnect();
        if (ownsCookies) cookies.getCookieStore().removeAll();
    }

    private boolean sameOrigin(URL url) throws Exception {
        URL root = new URL(base);
        return root.getProtocol().equals(url.getProtocol())
                && root.getHost().equalsIgnoreCase(url.getHost())
                && root.getPort() == url.getPort();
    }

    /**
     * Automatic redirects are off so every hop goes through this method again; version headers and
     * cookies go only to the base origin.
     */
    private HttpURLConnection open(URL url) throws Exception {
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS is required.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(180_000);
        connection.setRequestProperty("Accept", "application/json");
        if (sameOrigin(url)) {
            connection.setRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
            connection.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME);
            // CookieManager.get returns ready-made request headers such as "Cookie"; their values
            // are joined with "; ".
            for (Map.Entry<String, List<String>> cookie
                    : cookies.get(url.toURI(), Collections.emptyMap()).entrySet())
                connection.setRequestProperty(
                        cookie.getKey(), String.join("; ", cookie.getValue()));
        }
        return connection;
    }

    /**
     * Set-Cookie headers from other origins are ignored.
     */
    private void receiveCookies(HttpURLConnection connection) throws Exception {
        if (sameOrigin(connection.getURL()))
            cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
    }

    /**
     * Form-style encoding, so spaces become "+".
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A null stream yields an empty array. The size is checked before each write, so the result
     * never exceeds maxBytes; the input is always closed.
     */
    private static byte[] read(InputStream input, int maxBytes) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() + count > maxBytes) throw new IOException("Response is too large.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The route goes into the query string unencoded, so callers must pass it already encoded.
     */
    void get(String route, Result callback) { request("GET", route, null, null, null, null, null, callback); }

    void postRoute(String route, Map<String, String> fields, Result callback) {
        request("POST", route, fields, null, null, null, null, callback);
    }

    /**
     * For example, post("save", …) requests api.php?route=action&action=save.
     */
    void post(String action, Map<String, String> fields, Result callback) {
        request("POST", "action&action=" + encode(action), fields, null, null, null, null, callback);
    }
    void upload(Context context, String action, Map<String, String> fields,
            String name, Uri file, Result callback) {
        upload(context, action, fields, name, file, null, callback);
    }

    /**
     * The application context is used so the queued task does not hold on to an Activity.
     */
    void upload(Context context, String action, Map<String, String> fields,
            String name, Uri file, UploadProgress progress, Result callback) {
        request("POST", "action&action=" + encode(action), fields,
                context.getApplicationContext(), name, file, progress, callback);
    }

    private void request(String method, String route, Map<String, String> fields,
            Context context, String name, Uri file, UploadProgress progress, Result callback) {
        // A non-null file always marks an upload.
        ExecutorService executor = file == null ? worker : uploadWorker;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            File tempApk = null;
            java.util.concurrent.ScheduledFuture<?> uploadWatchdog = null;
            AtomicBoolean timedOut = new AtomicBoolean(false);
            try {
                connection = open(new URL(base + "api.php?route=" + route));
                connection.setRequestMethod(method);
                byte[] body = null;
                if ("POST".equals(method)) {
                    // Copies the fields so the caller's map is not changed; the LinkedHashMap
                    // keeps their order and puts csrf last, or replaces an existing csrf key in
                    // place. POST needs non-null fields.
                    Map<String, String> form = new java.util.LinkedHashMap<>(fields);
                    form.put("csrf", csrf);
                    connection.setDoOutput(true);
                    if (file == null) {
                        StringJoiner joiner = new StringJoiner("&");
                        form.forEach((key, value) -> joiner.add(encode(key) + "=" + encode(value)));
                        body = joiner.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setRequestProperty(
                                "Content-Type", "application/x-www-form-urlencoded");
                        // Fixed-length mode sends the body unchunked with an exact Content-Length.
                        connection.setFixedLengthStreamingMode(body.length);
                    } else {
                        String mime = context.getContentResolver().getType(file);
                        String boundary = "DMA" + UUID.randomUUID()
                                .toString().replace("-", "");
                        UploadBody upload;
                        // APKs are copied to a cache file first so their size can be capped at 150
                        // MB (157,286,400 bytes) and their header checked before sending.
                        if ("apk".equals(name)) {
                            tempApk = File.createTempFile(
                                    "dma-release-", ".apk", context.getCacheDir());
                            try (InputStream input = context.getContentResolver()
                                    .openInputStream(file);
                                 OutputStream output =
                                         new java.io.FileOutputStream(tempApk)) {
                                if (input == null) throw new IOException("Unable to read the selected APK.");
                                byte[] buffer = new byte[8192];
                                long copied = 0;
                                int count;
                                while ((count = input.read(buffer)) != -1) {
                                    // Lets close, via shutdownNow, cancel a long copy.
                                    if (Thread.currentThread().isInterrupted())
                                        throw new IOException("Upload cancelled.");
                                    copied += count;
                                    if (copied > 150 * 1024 * 1024L)
                                        throw new IOException("Choose an APK no larger than 150 MB.");
                                    output.write(buffer, 0, count);
                                }
                                if (copied == 0) throw new IOException("The APK is empty.");
                            }
                            // APK files are ZIP archives, which start with "PK".
                            try (InputStream apk = new java.io.FileInputStream(tempApk)) {
                                if (apk.read() != 'P' || apk.read() != 'K')
                                    throw new IOException("Choose an Android APK file.");
                            }
                            upload = new UploadBody(boundary, form, tempApk);
                        } else {
                            // The type comes from the content resolver; a null type is rejected
                            // too.
                            if (!java.util.Arrays.asList(
                                    "image/jpeg", "image/png", "image/webp").contains(mime))
                                throw new IOException("Choose JPEG, PNG or WebP.");
                            // 5,242,880 bytes is 5 MiB for "picture" and "finished_avatar"; any
                            // other name gets 6 MiB, and read throws past the limit.
                            int imageLimit = "picture".equals(name) ? 5_242_880
                                    : "finished_avatar".equals(name) ? 5_242_880 : 6_291_456;
                            byte[] bytes = read(context.getContentResolver()
                                    .openInputStream(file), imageLimit);
                            upload = new UploadBody(boundary, form, name, mime, bytes);
                        }
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        // In fixed-length mode the bytes writeTo sends must match this length
                        // exactly, or the connection raises an error.
                        connection.setFixedLengthStreamingMode(upload.length());
                        connection.setConnectTimeout(30_000);
                        connection.setReadTimeout(300_000);
                        activeUpload = connection;
                        AtomicLong lastActivity = new AtomicLong(System.nanoTime());
                        AtomicBoolean bodyFinished = new AtomicBoolean(false);
                        HttpURLConnection liveUpload = connection;
                        // Drops the connection once it has been idle for too long.
                        uploadWatchdog = uploadTimer.scheduleAtFixedRate(() -> {
                            int maxIdleMilliseconds = bodyFinished.get()
                                    ? 300_000 : 180_000;
                            if (java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(
                                    System.nanoTime() - lastActivity.get())
                                    >= maxIdleMilliseconds) {
                                timedOut.set(true);
                                liveUpload.disconnect();
                            }
                        }, 1, 1, java.util.concurrent.TimeUnit.SECONDS);
                        int[] lastPercent = {-1};
                        try (OutputStream output = connection.getOutputStream()) {
                            upload.writeTo(output, (sent, total) -> {
                                lastActivity.set(System.nanoTime());
                                // For example, 3,000,000 of 12,000,000 bytes gives 25; progress is
                                // posted only when the percentage changes, so the UI thread gets
                                // at most 101 updates.
                                int percent = (int) (sent * 100 / total);
                                if (progress == null || percent == lastPercent[0]) return;
                                lastPercent[0] = percent;
                                ui.post(() -> progress.sent(sent, total));
                            });
                        }
                        // Resets the clock so the 300 s reply window starts when the body ends.
                        bodyFinished.set(true);
                        lastActivity.set(System.nanoTime());
                        if (progress != null) ui.post(progress::processing);
                    }
                }
                if (body != null) try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                // For 4xx and 5xx statuses the error stream may be null; read then returns nothing
                // and the JSON parse below fails.
                int status = connection.getResponseCode();
                receiveCookies(connection);
                InputStream stream = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                // Replies are capped at 2 MiB.
                byte[] responseBytes = read(stream, 2 * 1024 * 1024);
                JSONObject json;
                try {
                    json = new JSONObject(
                            new String(responseBytes, StandardCharsets.UTF_8));
                } catch (Exception malformed) {
                    throw new IOException("The agency connection is temporarily unavailable. Please try again later.");
                }
                // Keeps the previous token when the reply has none.
                csrf = json.optString("csrf", csrf);
                // Error statuses with a JSON body still reach done, so callers must check
                // http_status.
                json.put("http_status", status);
                ui.post(() -> callback.done(json));
            } catch (Exception exception) {
                String message = timedOut.get()
                        ? "The connection stopped responding." : exception.getMessage();
                // Falls back to a fixed text when the exception has no message.
                ui.post(() -> callback.failed(message == null ? "Connection failed." : message));
            } finally {
                // Runs on both success and failure, so the temporary APK never stays in the cache.
                if (tempApk != null) tempApk.delete();
                if (uploadWatchdog != null) uploadWatchdog.cancel(false);
                // Clears the field only if it still points at this connection.
                if (activeUpload == connection) activeUpload = null;
                if (connection != null) connection.disconnect();
            }
        });
    }
    /**
     * The value is resolved against base, so both relative paths and absolute URLs work. The
     * callback always runs on the UI thread and gets null on any failure, a non-200 status, a
     * non-image type, or after four hops.
     */
    void image(String value, ImageResult callback) {
        imageWorker.execute(() -> {
            HttpURLConnection connection = null;
            byte[] bytes = null;
            try {
                URL url = new URL(new URL(base), value);
                for (int redirect = 0; redirect < 4; redirect++) {
                    connection = open(url);
                    connection.setRequestProperty("Accept", "image/*");
                    int status = connection.getResponseCode();
                    receiveCookies(connection);
                    // Each redirect hop opens a fresh connection through open, so HTTPS stays
                    // required and cookies go only to the base origin; a 3xx without Location ends
                    // with null.
                    if (status >= 300 && status < 400) {
                        String next = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (next == null) break;
                        url = new URL(url, next);
                        continue;
                    }
                    // String.valueOf turns a missing content type into "null", which fails the
                    // check instead of throwing.
                    if (status == 200 && String.valueOf(connection.getContentType())
                            .startsWith("image/")) {
                        // Images are capped at 12 MiB; a larger one throws and leaves the result
                        // null.
                        bytes = read(connection.getInputStream(), 12 * 1024 * 1024);
                    }
                    break;
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Copied into an effectively final local so the lambda can capture it.
            byte[] result = bytes;
            ui.post(() -> callback.done(result));
        });
    }
}
