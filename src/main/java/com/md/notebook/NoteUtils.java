/*
 * Reads the fields of a note map as the notes list stores them, without failing on missing or
 * oddly typed values. Screens such as ViewActivity read a note only through these helpers, and
 * they render its HTML text with fromHtml.
 */
package com.md.notebook;

import android.text.Html;

import java.util.HashMap;

/**
 * Null-safe reads of the fields of a stored note, and the rendering of its HTML text.
 */
public class NoteUtils {

    private NoteUtils() {
    }

    /** The "tittle" value (the key is spelled as AddActivity stores it), "" when absent. */
    public static String getTitle(HashMap<String, Object> note) {
        return valueOrEmpty(note, "tittle");
    }

    /** The "text" value (its HTML), "" when absent. */
    public static String getText(HashMap<String, Object> note) {
        return valueOrEmpty(note, "text");
    }

    /** Whether the note is pinned; a note without a boolean "pinned" value is not. */
    public static boolean isPinned(HashMap<String, Object> note) {
        Object value = note.get("pinned");
        // Only an actual Boolean true counts, so a stored string "true" reads as not pinned.
        return value instanceof Boolean && (Boolean) value;
    }

    /** Renders note HTML; the result is a Spannable. */
    public static CharSequence fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The "date" value, "" when absent. */
    public static String getDate(HashMap<String, Object> note) {
        return valueOrEmpty(note, "date");
    }

    /**
     * The "timestamp" value when it is a number, else 0. Gson reads JSON numbers as Double, so
     * callers widen it with longValue().
     */
    public static Number getTimestamp(HashMap<String, Object> note) {
        Object value = note.get("timestamp");
        // When the key is absent the result is the Integer 0, so callers must read it through
        // Number methods rather than cast it.
        return value instanceof Number ? (Number) value : 0;
    }

    private static String valueOrEmpty(HashMap<String, Object> note, String key) {
        Object value = note.get(key);
        // Any non-null value is turned into text with toString, so a number read back by Gson as
        // 5.0 gives "5.0".
        return value != null ? value.toString() : "";
    }
}
