/*
 * Folds accents by splitting letters into base and combining marks (NFD), then deleting the marks.
 */
package com.melvovio.app.utils;

/** Accent folding for search. */
public class Normalizer {

    public static String removeDiacritic(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
