/* Stand-in for Firebase Realtime Database: in-memory tree, for this project's build and tests. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The value of one node at the time it was taken; a missing node has a null value. */
public class DataSnapshot {
    private final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** String, Long (for any whole number), or Object (maps as HashMaps). */
    public <T> T getValue(Class<T> type) {
        if (type == Long.class && value instanceof Number) {
            return type.cast(((Number) value).longValue());
        }
        // A model class fails this cast here, where Firebase would fill one from the node's
        // fields.
        return type.cast(plain(value));
    }

    /** A map node as a HashMap of its children, nested maps as HashMaps. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) plain(value);
    }

    /** Children in key order; none for a leaf or a missing node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            // Children follow plain string key order here, so "10" comes before "9"; Firebase puts
            // integer keys first, in numeric order.
            for (Map.Entry<String, Object> entry : FirebaseDatabase.cast(value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    private static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.cast(value).entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }
}
