/*
 * Rejects uploads that are not a genuine supported book by checking, in order: that the declared
 * format is known and matches the title's extension, that the size is between 1 byte and 256 MiB,
 * and that the first 80 bytes (and, for ZIP formats, the entry list) fit that format. EPUB and CBZ
 * must be ZIP containers with the expected contents, CBR must start with a RAR signature, and
 * every other format must carry no archive signature at all. Each rejection is an IOException with
 * a message, and a normal return means the file passed.
 */
package me.seltedor.ibouquiniste.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NativeBookPolicy {
  /**
   * Lower-case extensions; validate compares the format argument without lower-casing it, so
   * callers must pass it in this form.
   */
  public static final Set<String> FORMATS =
      Set.of("fb2", "epub", "pdf", "txt", "html", "htm", "mobi", "prc", "pdb", "djvu", "djv", "cbz", "cbr");

  private NativeBookPolicy() {}

  public static void validate(File file, String format, String displayTitle) throws IOException {
    var suffix = extension(displayTitle);
    if (!FORMATS.contains(format) || !format.equals(suffix))
      throw new IOException("Upload requires an original supported book, not an archive: " + displayTitle);
    if (!file.isFile() || file.length() == 0 || file.length() > 256L * 1024L * 1024L)
      throw new IOException("Invalid original book size");
    // A file shorter than 80 bytes yields a shorter head, so every signature check tests the
    // length first.
    byte[] head;
    try (var in = new FileInputStream(file)) { head = in.readNBytes(80); }
    boolean zip = head.length >= 4 && head[0] == 'P' && head[1] == 'K'
        && (head[2] == 3 || head[2] == 5 || head[2] == 7);
    boolean rar = starts(head, "Rar!");
    // Any of several further compressed-archive signatures marks the file as an archive, including
    // one read from the second byte after a 0xfd lead byte.
    boolean sevenZ = starts(head, "7z") || starts(head, "BZh") || (head.length > 1
        && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b)
        || (head.length > 5 && (head[0] & 0xff) == 0xfd
        && starts(Arrays.copyOfRange(head, 1, head.length), "7zXZ"));
    if (format.equals("epub")) {
      if (!zip) throw new IOException("EPUB is not a native EPUB container");
      try (var z = new ZipFile(file)) {
        var containerPath = "META-INF/container.xml";
        var rootPrefix = "";
        // Without a root container, exactly one nested META-INF/container.xml outside __MACOSX/ is
        // accepted, and its directory becomes the prefix for the mimetype lookup; zero or several
        // candidates are rejected.
        if (z.getEntry(containerPath) == null) {
          var alternateContainers = z.stream().map(ZipEntry::getName)
              .filter(name -> name.endsWith("/META-INF/container.xml") && !name.startsWith("__MACOSX/"))
              .collect(Collectors.toList());
          if (alternateContainers.size() != 1) throw new IOException("External ZIP is not EPUB");
          containerPath = alternateContainers.get(0);
          // The nested path may not be absolute, and may not contain a backslash, a colon, a NUL
          // or a .. segment.
          if (containerPath.startsWith("/") || containerPath.contains("\\")
              || containerPath.contains(":") || containerPath.indexOf('\0') >= 0
              || Arrays.asList(containerPath.split("/")).contains(".."))
            throw new IOException("Invalid EPUB container path");
          rootPrefix = containerPath.replaceFirst("META-INF/container\\.xml$", "");
        }
        var mimetype = z.getEntry(rootPrefix + "mimetype");
        // The size bounds allow the 20-character media type alone or followed by LF or CR LF, and
        // the pattern then checks it exactly; reading up to 23 bytes still exposes any extra byte
        // to the match.
        if (mimetype == null || mimetype.getSize() < 20 || mimetype.getSize() > 22)
          throw new IOException("External ZIP is not EPUB");
        try (var in = z.getInputStream(mimetype)) {
          var value = new String(in.readNBytes(23), StandardCharsets.US_ASCII);
          if (!value.matches("application/epub\\+zip(?:\\r?\\n)?"))
            throw new IOException("External ZIP is not EPUB");
        }
      }
    } else if (format.equals("cbz")) {
      if (!zip) throw new IOException("CBZ is not a comic container");
      int pages = 0;
      try (var z = new ZipFile(file)) {
        for (var entries = z.entries(); entries.hasMoreElements(); ) {
          var entry = entries.nextElement();
          var name = extension(entry.getName());
          if (entry.isDirectory()) continue;
          // Entry extensions are lower-cased, so PAGE.JPG counts as a page. Any other
          // non-directory entry except xml files, __MACOSX/ content and .DS_Store rejects the
          // whole file.
          if (Set.of("jpg", "jpeg", "png", "webp", "gif", "bmp").contains(name)) pages++;
          else if (!name.equals("xml") && !entry.getName().startsWith("__MACOSX/")
              && !entry.getName().endsWith(".DS_Store")) throw new IOException("External ZIP is not a comic book");
        }
      }
      if (pages == 0) throw new IOException("CBZ has no pages");
    } else if (format.equals("cbr")) {
      // For CBR only the RAR signature is checked; its entries are not listed.
      if (!rar) throw new IOException("CBR is not a comic RAR container");
    } else {
      if (zip || rar || sevenZ) throw new IOException("External archive disguised as a book: " + displayTitle);
      if (format.equals("pdf") && !starts(head, "%PDF-"))
        throw new IOException("Invalid PDF original");
      if ((format.equals("djvu") || format.equals("djv")) && !starts(head, "AT&TFORM"))
        throw new IOException("Invalid DjVu original");
    }
  }

  /**
   * Lower-cases with Locale.ROOT so the result does not depend on the device language; a name
   * without a dot gives an empty extension, which never matches FORMATS.
   */
  private static String extension(String name) {
    var dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  private static boolean starts(byte[] head, String prefix) {
    var bytes = prefix.getBytes(StandardCharsets.US_ASCII);
    if (head.length < bytes.length) return false;
    for (int index = 0; index < bytes.length; index++) if (head[index] != bytes[index]) return false;
    return true;
  }
}
