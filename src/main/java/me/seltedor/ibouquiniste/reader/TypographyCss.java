/*
 * Builds the reader stylesheet as one CSS string. It starts with a #text rule, then adds two rules
 * per role in ReaderTypography.ROLES, matched on data-ibq-role: one for size, alignment, indent,
 * line height, weight, style and family, and one for the bottom gap. Fixed rules for headings,
 * containers, empty lines and title breaks follow. Sizes and indents come from ReaderOptions,
 * while line height and gaps read CSS variables named after the role, so the page can override
 * them, with the option value or 0px as fallback.
 */
package me.seltedor.ibouquiniste.reader;

import me.seltedor.ibouquiniste.core.ReaderOptions;
import me.seltedor.ibouquiniste.core.ReaderTypography;

final class TypographyCss {
    private TypographyCss() {
    }

    /**
     * Maps a role to its font family; an empty string means the role sets no family and keeps the
     * inherited one.
     */
    static String family(String role) {
        return switch (role) {
            case "epigraph", "poem", "text-author" -> "RoleGeorgia";
            case "cite" -> "RoleBaskerville";
            case "annotation", "title", "subtitle" -> "RoleTimes";
            case "note-text" -> "RoleTrebuchet";
            default -> "";
        };
    }

    static String css(ReaderOptions options, boolean mm) {
        StringBuilder css = new StringBuilder("#text{")
                .append("orphans:1;widows:1;--ibq-profile:ios-roles-4;}");
        for (String role : ReaderTypography.ROLES) {
            String selector = "[data-ibq-role='" + role + "']";
            String family = family(role);
            // Roles without a fixed alignment follow options.justify, while plain text inherits
            // its alignment from the container.
            String align = switch (role) {
                case "epigraph", "text-author", "annotation" -> "right";
                case "title", "subtitle" -> "center";
                case "text" -> "inherit";
                default -> options.justify ? "justify" : "start";
            };
            // A negative paragraphIndent selects the 1.25em default, and 12 gives "12px"; cite and
            // note-text get 20px and every other role none.
            String indent = role.equals("text") ?
                    options.paragraphIndent < 0 ? "1.25em" : options.paragraphIndent + "px"
                    : role.equals("cite") || role.equals("note-text") ?
                    "20px" : "0";
            String fontSize = role.equals("text") ?
                    "inherit" : ReaderTypography.size(role, options.fontSize, mm) + "px";
            // For cite this gives the ReaderTypography size, justify or start, a 20px indent,
            // weight 400, normal style and the RoleBaskerville family.
            css.append(selector).append("{font-size:").append(fontSize).append(";text-align:")
                    .append(align).append(";text-indent:").append(indent)
                    .append(";line-height:var(--ibq-").append(role)
                    .append("-line,").append(options.lineHeight).append(");margin:0;font-weight:")
                    .append(role.equals("text") ?
                            "inherit" : SetBold(role) ?
                            "700" : "400")
                    .append(";font-style:")
                    .append(role.equals("text") ?
                            "inherit" : SetItalic(role) ? "italic" : "normal")
                    .append(';');
            if (!family.isEmpty()) css.append("font-family:'").append(family).append("',serif;");
            css.append('}');
            // A separate later rule with the same selector, so its margin-bottom overrides the
            // margin:0 set just above.
            css.append(selector)
                    .append("{margin-bottom:var(--ibq-")
                    .append(role)
                    .append("-gap,0px)}");
        }
        css.append("h1,h2,h3,h4,h5,h6{margin:0;text-indent:0;break-after:auto;}")
                .append("[data-ibq-heading-group]{margin-bottom:0;}")
                .append("[data-ibq-container]{margin:0;padding:0;}")
                .append("[data-ibq-role='poem'],[data-ibq-role='cite']{margin-left:10%;margin-right:10%;}")
                .append("[data-ibq-role='epigraph']{margin-left:30%;}")
                .append("br[data-ibq-role]{display:block;content:'';height:var(--ibq-empty-height,1em);}")
                .append("[data-ibq-role='empty-line']{height:var(--ibq-empty-height,1em);break-inside:avoid;}")
                .append("br[data-ibq-role='title']{height:0;margin:0;}")
                .append("[data-ibq-empty-title]{height:0;margin:0;}")
                .append("[data-ibq-role='title'],[data-ibq-role='subtitle']{break-after:auto;}")
                .append("[data-ibq-window-continuation]{text-indent:0!important;}");
        return css.toString();
    }

    /**
     * Weight 700 is given to title, subtitle and text-author only; the other roles get 400.
     */
    private static boolean SetBold(String role) {
        return role.equals("title") || role.equals("subtitle") || role.equals("text-author");
    }

    /**
     * Italic is given to annotation, poem, epigraph and text-author only.
     */
    private static boolean SetItalic(String role) {
        return role.equals("annotation") || role.equals("poem") || role.equals("epigraph") || role.equals("text-author");
    }
}
