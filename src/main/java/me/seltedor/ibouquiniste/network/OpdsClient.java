/*
 * Turns OPDS 1.x Atom catalogs into Feed, Entry and Link records. load fetches text through Http
 * and hands it to parse, which rejects oversized or DOCTYPE-bearing input, keeps entries that have
 * acquisition or Atom navigation links, merges duplicate publications, and finally reads the
 * feed's next and search links. Relative hrefs are resolved against the catalog URL, and links
 * between Gutenberg hosts are rewritten onto one canonical host. searchUrl builds a query URL
 * either from a template URL or from an OpenSearch description it fetches. Link derives the file
 * format and edition variant shown for each download.
 */
package me.seltedor.ibouquiniste.network;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public final class OpdsClient {
  /**
   * Group 1 is the book number, and only ids ending in ":2" or ":3" match, e.g.
   * "urn:gutenberg:1342:3" captures 1342.
   */
  private static final Pattern GUTENBERG_ID =
      Pattern.compile("urn:gutenberg:([0-9]+):[23]");
  /**
   * Captures book number, format and image variant: the path "/ebooks/1342.epub3.images" gives
   * 1342, epub3 and images.
   */
  private static final Pattern GUTENBERG_FILE =
      Pattern.compile("/ebooks/([0-9]+)\\.(epub3|epub|kf8|kindle)\\.(images|noimages)");

  private final Http http;

  public OpdsClient(Http http) { this.http = http; }

  public Feed load(String url) throws IOException {
    return parse(http.text(url), url);
  }

  public static Feed parse(String atom, String base) throws IOException {
    // No external entities or DOCTYPE declarations are allowed in catalog documents.
    if (atom.length() > 4 * 1024 * 1024
        || atom.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) {
      throw new IOException("Unsafe OPDS document");
    }
    Document document = Jsoup.parse(atom, "", Parser.xmlParser());
    Element root = document.selectFirst("feed");
    if (root == null) throw new IOException("This is not an OPDS 1.x Atom catalog");
    String nextUrl = "";
    List<Entry> entries = new ArrayList<>();
    Map<String, Integer> entryIndex = new HashMap<>();
    // Only direct children of the feed element named entry are treated as entries.
    for (Element entry : root.children()) {
      if (!entry.tagName().equals("entry")) continue;
      List<Link> links = new ArrayList<>();
      Set<String> seenLinks = new HashSet<>();
      for (Element linkElement : entry.select("link[href]")) {
        // Keep acquisition and Atom navigation links, dropping repeats of the same target.
        String rel = linkElement.attr("rel");
        String type = linkElement.attr("type");
        boolean acquisition = rel.startsWith("http://opds-spec.org/acquisition");
        if (!acquisition && !type.contains("atom+xml")) continue;
        String target = resolve(base, linkElement.attr("href"));
        // Two links share a key when they differ only by fragment and are of the same kind. The
        // same URL offered both as acquisition and as navigation is therefore kept twice.
        String identity = linkKey(target, acquisition);
        if ((acquisition || type.contains("atom+xml")) && seenLinks.add(identity))
          links.add(new Link(linkElement.attr("title"), target, type, acquisition));
      }
      // An entry with no surviving link is dropped entirely.
      if (links.isEmpty()) continue;
      String publicationId = gutenbergPublication(entry, base, links);
      Element description = entry;
      if (!publicationId.isEmpty()) {
        // A clone keeps the removal off the original entry. Without the image note, the
        // with-images and without-images editions of one book produce equal descriptions and
        // metadata, so they merge below.
        description = entry.clone();
        Element note = description.selectFirst("content > div > p");
        if (note != null
            && Set.of("This edition had all images removed.", "This edition has images.")
                .contains(note.text())) note.remove();
      }
      Entry candidate = new Entry(
          value(entry, "title"), value(entry, "author > name"), value(description, "summary, content"),
          List.copyOf(links), value(entry, "dc|language, dcterms|language, language"),
          publicationId);
      // Entries sharing the same ID and non-link metadata are merged into one entry whose
      // links are combined.
      String publicationIdentity = value(entry, "id");
      // For Gutenberg books, the book number replaces the Atom id, so editions with different ids
      // but the same number can merge.
      if (!publicationId.isEmpty()) {
        publicationIdentity = "gutenberg:" + publicationId;
      }
      // A blank id gives an empty identity, which is never indexed, so such entries are always
      // appended separately.
      String identity = publicationIdentity.isBlank()
          ? "" : publicationIdentity + "\n" + metadata(description);
      Integer existing = identity.isEmpty() ? null : entryIndex.get(identity);
      if (existing == null) {
        if (!identity.isEmpty()) entryIndex.put(identity, entries.size());
        entries.add(candidate);
        continue;
      }
      Entry previous = entries.get(existing);
      // Links of the earlier entry keep their order and win on key collisions; only new keys from
      // this entry are appended. Title and other fields stay those of the first entry.
      Map<String, Link> merged = new LinkedHashMap<>();
      for (Link link : previous.links())
        merged.put(linkKey(link.href(), link.acquisition()), link);
      for (Link link : links)
        merged.putIfAbsent(linkKey(link.href(), link.acquisition()), link);
      entries.set(existing, new Entry(previous.title(), previous.author(),
          previous.description(), List.copyOf(merged.values()), previous.language(),
          previous.publicationId()));
    }
    String searchUrl = "";
    for (Element link : root.children()) {
      if (link.tagName().equals("link")) {
        // If several next links exist, the last one wins.
        if (link.attr("rel").equals("next")) nextUrl = resolve(base, link.attr("href"));
        // The first search link is always taken. A later one replaces it only when its type
        // mentions atom+xml or opensearch.
        if (link.attr("rel").equals("search")
            && (searchUrl.isEmpty() || link.attr("type").contains("atom+xml")
                || link.attr("type").contains("opensearch")))
          searchUrl = resolve(base, link.attr("href"));
      }
    }
    return new Feed(value(root, "title"), entries, nextUrl, searchUrl);
  }

  /**
   * The fragment is cut at the first '#': "a.epub#p2" as an acquisition gives
   * "a.epub|acquisition".
   */
  private static String linkKey(String target, boolean acquisition) {
    int fragment = target.indexOf('#');
    return (fragment < 0 ? target : target.substring(0, fragment))
        + (acquisition ? "|acquisition" : "|navigation");
  }

  /**
   * Joins the markup of every child except id, updated and link, so entries match only when the
   * rest of their markup is identical, including child order.
   */
  private static String metadata(Element entry) {
    StringBuilder result = new StringBuilder();
    for (Element child : entry.children())
      if (!Set.of("id", "updated", "link").contains(child.tagName()))
        result.append(child.outerHtml()).append('\n');
    return result.toString();
  }

  private static String gutenbergPublication(Element entry, String base, List<Link> links) {
    // Returns "" unless the catalog itself is served from a Gutenberg host.
    if (!isGutenberg(URI.create(base).getHost())) return "";
    Matcher feedId = GUTENBERG_ID.matcher(value(entry, "id"));
    if (feedId.matches()) {
      boolean any = false;
      for (Link link : links) {
        if (!link.acquisition()) continue;
        URI target = URI.create(link.href());
        Matcher file = GUTENBERG_FILE.matcher(target.getPath());
        // A single acquisition link that is not a file of this same book number rejects the entry
        // outright, without trying the fallback below.
        if (!(isGutenberg(target.getHost()) && file.matches()
            && file.group(1).equals(feedId.group(1)))) return "";
        any = true;
      }
      // Every advertised acquisition file must be a Gutenberg file with the same numeric ID.
      if (any) return feedId.group(1);
    }
    // Otherwise take the book number from an id of the form /ebooks/<n>.opds on a Gutenberg host.
    try {
      URI href = URI.create(value(entry, "id"));
      if (isGutenberg(href.getHost()) && href.getPath().matches("/ebooks/[0-9]+\\.opds"))
        return href.getPath().replaceAll("[^0-9]", "");
    } catch (IllegalArgumentException ignored) {
      // A malformed identifier yields no publication id.
    }
    return "";
  }

  public String searchUrl(String catalog, String query) throws IOException {
    String template = catalog;
    // A catalog URL already containing {searchTerms} is used as the template directly. Otherwise
    // it is fetched as an OpenSearch description, and the first Url whose type contains "atom"
    // supplies the template.
    if (!template.contains("{searchTerms}")) {
      Document description = Jsoup.parse(http.text(catalog), "", Parser.xmlParser());
      Element url = description.selectFirst("Url[type*=atom]");
      if (url == null) throw new IOException("Catalog has no supported search");
      template = resolve(catalog, url.attr("template"));
    }
    if (!template.contains("{searchTerms}"))
      throw new IOException("Invalid catalog search template");
    // Optional parameters get fixed values: 50 results from index 0 on page 1, in the default
    // locale's language. Other placeholders are left untouched.
    return template.replace("{searchTerms}", Http.encode(query))
        .replace("{count?}", "50").replace("{startIndex?}", "0")
        .replace("{startPage?}", "1")
        .replace("{language?}", Locale.getDefault().getLanguage());
  }

  private static String value(Element scope, String selector) {
    Element element = scope.selectFirst(selector);
    // Missing elements yield "", so callers test isEmpty rather than null.
    return element == null ? "" : element.text();
  }

  private static String resolve(String base, String href) throws IOException {
    try {
      // Escape URI template braces so URI parsing does not reject them.
      String safeBase = base.replace("{", "%7B").replace("}", "%7D");
      String safeHref = href.replace("{", "%7B").replace("}", "%7D");
      // Braces are percent-encoded before parsing and decoded afterwards, so placeholders such as
      // {searchTerms} survive resolution.
      String resolved = URI.create(safeBase).resolve(safeHref).toString();
      URI original = URI.create(safeBase);
      URI catalogResult = URI.create(resolved);
      // Links between Gutenberg hosts are normalized to https://www.gutenberg.org;
      // every other link is kept as resolved.
      if (isGutenberg(original.getHost()) && isGutenberg(catalogResult.getHost())
          && catalogResult.getUserInfo() == null)
        resolved = "https://www.gutenberg.org" + catalogResult.getRawPath()
            + (catalogResult.getRawQuery() == null ? "" : "?" + catalogResult.getRawQuery())
            + (catalogResult.getRawFragment() == null ? "" : "#" + catalogResult.getRawFragment());
      return resolved
          .replace("%7B", "{").replace("%7D", "}");
    } catch (IllegalArgumentException e) {
      // Wrapping the parse failure lets parse and searchUrl report every failure as an
      // IOException.
      throw new IOException("Invalid catalog link", e);
    }
  }

  private static boolean isGutenberg(String host) {
    // A null host matches none of these, so a URI without a host is never treated as Gutenberg.
    return "www.gutenberg.org".equalsIgnoreCase(host)
        || "m.gutenberg.org".equalsIgnoreCase(host)
        || "gutenberg.org".equalsIgnoreCase(host);
  }

  public record Feed(
      String title, List<Entry> entries, String next, String search) {}
  public record Entry(
      String title, String author, String description, List<Link> links,
      String language, String publicationId) {}
  public record Link(
      String label, String href, String type, boolean acquisition) {
    /**
     * For example "/ebooks/1342.epub.noimages" on a Gutenberg host gives "epub-noimages", and any
     * other link gives "".
     */
    public String variant() {
      URI target = URI.create(href);
      if (!isGutenberg(target.getHost())) return "";
      Matcher match = GUTENBERG_FILE.matcher(target.getPath());
      return match.matches() ? match.group(2) + "-" + match.group(3) : "";
    }

    /**
     * Checks run in order on the lower-cased type, so "epub" wins over "zip", and
     * "application/fb2+zip" gives "zip".
     */
    public String extension() {
      String value = type.toLowerCase(Locale.ROOT);
      if (value.contains("epub")) return "epub";
      if (value.contains("fictionbook") || value.contains("fb2")) return value.contains("zip") ? "zip" : "fb2";
      if (value.contains("zip")) return "zip";
      if (value.contains("pdf")) return "pdf";
      if (value.contains("mobi")) return "mobi";
      if (value.contains("text/plain")) return "txt";
      if (value.contains("text/html")) return "html";
      return "";
    }

    public String formatLabel() {
      String extension = extension();
      if (extension.equals("zip") && (type.contains("fb2") || type.contains("fictionbook")))
        return "FB2 (ZIP)";
      if (extension.equals("epub")) {
        // "noimages" is tested first because it also contains "images".
        if (href.contains("noimages")) return "EPUB · without images";
        if (href.contains("images")) return "EPUB · with images";
      }
      // When the type maps to no known extension, the link's own title is shown instead.
      return extension.isEmpty() ? label : extension.toUpperCase(Locale.ROOT);
    }
  }
}
