/*
 * Accepts a published update only when its digest is 64 lowercase hex characters, its size is from
 * 1 byte to 150 MiB and its code is above the installed one. Its download path must also resolve
 * over HTTPS to the base URL's host and port. matches later compares a downloaded file's size and
 * computed digest with these values.
 */
package com.raldetia.agency;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Validates a published APK update's download URL, size and digest. */
final class WebsiteUpdateSpec {
    static final long MAX_BYTES = 150L * 1024L * 1024L;
    final String url, sha256, name;
    final long bytes;
    final int code;

    WebsiteUpdateSpec(String baseUrl, String downloadPath, String sha256, long bytes,
                      int code, String name, int installedCode) {
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}") || bytes < 1
                || bytes > MAX_BYTES || code <= installedCode) {
            throw new IllegalArgumentException("No valid newer APK is published.");
        }
        // The path must be exactly this form with the same digest, which rules out any other path
        // or extra query values.
        if (!downloadPath.equals("app-download.php?file=" + sha256)) {
            throw new IllegalArgumentException("Invalid agency APK download path.");
        }
        URI base = URI.create(baseUrl), resolved = base.resolve(downloadPath);
        // getPort is -1 when no port is written, so an explicit :443 on only one side fails this
        // check.
        if (!"https".equals(base.getScheme()) || base.getHost() == null || base.getUserInfo() != null
                || !base.getHost().equalsIgnoreCase(resolved.getHost())
                || base.getPort() != resolved.getPort() || resolved.getFragment() != null) {
            throw new IllegalArgumentException("App updates require the connected HTTPS agency host.");
        }
        url = resolved.toString();
        this.sha256 = sha256;
        this.bytes = bytes;
        this.code = code;
        this.name = name;
    }

    boolean matches(byte[] expected, long actualBytes) {
        // The computed digest bytes are turned into lowercase hex, the same form the constructor
        // accepts, before the comparison.
        return actualBytes == bytes && MessageDigest.isEqual(sha256.getBytes(StandardCharsets.US_ASCII),
                hex(expected).getBytes(StandardCharsets.US_ASCII));
    }

    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        // Masking with 255 prevents sign extension, so byte -1 prints as ff.
        for (byte by : data) result.append(String.format(Locale.ROOT, "%02x", by & 255));
        return result.toString();
    }
}
