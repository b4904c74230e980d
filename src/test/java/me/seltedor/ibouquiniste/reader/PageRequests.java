/*
 * What tests ask of a text page's WebView: the view that shows it, and what the view's request
 * interceptor serves for a URL, as the WebView would ask for it.
 */
package me.seltedor.ibouquiniste.reader;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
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

    /** The first WebView in the view's tree, or null. */
    public static WebView find(View view) {
        if (view instanceof WebView web) return web;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                var found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
