package com.briribex.kmpdfkit.utlis;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Maps the PDF base font names (Courier, Helvetica, Times and their styles) to names and Android
 * typefaces.
 */
public class KMPDFFontUtil {

    /**
     * The base font name for the family of fontName in the given style, e.g. ("Times", true, true)
     * gives "Times-BoldItalic" and ("Courier-Bold", false, true) gives "Courier-Oblique".
     */
    public static String getRealTypeface(String fontName, boolean isBold, boolean isItalic) {
        String family = fontName.split("-")[0];
        boolean times = family.startsWith("Times");
        String style = (isBold ? "Bold" : "") + (isItalic ? (times ? "Italic" : "Oblique") : "");
        if (style.length() == 0) {
            return times ? "Times-Roman" : family;
        }
        return family + "-" + style;
    }

    /**
     * A typeface for the font name. The base fonts are not installed, so each resolves to a styled
     * copy of the system font of its kind: Courier to monospace, Times to serif, any other name to
     * sans serif.
     */
    public static Typeface getInnerTypeface(Context context, String fontName) {
        String name = String.valueOf(fontName);
        Typeface family = name.startsWith("Courier") ? Typeface.MONOSPACE
                : name.startsWith("Times") ? Typeface.SERIF : Typeface.SANS_SERIF;
        int style = (name.contains("Bold") ? Typeface.BOLD : 0)
                | (name.contains("Italic") || name.contains("Oblique") ? Typeface.ITALIC : 0);
        return Typeface.create(family, style);
    }
}
