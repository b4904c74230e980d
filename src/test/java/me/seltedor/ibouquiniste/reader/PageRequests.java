/*
 * What a text page's request interceptor serves for a URL, asked as the WebView would ask for it.
 */
package me.seltedor.ibouquiniste.reader;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Map;

public final class PageRequests {
    private PageRequests() {}

    /** The response the client's interceptor gives for a main-frame GET of url. */
    public static WebResourceResponse get(WebViewClient client, String url) {
        return client.shouldInterceptRequest(null, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
