/*
 * Stands in for the version policy service at https://app-host.example/cloudstorage/settings/
 * android_minimum_version.php: answers the policy of the package the app asks about from the
 * values the stand-in was started with (the minimum version code, and a latest one with its
 * store and download links when it is above 0); any other package gets 404.
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionPolicy {
    /** The package the app asks about (AppVersionGate). */
    static final String PACKAGE = "com.example.reader";
    private static volatile int minimum = 1;
    private static volatile int latest;

    private VersionPolicy() {}

    /** Sets the codes the next answers carry; latest 0 leaves the latest version out. */
    public static void set(int minimumCode, int latestCode) {
        minimum = minimumCode;
        latest = latestCode;
    }

    static Reply handle(Call call) throws JSONException {
        if (!call.path().equals("/cloudstorage/settings/android_minimum_version.php")) {
            return Reply.missing();
        }
        if (!PACKAGE.equals(call.param("package"))) return Reply.text(404, "Unknown package");
        JSONObject policy = new JSONObject().put("schema", 1).put("package", PACKAGE)
            .put("minimum_version_code", minimum);
        if (latest > 0) {
            policy.put("latest_version_code", latest)
                .put("google_play_url", "https://play.google.com/store/apps/details?id=" + PACKAGE)
                .put("apk_url", "https://downloads.example/" + PACKAGE + "-" + latest + ".apk");
        }
        return Reply.json(policy);
    }
}
