/*
 * Runs the OPDS catalogs screen, built in code. With no feed open it lists the user's catalogs
 * from CatalogStore with their language labels, and adds, edits and removes them; only HTTPS
 * addresses are accepted. Opening a catalog loads its feed through OpdsClient on the worker and
 * pushes it onto a history of pages: sections open further feeds, the next page and search results
 * are pushed the same way, and back steps down the history before it leaves the screen. A book is
 * downloaded through Http into a temporary file, after the user picks a format and an edition when
 * the entry offers several, and is imported into the library through BookStore as an imported
 * file is.
 */
package me.seltedor.ibouquiniste;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.network.Http;
import me.seltedor.ibouquiniste.network.OpdsClient;

public final class CatalogActivity extends UiActivity {
    /**
     * One Http serves feeds and downloads, so onDestroy can cancel whatever is still running.
     */
    private final Http http = new Http();
    private final OpdsClient opds = new OpdsClient(http);
    /**
     * Null when the saved list could not be read; failure then holds the reason the list shows.
     */
    private CatalogStore catalogs;
    private IOException failure;
    /**
     * The open feeds, newest first; empty while the list of catalogs shows.
     */
    private final ArrayDeque<Page> history = new ArrayDeque<>();
    private TextView title;
    private LinearLayout actions, content;
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            catalogs = new CatalogStore(getSharedPreferences("catalogs", MODE_PRIVATE));
        } catch (IOException error) { failure = error; }
        LinearLayout root = column();
        LinearLayout header = row();
        title = label("", 20);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        actions = row();
        header.addView(actions);
        root.addView(header);
        content = column();
        scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // API 33 and later deliver back through the dispatcher; older releases call onBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        show();
        mount(root);
    }

    /**
     * Reached below API 33, and on later releases when the dispatcher callback is not enabled.
     */
    @Override
    public void onBackPressed() { back(); }

    /**
     * Steps back to the previous page, from the first page to the list, and from the list out of
     * the screen.
     */
    private void back() {
        if (history.isEmpty()) finish();
        else { history.pop(); show(); }
    }

    /**
     * Rebuilds the header and content for the newest page, or for the list when no feed is open.
     */
    private void show() {
        UiMotion.change(content);
        content.removeAllViews();
        actions.removeAllViews();
        scroll.scrollTo(0, 0);
        if (history.isEmpty()) showCatalogs(); else showPage(history.peek());
    }

    private void showCatalogs() {
        title.setText(R.string.catalogs);
        if (catalogs == null) { content.addView(label(failure.getMessage(), 16)); return; }
        actions.addView(button(R.string.add_catalog, () -> edit(-1)));
        content.addView(label(getString(R.string.catalog_intro), 16));
        var entries = catalogs.entries();
        if (entries.length() == 0) content.addView(label(getString(R.string.catalog_empty), 16));
        for (int i = 0; i < entries.length(); i++) {
            int index = i;
            JSONObject entry = entries.optJSONObject(i);
            LinearLayout item = column();
            TextView name = label(entry.optString("name"), 18);
            name.setTypeface(null, Typeface.BOLD);
            item.addView(name);
            item.addView(label(getString(language(entry.optString("language"))) + " · "
                    + entry.optString("url"), 14));
            item.setOnClickListener(view -> open(entry.optString("url")));
            // A long press offers edit and remove.
            item.setOnLongClickListener(view -> {
                new AlertDialog.Builder(this).setTitle(R.string.catalog_actions)
                        .setItems(new String[]{getString(R.string.catalog_edit),
                                getString(R.string.catalog_remove_title)}, (dialog, choice) -> {
                            if (choice == 0) edit(index); else remove(index);
                        }).show();
                return true;
            });
            content.addView(item);
        }
    }

    /**
     * Only built-in catalogs carry a language; any other value, or none, is unknown.
     */
    private static int language(String code) {
        return switch (code) {
            case "en" -> R.string.catalog_english;
            case "ru" -> R.string.catalog_russian;
            case "mixed" -> R.string.catalog_mixed;
            default -> R.string.catalog_language_unknown;
        };
    }

    /**
     * Index -1 adds a catalog; otherwise the fields start from that entry. A URL that is not
     * HTTPS is refused with a message and nothing is saved; a blank name takes the URL's host.
     */
    private void edit(int index) {
        JSONObject entry = index < 0 ? new JSONObject() : catalogs.entries().optJSONObject(index);
        LinearLayout box = column();
        EditText name = input(R.string.catalog_name);
        EditText url = input(R.string.url);
        name.setText(entry.optString("name"));
        url.setText(entry.optString("url"));
        box.addView(name);
        box.addView(url);
        new AlertDialog.Builder(this).setTitle(index < 0 ? R.string.add_catalog : R.string.catalog_edit)
                .setView(box).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, choice) -> {
                    String address = url.getText().toString().trim();
                    String given = name.getText().toString().trim();
                    URI uri = https(address);
                    if (uri == null) { message(getString(R.string.catalog_https)); return; }
                    try {
                        catalogs.save(index, given.isEmpty() ? uri.getHost() : given, address);
                    } catch (IOException error) { error(error); }
                    show();
                }).show();
    }

    /**
     * Returns the parsed address when it is https with a host and no user info, as Http demands,
     * and null otherwise.
     */
    private static URI https(String address) {
        try {
            URI uri = new URI(address);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null ? uri : null;
        } catch (URISyntaxException error) { return null; }
    }

    private void remove(int index) {
        new AlertDialog.Builder(this).setTitle(R.string.catalog_remove_title)
                .setMessage(R.string.catalog_remove_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, choice) -> {
                    try { catalogs.delete(index); } catch (IOException error) { error(error); }
                    show();
                }).show();
    }

    /**
     * Loads a feed on the worker and pushes it; a failure shows as an error and leaves the current
     * page in place.
     */
    private void open(String url) { load(() -> opds.load(url), false); }

    private void load(Task<OpdsClient.Feed> task, boolean results) {
        work(task, feed -> {
            history.push(new Page(feed, results));
            show();
        });
    }

    private void showPage(Page page) {
        title.setText(page.feed().title());
        if (!page.feed().search().isEmpty())
            actions.addView(button(R.string.search, () -> search(page.feed().search())));
        actions.addView(button(R.string.catalog_close, () -> { history.clear(); show(); }));
        if (page.feed().entries().isEmpty())
            content.addView(label(getString(page.results() ? R.string.catalog_no_results
                    : R.string.catalog_empty), 16));
        for (OpdsClient.Entry entry : page.feed().entries()) {
            LinearLayout item = column();
            OpdsClient.Link section = null;
            boolean book = false;
            for (OpdsClient.Link link : entry.links()) {
                if (link.acquisition()) book = true;
                else if (section == null) section = link;
            }
            if (!book) item.addView(label(getString(R.string.catalog_theme), 13));
            TextView name = label(entry.title(), 18);
            name.setTypeface(null, Typeface.BOLD);
            item.addView(name);
            if (!entry.author().isEmpty()) item.addView(label(entry.author(), 15));
            if (!entry.description().isEmpty()) item.addView(label(entry.description(), 14));
            LinearLayout buttons = row();
            if (book) buttons.addView(button(R.string.download, () -> download(entry)));
            if (section != null) {
                String href = section.href();
                buttons.addView(button(R.string.catalog_open_section, () -> open(href)));
            }
            item.addView(buttons);
            content.addView(item);
        }
        if (!page.feed().next().isEmpty()) {
            content.addView(label(getString(R.string.catalog_next_hint), 14));
            String next = page.feed().next();
            content.addView(button(R.string.catalog_next_page,
                    () -> load(() -> opds.load(next), page.results())));
        }
    }

    /**
     * A blank query is refused with a notice; otherwise the results open as a new page.
     */
    private void search(String link) {
        EditText query = input(R.string.search);
        new AlertDialog.Builder(this).setTitle(R.string.catalog_search_title).setView(query)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.search, (dialog, choice) -> {
                    String text = query.getText().toString().trim();
                    if (text.isEmpty()) toast(R.string.catalog_search_empty);
                    else load(() -> opds.load(opds.searchUrl(link, text)), true);
                }).show();
    }

    /**
     * With several acquisition links the user first picks a format, links being grouped by file
     * extension (an unknown one stays a group of its own), and then an edition within it.
     */
    private void download(OpdsClient.Entry entry) {
        Map<String, List<OpdsClient.Link>> formats = new LinkedHashMap<>();
        for (OpdsClient.Link link : entry.links())
            if (link.acquisition())
                formats.computeIfAbsent(link.extension().isEmpty() ? link.href() : link.extension(),
                        key -> new ArrayList<>()).add(link);
        if (formats.size() == 1) { edition(entry, formats.values().iterator().next()); return; }
        List<List<OpdsClient.Link>> groups = new ArrayList<>(formats.values());
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            var group = groups.get(i);
            names[i] = group.size() == 1 ? name(group.get(0))
                    : group.get(0).extension().toUpperCase(Locale.ROOT);
        }
        new AlertDialog.Builder(this).setTitle(R.string.catalog_choose_format)
                .setItems(names, (dialog, choice) -> edition(entry, groups.get(choice))).show();
    }

    /**
     * Editions carry their variant's label, or the link's format label; labels that repeat get the
     * variant string and a number.
     */
    private void edition(OpdsClient.Entry entry, List<OpdsClient.Link> links) {
        if (links.size() == 1) { fetch(entry, links.get(0)); return; }
        String[] names = new String[links.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = name(links.get(i));
            for (int j = 0; j < links.size(); j++)
                if (j != i && name(links.get(j)).equals(name(links.get(i)))) {
                    names[i] += " · " + getString(R.string.catalog_variant) + " " + (i + 1);
                    break;
                }
        }
        new AlertDialog.Builder(this).setTitle(R.string.catalog_edition)
                .setItems(names, (dialog, choice) -> fetch(entry, links.get(choice))).show();
    }

    /**
     * Gutenberg editions are named by Link.variant; any other link by its format label, or by its
     * type when it has neither title nor known format.
     */
    private String name(OpdsClient.Link link) {
        int variant = switch (link.variant()) {
            case "epub-images" -> R.string.catalog_epub_images;
            case "epub-noimages" -> R.string.catalog_epub_plain;
            case "epub3-images" -> R.string.catalog_epub3_images;
            case "epub3-noimages" -> R.string.catalog_epub3_plain;
            case "kf8-images" -> R.string.catalog_kf8_images;
            case "kf8-noimages" -> R.string.catalog_kf8_plain;
            case "kindle-images" -> R.string.catalog_mobi_images;
            case "kindle-noimages" -> R.string.catalog_mobi_plain;
            default -> 0;
        };
        if (variant != 0) return getString(variant);
        return link.formatLabel().isEmpty() ? link.type() : link.formatLabel();
    }

    /**
     * The file is named after the entry's title with the link's extension; it is downloaded into
     * the cache and removed once BookStore has imported it, and the screen then says whether it
     * was added or already in the library.
     */
    private void fetch(OpdsClient.Entry entry, OpdsClient.Link link) {
        if (link.extension().isEmpty()) { message(getString(R.string.catalog_unsupported)); return; }
        String filename = (entry.title().isBlank() ? "book" : entry.title().replace('/', ' '))
                + "." + link.extension();
        work(() -> {
            File part = File.createTempFile("catalog-", ".part", getCacheDir());
            try {
                try (OutputStream output = new FileOutputStream(part)) { http.download(link.href(), output); }
                try (InputStream input = new FileInputStream(part); var store = new BookStore(this)) {
                    return store.importBook(input, filename);
                }
            } finally { part.delete(); }
        }, imported -> message(imported.book().title() + " — "
                + getString(imported.duplicate() ? R.string.duplicate : R.string.added)));
    }

    /**
     * Disconnects feeds and downloads still running, so the worker can finish.
     */
    @Override
    protected void onDestroy() {
        http.cancelRequests();
        super.onDestroy();
    }

    /**
     * results marks a search page, whose emptiness reads as no results.
     */
    private record Page(OpdsClient.Feed feed, boolean results) {}
}
