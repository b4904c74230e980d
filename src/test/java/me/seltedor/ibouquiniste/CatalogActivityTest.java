/*
 * The library's more menu opens the catalogs screen, which is driven here against the stand-in
 * OPDS catalog on opds.example: a catalog added through the screen opens, a section and the next
 * page follow, back steps down the pages; search finds books and says when it finds none; a
 * downloaded book lands in BookStore; an http address is refused; a removed built-in catalog stays
 * removed when the screen opens again.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import me.seltedor.ibouquiniste.library.BookStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
    /**
     * The application context supplies the strings and opens the "catalogs" preferences, which the
     * tests read to check what the screen saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by launch(); every helper below searches this controller's current activity, so a test
     * must launch before calling them, and the last test swaps in a new controller by launching
     * again.
     */
    private ActivityController<CatalogActivity> screen;

    @Before public void standIns() throws Exception {
        StandIns.start();
    }

    private CatalogActivity launch() {
        screen = Robolectric.buildActivity(CatalogActivity.class).setup();
        return screen.get();
    }

    /** Adds the stand-in catalog through CatalogStore, as an earlier visit would have. */
    private CatalogActivity launchWithStandIn() throws Exception {
        new CatalogStore(context.getSharedPreferences("catalogs", Context.MODE_PRIVATE))
                .save(-1, "Stand-in", "https://opds.example/opds");
        return launch();
    }

    /**
     * Returns null at once when no view shows the text, which the assertNull checks rely on.
     */
    private View find(String text) { return Views.text(screen.get().getWindow().getDecorView(), text); }

    /**
     * Unlike find, keeps running the main looper until find returns a view, for content that
     * appears only after a load.
     */
    private View shown(String text) throws Exception { return MainLooper.await(() -> find(text)); }

    /** Clicks the button labelled button inside the entry whose title is title. */
    private void clickIn(String title, int button) throws Exception {
        // The title's parent is taken as the entry's row, so the button is looked up only there; a
        // search of the whole window could hit the same button in another entry.
        Views.text((View) shown(title).getParent(), context.getString(button)).performClick();
    }

    /** The newest dialog other than the worker's progress dialog, once it shows. */
    private AlertDialog dialog() throws Exception {
        return MainLooper.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog, so without the instanceof check the worker's
            // progress dialog could be returned before the real dialog shows.
            return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
        });
    }

    /** Types the values into the dialog's fields in order and presses its positive button. */
    private void answer(String... values) throws Exception {
        AlertDialog dialog = dialog();
        List<EditText> fields = Views.all(dialog.getWindow().getDecorView(), EditText.class);
        // Fields past values.length keep their text; answer("winter") fills only the first.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the next assertion sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void libraryMenuOpensCatalogs() throws Exception {
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        library.getWindow().getDecorView().findViewWithTag("library-action-more").performClick();
        AlertDialog menu = dialog();
        // The label at position 3 is checked before clicking, so a reordered menu fails here
        // rather than opening another screen.
        assertEquals(context.getString(R.string.catalogs), menu.getListView().getItemAtPosition(3));
        shadowOf(menu).clickOnItem(3);
        assertEquals(CatalogActivity.class.getName(),
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void addedCatalogOpensSectionsAndNextPage() throws Exception {
        launch();
        find(context.getString(R.string.add_catalog)).performClick();
        // The empty first value goes to the name field and the address to the second.
        answer("", "https://opds.example/opds");
        // A blank name takes the host; an added catalog has no known language.
        shown(context.getString(R.string.catalog_language_unknown) + " · https://opds.example/opds");
        ((View) shown("opds.example").getParent()).performClick();
        shown("Stand-in catalog (opds.example)");
        clickIn("All books", R.string.catalog_open_section);
        shown("Mara Ellison");
        shown("A keeper counts the ships that pass one winter.");
        // After the next page the first page's book must be gone; the first back returns to it and
        // the second to the catalog's top.
        find(context.getString(R.string.catalog_next_page)).performClick();
        shown("A Winter Garden");
        assertNull(find("The Lighthouse Keeper"));
        screen.get().onBackPressed();
        shown("The Lighthouse Keeper");
        screen.get().onBackPressed();
        shown("Stand-in catalog (opds.example)");
        // Closing the catalog brings back the screen's intro text.
        find(context.getString(R.string.catalog_close)).performClick();
        shown(context.getString(R.string.catalog_intro));
    }

    @Test public void searchFindsBooksOrSaysNone() throws Exception {
        launchWithStandIn();
        ((View) shown("Stand-in").getParent()).performClick();
        shown("Stand-in catalog (opds.example)");
        find(context.getString(R.string.search)).performClick();
        // A query of only spaces brings a toast instead of a search.
        answer("  ");
        assertEquals(context.getString(R.string.catalog_search_empty), ShadowToast.getTextOfLatestToast());
        find(context.getString(R.string.search)).performClick();
        answer("winter");
        shown("A Winter Garden");
        assertNull(find("Notes on River Stones"));
        find(context.getString(R.string.search)).performClick();
        answer("no such book");
        shown(context.getString(R.string.catalog_no_results));
    }

    @Test public void downloadedBookJoinsTheLibrary() throws Exception {
        launchWithStandIn();
        ((View) shown("Stand-in").getParent()).performClick();
        clickIn("All books", R.string.catalog_open_section);
        clickIn("The Lighthouse Keeper", R.string.download);
        AlertDialog formats = dialog();
        assertEquals(3, formats.getListView().getCount());
        assertEquals("EPUB", formats.getListView().getItemAtPosition(0));
        shadowOf(formats).clickOnItem(0);
        assertEquals("The Lighthouse Keeper — " + context.getString(R.string.added),
                shadowOf(dialog()).getMessage().toString());
        // Robolectric gives each test fresh app data, so the one book listed is the one just
        // downloaded; try-with-resources closes the store.
        try (BookStore store = new BookStore(context)) {
            BookStore.Book book = store.list("", "recent", false).get(0);
            assertEquals("The Lighthouse Keeper", book.title());
            // The format is stored in lower case although the menu showed "EPUB".
            assertEquals("epub", book.format());
        }
    }

    @Test public void httpAddressIsRefused() throws Exception {
        launch();
        find(context.getString(R.string.add_catalog)).performClick();
        answer("Plain", "http://opds.example/opds");
        // The refusal comes as a dialog message, and neither the list nor the store gains the
        // entry.
        assertEquals(context.getString(R.string.catalog_https),
                shadowOf(dialog()).getMessage().toString());
        assertNull(find("Plain"));
        // The store must still hold exactly three entries, so the refused catalog added none.
        assertEquals(3, new CatalogStore(context.getSharedPreferences("catalogs", Context.MODE_PRIVATE))
                .entries().length());
    }

    @Test public void removedBuiltInStaysRemoved() throws Exception {
        launch();
        ((View) shown("Project Gutenberg").getParent()).performLongClick();
        // The long click opens an item menu; position 1 leads to a confirm dialog, which is
        // accepted next.
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find("Project Gutenberg"));
        // The activity is fully destroyed and a new one launched, so the list is rebuilt from what
        // was saved rather than from the old views.
        screen.pause().stop().destroy();
        launch();
        // Waiting for another built-in shows the new screen has filled its list before the absence
        // is checked.
        assertNotNull(shown("The Anarchist Library"));
        assertNull(find("Project Gutenberg"));
        // The removal is also checked in the string saved under the "catalogs" key itself.
        assertFalse(context.getSharedPreferences("catalogs", Context.MODE_PRIVATE)
                .getString("catalogs", "").contains("gutenberg.org"));
    }
}
