/*
 * Classifies a shared or opened URI as a local file and derives an import filename that carries a
 * recognized book extension. The name comes from the provider's display-name column when possible,
 * then from the URI's last path segment, then from "book", and is normalized with
 * BookFilename.forImport. A MIME type, either given or asked from the resolver, supplies the
 * extension when the name has no known one.
 */
package me.seltedor.ibouquiniste;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.Set;

import me.seltedor.ibouquiniste.core.BookFilename;
import me.seltedor.ibouquiniste.formats.SafeFiles;

final class BookIntents {
  private static final Set<String> EXTENSIONS = Set.of(
      "fb2", "epub", "zip", "txt", "html", "htm", "pdf", "cbz", "cbr", "mobi", "prc", "pdb", "djvu", "djv"
  );

  private BookIntents() {}

  /**
   * Only content and file schemes count as local; a null URI returns false.
   */
  static boolean isLocalFile(Uri uri) {
    return uri != null && (
        ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            || ContentResolver.SCHEME_FILE.equals(uri.getScheme())
    );
  }

  static String filename(ContentResolver resolver, Uri uri, String mime) {
    String name = null;
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      try (Cursor cursor = resolver.query(
          uri,
          new String[]{OpenableColumns.DISPLAY_NAME},
          null,
          null,
          null
      )) {
        if (cursor != null && cursor.moveToFirst()) {
          int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          if (column >= 0) name = cursor.getString(column);
        }
      } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
        // Providers without display-name support fall back to the URI's last path segment below.
      }
    }
    if (name == null || name.isBlank()) name = uri.getLastPathSegment();
    name = BookFilename.forImport(name == null || name.isBlank() ? "book" : name);
    // A name that already ends in a listed extension is kept as it is, and the MIME type is not
    // consulted.
    if (EXTENSIONS.contains(SafeFiles.extension(name))) return name;

    if (mime == null) mime = resolver.getType(uri);
    String extension = switch (mime == null ? "" : mime) {
      // Generic XML types are treated as FictionBook, so an XML file is imported as fb2.
      case "application/x-fictionbook", "application/x-fictionbook+xml",
           "application/fb2", "application/x-fb2", "application/xml",
           "text/xml" -> "fb2";
      case "application/epub+zip" -> "epub";
      case "application/zip", "application/x-zip-compressed",
           "application/x-fictionbook+zip" -> "zip";
      case "text/plain" -> "txt";
      case "application/pdf" -> "pdf";
      case "application/x-cbz" -> "cbz";
      case "application/x-cbr" -> "cbr";
      case "application/x-mobipocket-ebook" -> "mobi";
      default -> "";
    };
    // With an unknown or missing MIME type the name is returned without an extension; for example,
    // a name with no listed extension and type application/epub+zip gets ".epub" appended.
    return extension.isEmpty() ? name : name + "." + extension;
  }
}
