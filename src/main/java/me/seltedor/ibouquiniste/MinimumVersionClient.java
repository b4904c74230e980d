/*
 * Fetches the minimum-version policy for one application id over HTTP and checks it strictly
 * before handing it to UpdatePolicy.parse. The response must be one JSON object with schema 1 and
 * a package that matches the application id. Any other shape raises IOException.
 */
package me.seltedor.ibouquiniste;

import java.io.IOException;

import me.seltedor.ibouquiniste.network.Http;

import org.json.JSONObject;
import org.json.JSONTokener;

final class MinimumVersionClient implements AppVersionGate.Source {
  private final String applicationId;
  private final Http http;

  MinimumVersionClient(String applicationId) {
    this(applicationId, new Http(3_000, 3_000));
  }

  MinimumVersionClient(String applicationId, Http http) {
    this.applicationId = applicationId;
    this.http = http;
  }

  @Override public UpdatePolicy load() throws Exception {
    String response = http.request("https://app-host.example/cloudstorage/settings/android_minimum_version.php?package="
        + applicationId, "GET", null, null, 4096);
    return parse(response, applicationId);
  }

  static UpdatePolicy parse(String raw, String applicationId) throws Exception {
    // A null response, or one longer than 4096 characters, is rejected before parsing.
    if (raw == null || raw.length() > 4096)
      throw new IOException("Invalid version policy");
    JSONTokener tokenizer = new JSONTokener(raw);
    Object decoded = tokenizer.nextValue();
    // nextClean returns 0 only at the end of input, so text after the object, such as "{...}x", is
    // rejected.
    if (!(decoded instanceof JSONObject) || tokenizer.nextClean() != 0)
      throw new IOException("Invalid version policy");
    JSONObject root = (JSONObject) decoded;
    // The schema must decode to the Integer 1, so a string "1" fails, and a policy issued for
    // another package is refused.
    if (!Integer.valueOf(1).equals(root.opt("schema")) || !applicationId.equals(root.opt("package")))
      throw new IOException("Invalid version policy");
    return UpdatePolicy.parse(root, applicationId);
  }
}
