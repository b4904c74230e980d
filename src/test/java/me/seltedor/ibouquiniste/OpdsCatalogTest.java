/*
 * Loads OPDS catalogs through OpdsClient from the stand-in catalog: a navigation feed, an
 * acquisition feed and its next page, a search through the OpenSearch description, and the
 * built-in catalogs of CatalogStore.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.seltedor.ibouquiniste.network.Http;
import me.seltedor.ibouquiniste.network.OpdsClient;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/**
 * Every load goes to StandIns, which start before each test, through a real Http client.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {
    private final OpdsClient client = new OpdsClient(new Http());

    @Before public void standIns() throws Exception {
        StandIns.start();
    }

    private static List<String> titles(OpdsClient.Feed feed) {
        List<String> titles = new ArrayList<>();
        for (OpdsClient.Entry entry : feed.entries()) titles.add(entry.title());
        return titles;
    }

    @Test public void feedNextPageAndSearch() throws Exception {
        // The root is a navigation feed; the first link of its first entry leads to an acquisition
        // feed, and next() is the link to that feed's following page.
        OpdsClient.Feed root = client.load("https://opds.example/opds");
        OpdsClient.Feed first = client.load(root.entries().get(0).links().get(0).href());
        assertEquals(List.of("The Lighthouse Keeper", "Notes on River Stones"), titles(first));
        OpdsClient.Feed second = client.load(first.next());
        assertEquals(List.of("A Winter Garden", "Песня ветра"), titles(second));

        // searchUrl puts the query into the search description the root feed points to.
        OpdsClient.Feed found = client.load(client.searchUrl(root.search(), "winter garden"));
        assertEquals(List.of("A Winter Garden"), titles(found));
        List<String> formats = new ArrayList<>();
        // One extension per acquisition link, in link order.
        for (OpdsClient.Link link : found.entries().get(0).links()) formats.add(link.extension());
        assertEquals(List.of("epub", "fb2", "txt"), formats);
    }

    /** Gutenberg's links are rewritten onto its canonical host, where they still open. */
    @Test public void builtInCatalogsOpen() throws Exception {
        // CatalogStore.DEFAULTS is a JSON array whose entries each carry a url; each catalog's
        // first entry is followed to a book feed.
        JSONArray defaults = new JSONArray(CatalogStore.DEFAULTS);
        for (int i = 0; i < defaults.length(); i++) {
            OpdsClient.Feed feed = client.load(defaults.getJSONObject(i).getString("url"));
            OpdsClient.Feed books = client.load(feed.entries().get(0).links().get(0).href());
            assertFalse(books.entries().isEmpty());
            assertTrue(books.next(), books.next().startsWith("https://" + (i == 0 ? "www.gutenberg.org"
                : defaults.getJSONObject(i).getString("url").split("/")[2])));
        }
    }
}
