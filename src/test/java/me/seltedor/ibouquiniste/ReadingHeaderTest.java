/*
 * Builds the reader's top bar the way the reader activity does, inside a plain activity after
 * ReadingArtwork is prepared, and checks two things. First, the back, basic, detailed and search
 * buttons each run the callback passed in. Second, search mode shows the search bar in place of
 * the title. Every callback appends its own label to one shared list, so the order of the clicks
 * can be compared as a single list. The header sits in an attached content view, so isShown gives
 * what is really on screen.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reader's top bar, built as ReaderActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingHeaderTest {
    /**
     * Each header callback adds its label here, and buttonsRunTheirCallbacks compares the whole
     * list, so both the contents and their order count.
     */
    private final List<String> calls = new ArrayList<>();
    private ReadingSearchBar bar;
    private ReadingHeader header;

    @Before public void build() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadingArtwork.prepare(activity);
        bar = new ReadingSearchBar(activity, query -> {}, () -> {}, () -> {}, () -> {});
        // The search bar goes in as the last argument, so the header can put it in the title's
        // place while searching.
        header = new ReadingHeader(activity, "A Title", () -> 0, () -> calls.add("back"),
                () -> calls.add("basic"), () -> calls.add("detailed"), () -> calls.add("search"), bar);
        FrameLayout root = new FrameLayout(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Setting the frame as the content view
        // attaches the header to the window, which isShown needs before it can report true.
        root.addView(header, new FrameLayout.LayoutParams(-1, -2));
        activity.setContentView(root);
    }

    @Test public void buttonsRunTheirCallbacks() {
        // Search is made available before the clicks, and its button is reached by tag, so its
        // callback is expected to land last in the list.
        header.setSearchAvailable(true);
        header.back.performClick();
        header.basic.performClick();
        header.detailed.performClick();
        header.findViewWithTag("reading-search-button").performClick();
        assertEquals(List.of("back", "basic", "detailed", "search"), calls);
    }

    @Test public void searchModeSwapsTheTitleForTheSearchBar() {
        header.show(true, false);
        assertTrue(header.findViewWithTag("reading-title").isShown());
        assertFalse(bar.isShown());
        // The activity hides the controls right after opening search; the bar must stay shown.
        header.setSearching(true);
        header.show(false, false);
        assertTrue(bar.isShown());
        assertFalse(header.findViewWithTag("reading-title").isShown());
        // After leaving search, showing the controls again must bring the title back and hide the
        // bar.
        header.setSearching(false);
        header.show(true, false);
        assertFalse(bar.isShown());
        assertTrue(header.findViewWithTag("reading-title").isShown());
    }
}
