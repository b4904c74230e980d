/*
 * Adds a platform query parameter to HTTPS requests on the cloud storage path of the service host,
 * leaving other URLs, the registration URL, malformed URLs and any URL that already names platform
 * unchanged.
 */
package me.seltedor.ibouquiniste.network;

import java.net.URI;
import java.util.Arrays;

public final class CloudPlatform {
    private CloudPlatform() {
    }

    public static String request(String url) {
        if ("https://books.example/cloudstorage/register/add_new_user.php".equals(url)) return url;
        try {
            var uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !"books.example".equalsIgnoreCase(uri.getHost()) ||
                uri.getRawPath() == null || !uri.getRawPath().startsWith("/cloudstorage/")) return url;
            if (uri.getRawQuery() != null && Arrays.stream(uri.getRawQuery().split("&"))
                    .anyMatch(p -> p.equals("platform") || p.startsWith("platform="))) return url;
            // the parameter goes before any fragment
            int hash = url.indexOf('#');
            String fragment = hash < 0 ? "" : url.substring(hash);
            String base = hash < 0 ? url : url.substring(0, hash);
            // No query gets "?", a query that is empty or ends in "&" needs nothing, otherwise "&"
            // is added, so "/cloudstorage/x?a=1#top" becomes
            // "/cloudstorage/x?a=1&platform=Android#top".
            String separator = uri.getRawQuery() == null ? "?" :
                    uri.getRawQuery().isEmpty() || base.endsWith("&") ? "" : "&";
            return base + separator + "platform=Android" + fragment;
        } catch (IllegalArgumentException exception) {
            return url;
        }
    }
}
