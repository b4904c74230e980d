/*
 * Stands in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page, backed
 * by the native pdfium library), which Robolectric does not run; a test names it with @Config(shadows
 * = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class}). It reads the document for real:
 * the file's objects, the catalog's page tree walked in order, and each page's MediaBox, which a
 * page may inherit from its parents. Nothing is drawn: render leaves the bitmap as the caller filled
 * it. Objects kept in compressed object streams are not read; such a file is refused as a damaged
 * one.
 */
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog\\b.*?/Pages\\s+(\\d+)\\s+\\d+\\s+R", Pattern.DOTALL);
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");
    @RealObject private PdfRenderer real;
    /** Width and height in points of each page, in page order. */
    private final List<int[]> pages = new ArrayList<>();

    /** Reads the file behind input from its current position; the descriptor stays open. */
    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        for (Matcher object = OBJECT.matcher(text); object.find(); ) objects.put(object.group(1), object.group(2));
        for (String object : objects.values()) {
            Matcher catalog = CATALOG.matcher(object);
            if (catalog.find()) { walk(objects, catalog.group(1), null); return; }
        }
        throw new IOException("file not in PDF format or corrupted");
    }

    /** Adds the pages under the page tree node id, which inherit box unless they set their own. */
    private void walk(Map<String, String> objects, String id, String box) throws IOException {
        String node = objects.get(id);
        if (node == null) throw new IOException("file not in PDF format or corrupted");
        Matcher own = BOX.matcher(node);
        if (own.find()) box = own.group(1);
        Matcher kids = KIDS.matcher(node);
        if (kids.find()) {
            for (Matcher kid = REFERENCE.matcher(kids.group(1)); kid.find(); ) walk(objects, kid.group(1), box);
            return;
        }
        if (box == null) throw new IOException("file not in PDF format or corrupted");
        String[] corners = box.trim().split("\\s+");
        pages.add(new int[]{(int) Math.abs(Double.parseDouble(corners[2]) - Double.parseDouble(corners[0])),
                (int) Math.abs(Double.parseDouble(corners[3]) - Double.parseDouble(corners[1]))});
    }

    @Implementation protected int getPageCount() { return pages.size(); }

    @Implementation protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /** The caller owns the descriptor and closes it. */
    @Implementation protected void close() {}

    /** One page of the document, sized from its MediaBox. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int width, height;

        @Implementation protected void __constructor__(PdfRenderer document, int index) {
            int[] size = ((ShadowPdfRenderer) Shadow.extract(document)).pages.get(index);
            width = size[0];
            height = size[1];
        }

        @Implementation protected int getWidth() { return width; }

        @Implementation protected int getHeight() { return height; }

        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {}

        @Implementation protected void close() {}
    }
}
