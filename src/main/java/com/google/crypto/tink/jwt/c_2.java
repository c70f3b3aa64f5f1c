package com.google.crypto.tink.jwt;

import android.text.Html;

import java.util.HashMap;

/**
 * Note helpers under the name their callers use: HTML rendering and the "text" and "pinned"
 * fields of a stored note.
 */
public class c_2 {

    private c_2() {
    }

    /** Renders note HTML; the result is a Spannable. */
    public static CharSequence d(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The note's "text" value (its HTML), "" when absent. */
    public static String B(HashMap<String, Object> note) {
        Object value = note.get("text");
        return value != null ? value.toString() : "";
    }

    /** Whether the note is pinned; a note without a boolean "pinned" value is not. */
    public static Boolean D(HashMap<String, Object> note) {
        Object value = note.get("pinned");
        return value instanceof Boolean ? (Boolean) value : Boolean.FALSE;
    }
}
