package com.pelsatra.reader.util;

/** Tidies typed text: trims it and removes line breaks, tabs and other control characters. */
public class TextFilter {

    public static String clean(String text) {
        // \p{Cntrl} matches ASCII control characters: "  a\tb\n " gives "ab", and null stays null.
        return text == null ? null : text.replaceAll("\\p{Cntrl}", "").trim();
    }
}
