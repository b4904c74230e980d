/*
 * Holds the first page bitmaps for opening a book, plus a spread flag. owned decides whether close
 * recycles them: the three-argument constructor takes ownership, while borrowed does not.
 */
package me.seltedor.ibouquiniste.reader;

import android.graphics.Bitmap;

public record OpeningPages(Bitmap first, Bitmap second, boolean spread, boolean owned)
		implements AutoCloseable {
	public OpeningPages(Bitmap first, Bitmap second, boolean spread) {
		this(first, second, spread, true);
	}

	public static OpeningPages borrowed(Bitmap first, Bitmap second, boolean spread) {
		return new OpeningPages(first, second, spread, false);
	}

	@Override
	public void close() {
		if (!owned) return;
		if (first != null && !first.isRecycled()) first.recycle();
		// second is skipped when it is the same object as first, so one bitmap is never recycled
		// twice.
		if (second != null && second != first && !second.isRecycled()) second.recycle();
	}
}
