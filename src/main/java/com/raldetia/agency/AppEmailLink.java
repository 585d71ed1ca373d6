/*
 * Checks an email link URL against the configured server and pulls out its kind and token,
 * returning null if any check fails. The scheme must be https, and the host and effective port
 * must match the server's, with no user info or fragment. The path must be normalized and end in a
 * verify-app.php segment. The query must hold exactly one kind, either login or action, and one
 * 46-character token.
 */
package com.raldetia.agency;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

final class AppEmailLink {

    final String kind;
    final String token;

    private AppEmailLink(String kind, String token) {
        this.kind = kind;
        this.token = token;
    }

    static AppEmailLink parse(String value, String server) {
        // The length cap rejects oversized input before parsing. Malformed URIs throw and land in
        // the catch below, which also returns null.
        if (value == null || value.length() > 2048) return null;
        try {
            URI uri = URI.create(value);
            URI trusted = URI.create(server);
            if (!"https".equals(uri.getScheme()) || !"https".equals(trusted.getScheme())
                || uri.getHost() == null || !uri.getHost().equalsIgnoreCase(trusted.getHost())
                || port(uri) != port(trusted) || uri.getUserInfo() != null
                || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            // A path that changes under normalize, such as /a/../verify-app.php, is rejected. The
            // last test needs verify-app.php as a whole segment, so /xverify-app.php fails.
            if (path == null || !path.matches("/[A-Za-z0-9_./-]*verify-app\\.php")
                || !path.equals(uri.normalize().getRawPath()) || path.contains("//")
                || !(path.equals("/verify-app.php") || path.endsWith("/verify-app.php"))) {
                return null;
            }
            String raw = uri.getRawQuery();
            if (raw == null) return null;
            Map<String, String> fields = new HashMap<>();
            // The -1 limit keeps empty pieces, so a trailing & yields a one-element pair and is
            // rejected. A repeated or unknown key also rejects the whole link.
            for (String item : raw.split("&", -1)) {
                String[] pair = item.split("=", -1);
                if (pair.length != 2 || (!pair[0].equals("kind") && !pair[0].equals("token"))
                    || fields.put(pair[0], pair[1]) != null) return null;
            }
            String kind = fields.get("kind");
            String token = fields.get("token");
            if (fields.size() != 2 || (!"login".equals(kind) && !"action".equals(kind))
                || token == null || !token.matches("[A-Za-z0-9_-]{46}")) return null;
            return new AppEmailLink(kind, token);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
