/*
 * Stores and restores each book's reading position in private shared preferences as a
 * "chapter:offset" string. The key combines the book id and its storage key. A value under the
 * older id-only key is moved to the new key the first time it loads as a valid position.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.content.SharedPreferences;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;

final class ReadingFlow {
  private static final String PREFERENCES = "reading_page_flow";

  static Location load(Context context, BookStore.Book book, BookDocument document) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String legacyKey = "book-" + book.id();
    String key = key(book);
    // Falls back to the older key only when the new key is missing or empty.
    boolean migrated = preferences.getString(key, "").isEmpty() && preferences.contains(legacyKey);
    String value = migrated ? preferences.getString(legacyKey, "") : preferences.getString(key, "");
    if (value.isEmpty())
      return null;
    try {
      // For example "3:120" gives chapter 3, offset 120. A value with no colon throws an index
      // exception, and any position outside the document returns null.
      String[] parts = value.split(":");
      int chapter = Integer.parseInt(parts[0]);
      int offset = Integer.parseInt(parts[1]);
      if (chapter < 0 || chapter >= document.chapters.size() || offset < 0
          || offset >= document.chapters.get(chapter).text().length())
        return null;
      Location location = new Location(chapter, offset);
      // Writing the new key also removes the older one.
      if (migrated)
        save(context, book, location);
      return location;
    } catch (NumberFormatException | IndexOutOfBoundsException exception) {
      return null;
    }
  }

  static void save(Context context, BookStore.Book book, Location location) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String value = location == null ? "" : location.chapter() + ":" + location.offset();
    String key = "book-" + book.id();
    // Skips the write when the stored value already matches and no older key remains; a null
    // location with nothing stored also ends here.
    if (value.equals(preferences.getString(key(book), "")) && !preferences.contains(key))
      return;
    // The older key is removed on every write, and a null location clears the new key as well.
    SharedPreferences.Editor editor = preferences.edit().remove(key);
    if (value.isEmpty())
      editor.remove(key(book)).apply();
    else
      editor.putString(key(book), value).apply();
  }

  private static String key(BookStore.Book book) {
    return "book-" + book.id() + "-" + book.storageKey();
  }
}
