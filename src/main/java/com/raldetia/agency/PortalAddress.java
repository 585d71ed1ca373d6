/*
 * Checks agency folder URLs against the configured agency base and lists the folders that
 * discovery should probe, in order.
 */
package com.raldetia.agency;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PortalAddress {
    static String trusted(String configuredAgencyBase, String candidate) {
        final URI base = URI.create(configuredAgencyBase);
        final URI requested = URI.create(candidate.trim()).normalize();
        boolean trusted = "https".equals(requested.getScheme())
            && requested.getHost() != null
            && requested.getUserInfo() == null
            && requested.getQuery() == null
            && requested.getFragment() == null
            && "https".equals(base.getScheme())
            && requested.getHost().equalsIgnoreCase(base.getHost())
            && port(requested) == port(base);
        if (!trusted) {
            throw new IllegalArgumentException(
                "Agency discovery requires an HTTPS folder on the configured agency host.");
        }
        final String path = requested.getPath();
        // Paths ending in a script are refused, so callers can append endpoint file names to the
        // returned folder.
        if (path.endsWith("api.php") || path.endsWith("index.php")) {
            throw new IllegalArgumentException("Expected an agency folder URL.");
        }
        String value = requested.toString();
        if (!value.endsWith("/")) value += "/";
        return value;
    }

    static List<String> candidates(String configuredAgencyBase) {
        final String primary = trusted(configuredAgencyBase, configuredAgencyBase);
        final String origin = "https://" + URI.create(primary).getRawAuthority();
        final Set<String> values = new LinkedHashSet<>();
        values.add(primary);
        values.add(origin + "/");
        values.add(origin + "/public/");
        return new ArrayList<>(values);
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
