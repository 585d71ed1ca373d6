/*
 * Finds the working agency web address off the main thread. resolve walks the candidate folders
 * from PortalAddress, probing each for a bootstrap document and a meta endpoint, then posts found
 * or failed to the main looper. Requests run one at a time on a single worker thread, and close
 * interrupts that worker.
 */
package com.raldetia.agency;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ServerDiscovery {
    interface Result {
        void found(String webAddress);

        void failed();
    }

    /**
     * Because there is only one thread, overlapping resolve calls run in turn rather than in
     * parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    void resolve(String configuredAgencyBase, Result result) {
        worker.execute(() -> {
            String resolved = null;
            try {
                for (String candidate : PortalAddress.candidates(configuredAgencyBase)) {
                    // After close interrupts the worker, the task returns here without posting, so
                    // neither callback runs.
                    if (Thread.currentThread().isInterrupted()) return;
                    final JSONObject bridge = json(candidate + "mobile-bootstrap.php");
                    // The api_base_url from the bootstrap, or the candidate itself when that field
                    // is blank, must pass PortalAddress.trusted and answer the meta probe. If it
                    // fails either check, the candidate's own meta endpoint is still tried below.
                    if (bridge != null && bridge.optBoolean("ok")) {
                        final String api = bridge.optString("api_base_url").trim();
                        try {
                            final String trustedApiAddress = PortalAddress.trusted(
                                configuredAgencyBase, api.isEmpty() ? candidate : api);
                            if (isPortal(json(trustedApiAddress + "api.php?route=meta"))) {
                                resolved = trustedApiAddress;
                                break;
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (isPortal(json(candidate + "api.php?route=meta"))) {
                        resolved = candidate;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            // Any exception, including a malformed configured base, leaves resolved null and ends
            // in failed().
            final String finalResolved = resolved;
            ui.post(() -> {
                if (finalResolved == null) result.failed();
                else result.found(finalResolved);
            });
        });
    }

    void close() {
        worker.shutdownNow();
    }

    /**
     * A portal must report ok, a positive api_version and a release object.
     */
    private boolean isPortal(JSONObject value) {
        return value != null && value.optBoolean("ok")
            && value.optInt("api_version") > 0
            && value.optJSONObject("release") != null;
    }

    /**
     * Returns null for a redirect, a non-200 status, a timeout, an oversized body or invalid JSON,
     * so callers need only a null check. Each call can wait up to 6 s to connect plus 6 s per
     * read.
     */
    private JSONObject json(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                final byte[] bytes = new byte[4096];
                int read;
                // The size check runs before each write, so a body of exactly 65,536 bytes still
                // passes.
                while ((read = input.read(bytes)) != -1) {
                    // Bodies larger than 64 KiB are rejected.
                    if (buffer.size() + read > 65_536) return null;
                    buffer.write(bytes, 0, read);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
