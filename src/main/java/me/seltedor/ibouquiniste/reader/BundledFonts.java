/*
 * Builds CSS @font-face rules that point at bundled font files served from a local book URL. They
 * are registered under the fixed family names ReaderFont, ReaderFallback and four role names, and
 * stack gives the matching font-family list.
 */
package me.seltedor.ibouquiniste.reader;

import me.seltedor.ibouquiniste.core.ReaderFonts;

final class BundledFonts {
	static String css(ReaderFonts.Family family) {
		var out = new StringBuilder();
		out.append(faces(family, "ReaderFont"));
		var fallback = ReaderFonts.fallback(family);
		// Fallback rules are emitted only when the fallback is a different family, so the same
		// faces are not declared twice.
		if (!family.id().equals(fallback.id())) out.append(faces(fallback, "ReaderFallback"));
		return out.toString();
	}

	static String stack(ReaderFonts.Family family) {
		// The family's generic name ends the list, so the engine still has a fallback if neither
		// face set applies.
		return "'ReaderFont','ReaderFallback'," + family.generic();
	}

	static String roles() {
		var out = new StringBuilder();
		// Each role name is bound to one bundled family looked up by id.
		out.append(faces(ReaderFonts.find("tinos"), "RoleTimes"));
		out.append(faces(ReaderFonts.find("lora"), "RoleGeorgia"));
		out.append(faces(ReaderFonts.find("firasans"), "RoleTrebuchet"));
		out.append(faces(ReaderFonts.find("sourceserif4"), "RoleBaskerville"));
		return out.toString();
	}

	private static String faces(ReaderFonts.Family family, String role) {
		var out = new StringBuilder();
		// One rule is emitted per face; font-display:block hides text until the font loads rather
		// than showing a substitute first.
		for (var face : family.faces())
			out.append("@font-face{font-family:").append(role)
					.append(";src:url(https://book.local/fonts/").append(family.id()).append('/')
					.append(face.file()).append(") format('truetype');font-weight:")
					.append(face.weight()).append(";font-style:").append(face.style())
					.append(";font-display:block;}");
		return out.toString();
	}

	private BundledFonts() {
	}
}
