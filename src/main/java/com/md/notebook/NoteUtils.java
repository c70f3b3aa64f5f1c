package com.md.notebook;

import java.util.HashMap;

/**
 * Null-safe reads of the fields of a stored note.
 */
public class NoteUtils {

    private NoteUtils() {
    }

    /** The "tittle" value (the key is spelled as AddActivity stores it), "" when absent. */
    public static String getTitle(HashMap<String, Object> note) {
        return valueOrEmpty(note, "tittle");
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
        return value instanceof Number ? (Number) value : 0;
    }

    private static String valueOrEmpty(HashMap<String, Object> note, String key) {
        Object value = note.get(key);
        return value != null ? value.toString() : "";
    }
}
