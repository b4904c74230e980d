/*
 * The library screen's jobs, each from MainActivity as the start launches it (Start.launch): the
 * welcome guide on first start, shelves, authors and list, sort, search, import from the picker,
 * a shared file and an opened one (which then opens the reader), opening a book, resuming the
 * last one, rename, mark read, export of the original, delete from the device, and about.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.seltedor.ibouquiniste.libraryui.BookCoverView;
import me.seltedor.ibouquiniste.library.BookStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class, shadows = Start.SystemSplash.class)
public class LibraryJobsTest {
    /**
     * The welcome guide's cover as the shelves name it, author then title joined by " — " (rename
     * turns it into "Ann Reader — Guide"); a fresh start puts it on the shelves, so every test can
     * rely on it.
     */
    private static final String GUIDE = "iBouquiniste — Welcome to iBouquiniste";
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity library;

    @Rule public final FreshSingletons singletons = new FreshSingletons();

    /**
     * Keeps the activity Start.launch gives, so view, all, started and the dialogs below read its
     * window and the activities it starts.
     */
    private void start(Intent intent) throws Exception { library = Start.launch(intent); }

    private void start() throws Exception {
        // The app's own launcher intent, the one a home screen sends, so the start takes the plain
        // path with no book attached.
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Adds a plain text book, titled after its file, to the library before the app starts. */
    private long seed(String name) throws Exception {
        // The store is closed before the app starts, and the id is kept to compare with the reader
        // intent's "book" extra; the shelves show the name without its extension, so "Zeta.txt"
        // becomes the cover "Zeta".
        try (BookStore store = new BookStore(context)) {
            return store.importBook(new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)), name).book().id();
        }
    }

    /** A text file another app offers, as a file: URI. */
    private Uri file(String name) throws Exception {
        // The file holds its own name as its text, so each file has distinct content;
        // Files.writeString gives back the path, which is turned into a file: URI.
        return Uri.fromFile(Files.writeString(new File(context.getCacheDir(), name).toPath(), name).toFile());
    }

    /** Runs the app until value is non-null. */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        // A lambda cannot assign a local, so the list carries the first non-null value out of the
        // run condition to be returned.
        List<T> result = new ArrayList<>();
        Start.run(() -> {
            T next = value.get();
            if (next != null) result.add(next);
            return next != null;
        });
        return result.get(0);
    }

    /**
     * findViewWithTag gives null when no view has the tag; the generic cast lets callers assign
     * straight to TextView, EditText and the like.
     */
    private <T extends View> T view(String tag) { return library.getWindow().getDecorView().findViewWithTag(tag); }

    /** The views under the window that are T, in layout order. */
    private <T> List<T> all(Class<T> type) {
        return Views.all(library.getWindow().getDecorView(), type);
    }

    /** The shown text view whose text is text, or null. */
    private TextView find(String text) {
        // Only views that are shown count, so a label sitting in a hidden part of the window
        // cannot satisfy a wait.
        return all(TextView.class).stream().filter(label -> label.isShown() && label.getText().toString().equals(text))
                .findFirst().orElse(null);
    }

    /** The books on the shelves as their covers name them, in layout order. */
    private List<String> covers() {
        // The order is kept, so the sort and import tests can compare whole lists.
        return all(BookCoverView.class).stream().map(cover -> cover.getContentDescription().toString()).toList();
    }

    private void awaitCovers(String... books) throws InterruptedException {
        // The match must be exact, order included; it maps to true or null because await only
        // stops on a non-null value, and false would end the wait at once.
        await(() -> covers().equals(List.of(books)) ? true : null);
    }

    /** The book's cover on the shelves, or null. */
    private BookCoverView shown(String book) {
        return all(BookCoverView.class).stream().filter(cover -> cover.getContentDescription().equals(book))
                .findFirst().orElse(null);
    }

    /**
     * Waits until the book's cover is laid out and gives that view.
     */
    private BookCoverView cover(String book) throws InterruptedException { return await(() -> shown(book)); }

    /** The newest dialog other than a progress dialog, once it shows. */
    private AlertDialog dialog() throws InterruptedException {
        return await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so it is skipped here to avoid picking up
            // import progress; isShowing rules out a dismissed dialog that is still the latest one
            // made.
            return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
        });
    }

    /** Long-presses the book's cover and picks the book menu's item. */
    private void bookMenu(String book, int item) throws InterruptedException {
        // Book menu items as these tests use them: 0 rename, 1 mark read or unread, 2 export
        // original, 4 delete from device.
        cover(book).performLongClick();
        shadowOf(dialog()).clickOnItem(item);
    }

    /** The intent of the next activity the library starts. */
    private Intent started() throws InterruptedException {
        // getNextStartedActivity is null until an activity has been started, so the wait lasts
        // until the library starts one.
        return await(() -> shadowOf(library).getNextStartedActivity());
    }

    @Test public void welcomeGuideOnFirstStart() throws Exception {
        start();
        // A fresh install holds only the seeded guide.
        assertEquals(List.of(GUIDE), covers());
    }

    @Test public void shelvesAuthorsAndList() throws Exception {
        start();
        // Each mode switch waits for a view only that mode shows: the list's quoted title line,
        // the authors' label tag and the shelves' tag.
        view("library-action-list").performClick();
        await(() -> find("iBouquiniste — \"Welcome to iBouquiniste\""));
        view("library-action-authors").performClick();
        await(() -> view("author-label-iBouquiniste"));
        view("library-action-shelves").performClick();
        await(() -> view("book-shelf"));
    }

    @Test public void sortCyclesToTitle() throws Exception {
        seed("Zeta.txt");
        seed("Alpha.txt");
        start();
        // Books are seeded in the order Zeta then Alpha; the initial order is checked before any
        // tap.
        assertEquals(List.of(GUIDE, "Alpha", "Zeta"), covers());
        TextView sort = view("library-sort");
        sort.performClick();
        assertEquals(context.getString(R.string.sort_date), sort.getText().toString());
        sort.performClick();
        // Two taps move the sort through date to title; the guide's title "Welcome to
        // iBouquiniste" falls between "Alpha" and "Zeta".
        assertEquals(context.getString(R.string.title), sort.getText().toString());
        awaitCovers("Alpha", GUIDE, "Zeta");
    }

    @Test public void searchFilters() throws Exception {
        seed("Zeta.txt");
        start();
        view("library-action-search").performClick();
        EditText query = view("library-search");
        // The lower-case "zet" matches "Zeta" and hides the guide.
        query.setText("zet");
        awaitCovers("Zeta");
        query.setText("no such book");
        // With no match, the empty-result text shows and no covers stay.
        await(() -> find(context.getString(R.string.no_matching_books)));
        assertEquals(List.of(), covers());
    }

    @Test public void pickedFilesAreImported() throws Exception {
        start();
        view("library-action-more").performClick();
        // Item 1 of the more menu opens the system picker; item 0 is about.
        shadowOf(dialog()).clickOnItem(1);
        Intent picker = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Two files come back in one ClipData, the way a multi-select picker returns them; the
        // first item is given an empty label.
        ClipData picked = ClipData.newRawUri("", file("One.txt"));
        picked.addItem(new ClipData.Item(file("Two.txt")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(library).receiveResult(picker, Activity.RESULT_OK, result);
        String imported = context.getString(R.string.imported) + " (1)";
        // The summary has one line per file in the order picked, each reporting one book imported.
        assertEquals("One.txt — " + imported + "\nTwo.txt — " + imported, shadowOf(dialog()).getMessage().toString());
        awaitCovers("Two", "One", GUIDE);
    }

    @Test public void sharedFileIsImported() throws Exception {
        // The app is started by a share carrying the file in EXTRA_STREAM instead of the launcher
        // intent.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("Shared.txt")));
        assertEquals("Shared.txt — " + context.getString(R.string.imported) + " (1)",
                shadowOf(dialog()).getMessage().toString());
        awaitCovers("Shared", GUIDE);
    }

    @Test public void openedFileIsImportedAndRead() throws Exception {
        // A viewed file is imported first, and then the reader opens with the new book's id.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(file("Opened.txt"), "text/plain"));
        Intent reader = started();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        try (BookStore store = new BookStore(context)) {
            assertEquals("Opened", store.get(reader.getLongExtra("book", -1)).title());
        }
    }

    @Test public void tappedBookOpens() throws Exception {
        long id = seed("Zeta.txt");
        start();
        cover("Zeta").performClick();
        Intent reader = started();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(id, reader.getLongExtra("book", -1));
    }

    @Test public void lastBookResumes() throws Exception {
        long id = seed("Zeta.txt");
        // commit writes synchronously, so the saved resume book is in place before the launch
        // reads it; the reader is then expected to open with coldStart set.
        context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putLong("resumeBook", id).commit();
        start();
        Intent reader = started();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(id, reader.getLongExtra("book", -1));
        assertTrue(reader.getBooleanExtra("coldStart", false));
    }

    @Test public void rename() throws Exception {
        start();
        bookMenu(GUIDE, 0);
        AlertDialog form = dialog();
        // The rename form's first field is the title and its second the author, which together
        // give the cover "Ann Reader — Guide".
        List<EditText> fields = Views.all(form.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Guide");
        fields.get(1).setText("Ann Reader");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCovers("Ann Reader — Guide");
    }

    @Test public void markRead() throws Exception {
        start();
        BookCoverView unread = cover(GUIDE);
        bookMenu(GUIDE, 1);
        // Marking the book read replaces its cover with a new view, so the wait compares identity
        // with the old one; afterwards item 1 of the menu reads mark unread.
        await(() -> shown(GUIDE) != unread ? true : null);
        cover(GUIDE).performLongClick();
        assertEquals(context.getString(R.string.mark_unread), dialog().getListView().getItemAtPosition(1));
    }

    @Test public void exportOriginal() throws Exception {
        start();
        bookMenu(GUIDE, 2);
        Intent create = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested name is that of the guide's original asset, which is then compared byte
        // for byte with what was written.
        assertEquals("ReadMe-en.fb2", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/ReadMe-en.fb2");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Whatever the app writes to this URI is captured in saved.
        shadowOf(library.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(library).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // The toast tells the write has finished before the bytes are compared.
        await(() -> context.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        try (InputStream original = context.getAssets().open("welcome/ReadMe-en.fb2")) {
            assertArrayEquals(original.readAllBytes(), saved.toByteArray());
        }
    }

    @Test public void deleteFromDevice() throws Exception {
        seed("Zeta.txt");
        start();
        bookMenu("Zeta", 4);
        AlertDialog confirm = dialog();
        // Deletion asks for confirmation with the device-only warning before anything is removed.
        assertEquals(context.getString(R.string.local_delete_warning), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCovers(GUIDE);
    }

    @Test public void about() throws Exception {
        start();
        view("library-action-more").performClick();
        shadowOf(dialog()).clickOnItem(0);
        // The message formats the version name and the version code, the code passed as a long.
        assertEquals(context.getString(R.string.build_version, BuildConfig.VERSION_NAME, (long) BuildConfig.VERSION_CODE),
                shadowOf(dialog()).getMessage().toString());
    }
}
