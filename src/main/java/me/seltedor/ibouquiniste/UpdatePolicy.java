/*
 * Holds the version-code limits and update links read from a JSON object, and checks each field as
 * it is read, so parse either returns a fully checked policy or throws IOException. A valid
 * minimum code is always required. When latest_version_code is absent, parse falls back to
 * minimumOnly. Otherwise both links must pass link's HTTPS and host checks.
 */
package me.seltedor.ibouquiniste;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

record UpdatePolicy(int minimum, int latest, String playUrl, String apkUrl) {
    UpdatePolicy(int minimum, int latest, String playUrl, String apkUrl) {
        this.minimum = minimum;
        this.latest = latest;
        this.playUrl = playUrl;
        this.apkUrl = apkUrl;
    }

    public int minimum() {
        return minimum;
    }

    public int latest() {
        return latest;
    }

    public String playUrl() {
        return playUrl;
    }

    public String apkUrl() {
        return apkUrl;
    }

    static UpdatePolicy minimumOnly(int minimum) {
        // Latest 0 is below anything code() accepts, and the empty links are the value bind()
        // hides a button for.
        return new UpdatePolicy(minimum, 0, "", "");
    }

    static UpdatePolicy parse(JSONObject version, String packageName) throws IOException {
        int minimum = code(version.opt("minimum_version_code"));
        // Only the presence of the key picks the branch: a present but invalid latest code throws
        // rather than falling back, and so does a missing or bad link once latest is present.
        if (!version.has("latest_version_code")) return minimumOnly(minimum);
        int latest = code(version.opt("latest_version_code"));
        String playUrl = link(version.opt("google_play_url"), true, packageName);
        String apkUrl = link(version.opt("apk_url"), false, packageName);
        return new UpdatePolicy(minimum, latest, playUrl, apkUrl);
    }

    /**
     * Accepts only Integer or Long values in 1..Integer.MAX_VALUE, so a Double such as 3.0, a
     * numeric string, null or 0 all throw; Long 2147483648 is above the bound and throws instead
     * of wrapping to a negative int.
     */
    private static int code(Object value) throws IOException {
        if ((value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= 1L
                && ((Number) value).longValue() <= Integer.MAX_VALUE) {
            return ((Number) value).intValue();
        }
        throw new IOException("Invalid Android version code");
    }

    /**
     * Checks run in order: a non-blank string of at most 1024 characters, then the HTTPS shape,
     * then the host rule for the link's kind; the string is returned as given, not rebuilt from
     * the Uri.
     */
    private static String link(Object value, boolean play, String packageName) throws IOException {
        if (!(value instanceof String) || ((String) value).isBlank() || ((String) value).length() > 1024) {
            throw new IOException("Missing update link");
        }

        String url = (String) value;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Only plain HTTPS links without credentials, explicit ports or backslashes are accepted.
        if (!"https".equals(uri.getScheme())
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || url.indexOf('\\') >= 0
                || !uri.isHierarchical()) {
            throw new IOException("Invalid update link");
        }

        if (play) {
            if (!"play.google.com".equals(host)
                    || !"/store/apps/details".equals(uri.getPath())
                    || !packageName.equals(uri.getQueryParameter("id"))) {
                throw new IOException("Invalid Google Play listing");
            }
        } else if (!"downloads.example".equals(host) && !"apk-mirror.example".equals(host)) {
            throw new IOException("Invalid APK host");
        }
        return url;
    }
}
