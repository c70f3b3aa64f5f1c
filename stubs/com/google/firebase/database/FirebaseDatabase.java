/* Stand-in for Firebase Realtime Database: in-memory tree, for this project's build and tests. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One process-wide tree. Inner nodes are TreeMaps (children in key order), leaves are String,
 * Long, Double or Boolean. A changed node is copied rather than modified, so a snapshot keeps the
 * value it was made with.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private final List<String> childListenerPaths = new ArrayList<>();
    private final List<ChildEventListener> childListeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        // Keys are not checked here; Firebase rejects paths containing '.', '#', '$', '[' or ']'.
        keys.removeIf(String::isEmpty);
        return keys;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized DataSnapshot snapshot(String path) {
        Object node = root;
        String key = null;
        for (String k : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            key = k;
        }
        return new DataSnapshot(key, node);
    }

    synchronized void set(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (String listenerPath : childListenerPaths) {
            before.add(snapshot(listenerPath).value);
        }
        root = with(root, keys(path), 0, normalize(value));
        for (int i = 0; i < childListeners.size(); i++) {
            ChildEventListener listener = childListeners.get(i);
            Object old = before.get(i);
            String previousKey = null;
            for (DataSnapshot child : snapshot(childListenerPaths.get(i)).getChildren()) {
                Object oldChild = old instanceof Map ? ((Map<?, ?>) old).get(child.getKey()) : null;
                String previous = previousKey;
                if (oldChild == null) {
                    post(() -> listener.onChildAdded(child, previous));
                } else if (!oldChild.equals(child.value)) {
                    post(() -> listener.onChildChanged(child, previous));
                }
                previousKey = child.getKey();
            }
        }
    }

    synchronized void addChildListener(String path, ChildEventListener listener) {
        String previousKey = null;
        for (DataSnapshot child : snapshot(path).getChildren()) {
            String previous = previousKey;
            post(() -> listener.onChildAdded(child, previous));
            previousKey = child.getKey();
        }
        childListenerPaths.add(path);
        childListeners.add(listener);
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        int i = childListeners.indexOf(listener);
        if (i >= 0) {
            childListenerPaths.remove(i);
            childListeners.remove(i);
        }
    }

    /** The node with value set at keys[i..]; null when that leaves it empty. */
    private static Object with(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map.putAll(cast(node));
        }
        Object child = with(map.get(keys.get(i)), keys, i + 1, value);
        if (child == null) {
            map.remove(keys.get(i));
        } else {
            map.put(keys.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Maps become TreeMaps without null or empty children; whole numbers become Long. */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        // A List stays one leaf here, while Firebase stores it as children keyed "0", "1" and so
        // on.
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) {
                map.put(Objects.toString(entry.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
