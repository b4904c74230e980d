/*
 * Turns untrusted announcement HTML into inert markup for the dialog's WebView. A jsoup parse
 * against the content base URL comes first. Then active or embedding elements and risky attributes
 * are removed, links are rewritten to absolute allowed targets, and images are limited to inline
 * data or the announcement server. Last, a Content-Security-Policy, a viewport and a fixed
 * stylesheet are injected. The dialog also calls externalLink to vet the links a user taps.
 */
package me.seltedor.ibouquiniste;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Converts announcement HTML into inert markup for a restricted WebView. */
final class AnnouncementHtml {
  private AnnouncementHtml() {}
  static boolean externalLink(String value) {
    try {
      URI link = new URI(value);
      if ("mailto".equals(link.getScheme())) {
        return !link.getSchemeSpecificPart().isBlank() && !value.contains("\r") && !value.contains("\n");
      }
      return "https".equals(link.getScheme()) && link.getHost() != null && link.getUserInfo() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  static String prepare(String body) {
    Document document = Jsoup.parse(body, "https://books.example/announcements/android/content/");
    document.select("script,iframe,frame,frameset,object,embed,form,input,button,textarea,select,base,meta,link,audio,video,svg,math").remove();
    for (Element element : document.getAllElements()) {
      // Iterates over a copy of the attribute list, since removing attributes while walking the
      // live list would break the loop.
      for (Attribute attribute : new ArrayList<>(element.attributes().asList())) {
        String name = attribute.getKey().toLowerCase(Locale.ROOT);
        if (name.startsWith("on") ||
            Set.of("srcdoc", "srcset", "ping", "download", "target", "autofocus").contains(name))
          element.removeAttr(attribute.getKey());
      }
    }
    for (Element link : document.select("a[href]")) {
      // In-document fragment links are kept as they are.
      if (link.attr("href").trim().startsWith("#")) continue;
      String url = link.absUrl("href");
      // A link that fails the check keeps its text but loses its href, so it becomes plain text.
      if (externalLink(url)) link.attr("href", url); else link.removeAttr("href");
    }
    for (Element image : document.select("img[src]")) {
      // Inline base64 images of the allowed types are kept as they are.
      if (image.attr("src").matches("(?s)data:image/(png|jpeg|webp|gif);base64,[A-Za-z0-9+/=\\s]+")) continue;
      String url = image.absUrl("src");
      // Unlike links, an image with a disallowed source is removed entirely.
      if (AnnouncementClient.ownUrl(url, true)) image.attr("src", url); else image.remove();
    }
    document.head().prependElement("meta").attr("name", "viewport").attr("content", "width=device-width, initial-scale=1");
    // Prepended after the viewport, so the policy ends up as the first element in head. It allows
    // only inline styles and images from data URIs or the content base.
    document.head().prependElement("meta").attr("http-equiv", "Content-Security-Policy")
        .attr("content", "default-src 'none'; style-src 'unsafe-inline'; img-src data: " +
            "https://books.example/announcements/android/content/; base-uri 'none'; form-action 'none'");
    document.head().appendElement("style").appendText("html,body{background:#fff!important;color:#302218;overflow-wrap:anywhere}body{margin:0;padding:16px;font:17px/1.55 sans-serif}img{max-width:100%;height:auto}table{max-width:100%;display:block;overflow-x:auto}pre{white-space:pre-wrap}a{color:#315f47}*{animation:none!important;transition:none!important}");
    return document.outerHtml();
  }
}
