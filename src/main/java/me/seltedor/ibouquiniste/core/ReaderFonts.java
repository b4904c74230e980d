/*
 * Holds the fixed catalogue of bundled reader font families and resolves stored setting IDs
 * against it. Each Family pairs an ID, a display name, the iosName label and a generic kind with
 * its Face list. The regular and variable helpers build most entries of ALL. Lookups go through
 * migrate first, so find accepts legacy generic IDs and null. fallback picks a family of the same
 * generic kind, and asset maps a relative id/file path to the bundled path under fonts/.
 */
package me.seltedor.ibouquiniste.core;

import java.util.List;
import java.util.Objects;

/** Bundled reader fonts and their setting IDs. */
public final class ReaderFonts {
    /**
     * Must be an ID present in ALL, because migrate returns it for a null setting, so find(null)
     * resolves to this family.
     */
    public static final String DEFAULT = "liberationsans";

    /** One font face of a bundled family. */
    public static final class Face {
        /**
         * File name inside the family's folder; asset and regularAsset prefix it with fonts/ and
         * the family ID.
         */
        private final String file;
        /**
         * Either one weight such as 400 or a space-separated range such as 400 700 for a variable
         * file.
         */
        private final String weight;
        private final String style;

        public Face(String file, String weight, String style) {
            this.file = file;
            this.weight = weight;
            this.style = style;
        }

        public String file() { return file; }
        public String weight() { return weight; }
        public String style() { return style; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Face)) return false;
            Face face = (Face) o;
            return Objects.equals(file, face.file) && Objects.equals(weight, face.weight)
                    && Objects.equals(style, face.style);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, weight, style);
        }

        @Override
        public String toString() {
            return "Face[file=" + file + ", weight=" + weight + ", style=" + style + "]";
        }
    }

    public static final class Family {
        private final String id;
        private final String name;
        private final String iosName;
        private final String generic;
        /**
         * Order matters: regularAsset reads the first face, so the list must not be empty and the
         * upright face goes first.
         */
        private final List<Face> faces;

        public Family(String id, String name, String iosName, String generic, List<Face> faces) {
            this.id = id;
            this.name = name;
            this.iosName = iosName;
            this.generic = generic;
            this.faces = faces;
        }

        public String id() { return id; }
        public String name() { return name; }
        /** The family the iOS reader preset maps this choice to. */
        public String iosName() { return iosName; }
        public String generic() { return generic; }
        public List<Face> faces() { return faces; }

        /**
         * Joins both names, e.g. name Foo and iosName Bar give "Foo (Bar)".
         */
        public String label() {
            return name + " (" + iosName + ")";
        }

        /**
         * For a family built by regular this is fonts/<id>/regular.ttf, and for one built by
         * variable it is fonts/<id>/normal.ttf, e.g. fonts/lora/normal.ttf.
         */
        public String regularAsset() {
            return "fonts/" + id + "/" + faces.get(0).file();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Family)) return false;
            Family family = (Family) o;
            return Objects.equals(id, family.id) && Objects.equals(name, family.name)
                    && Objects.equals(iosName, family.iosName) && Objects.equals(generic, family.generic)
                    && Objects.equals(faces, family.faces);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, iosName, generic, faces);
        }

        @Override
        public String toString() {
            return "Family[id=" + id + ", name=" + name + ", iosName=" + iosName + ", generic=" + generic
                    + ", faces=" + faces + "]";
        }
    }

    /**
     * Four static files covering weights 400 and 700, each in normal and italic style.
     */
    private static Family regular(String id, String name, String iosName, String generic) {
        return new Family(id, name, iosName, generic, List.of(
                new Face("regular.ttf", "400", "normal"), new Face("bold.ttf", "700", "normal"),
                new Face("italic.ttf", "400", "italic"), new Face("bolditalic.ttf", "700", "italic")));
    }

    // Single-weight families whose file is a variable font spanning the weight range.
    private static Family variable(String id, String name, String iosName, String generic, String weight) {
        // Both faces carry the same weight range string, e.g. "400 700", since one file serves
        // every weight; there is no bold file, so asset returns null for id/bold.ttf in these
        // families.
        return new Family(id, name, iosName, generic, List.of(
                new Face("normal.ttf", weight, "normal"), new Face("italic.ttf", weight, "italic")));
    }

    /**
     * IDs must stay unique because find stops at the first match; the comicrelief entry is built
     * inline because it has only upright faces.
     */
    public static final List<Family> ALL = List.of(
            variable("arimo", "Arimo", "Arial", "sans-serif", "400 700"),
            regular("dejavusans", "DejaVu Sans", "Verdana", "sans-serif"),
            regular("firasans", "Fira Sans", "Trebuchet MS", "sans-serif"),
            variable("lora", "Lora", "Georgia", "serif", "400 700"),
            variable("nunitosans", "Nunito Sans", "Avenir Next", "sans-serif", "200 1000"),
            variable("sourceserif4", "Source Serif 4", "Baskerville", "serif", "200 900"),
            new Family("comicrelief", "Comic Relief", "Chalkboard SE", "sans-serif", List.of(
                    new Face("regular.ttf", "400", "normal"), new Face("bold.ttf", "700", "normal"))),
            variable("cormorant", "Cormorant", "Cochin", "serif", "300 700"),
            regular("cousine", "Cousine", "Courier New", "monospace"),
            regular("lato", "Lato", "Gill Sans", "sans-serif"),
            regular("liberationsans", "Liberation Sans", "Helvetica", "sans-serif"),
            regular("dejavumono", "DejaVu Sans Mono", "Menlo", "monospace"),
            regular("ptserif", "PT Serif", "Palatino", "serif"),
            variable("bitter", "Bitter", "Superclarendon", "serif", "100 900"),
            regular("tinos", "Tinos", "Times New Roman", "serif"));

    /** Old generic-family setting IDs, migrated to the nearest bundled family. */
    public static String migrate(String id) {
        // A missing setting falls back to DEFAULT; unknown IDs pass through unchanged, so find
        // returns null for them.
        if (id == null) return DEFAULT;
        switch (id) {
            case "serif": return "lora";
            case "sans-serif": return "arimo";
            case "monospace": return "dejavumono";
            default: return id;
        }
    }

    public static Family find(String id) {
        String migrated = migrate(id);
        // Linear scan of ALL with the migrated ID, e.g. find("serif") yields the lora family while
        // find("nosuch") yields null.
        return ALL.stream().filter(f -> f.id().equals(migrated)).findFirst().orElse(null);
    }

    /** A bundled family of the same generic kind. */
    public static Family fallback(Family family) {
        // Any generic kind other than sans-serif or monospace, serif included, ends at tinos; all
        // three target IDs are in ALL, so a family is found.
        switch (family.generic()) {
            case "sans-serif": return find("arimo");
            case "monospace": return find("cousine");
            default: return find("tinos");
        }
    }

    /** Maps a relative font path to its bundled asset path, or null. */
    public static String asset(String url) {
        // Only exact id/file pairs of listed faces match, e.g. lora/italic.ttf gives
        // fonts/lora/italic.ttf but lora/bold.ttf gives null; a null url matches nothing and also
        // gives null.
        for (Family font : ALL)
            for (Face face : font.faces())
                if ((font.id() + "/" + face.file()).equals(url)) return "fonts/" + url;
        return null;
    }

    private ReaderFonts() {}
}
