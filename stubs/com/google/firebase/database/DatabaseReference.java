/* Stand-in for Firebase Realtime Database: in-memory tree, for this project's build and tests. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A slash-separated path in the tree. Listener callbacks are posted to the main looper. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** null removes the node; a Map becomes child nodes. The change is applied at once. */
    public Task<Void> setValue(Object value) {
        database.set(path, value);
        return Tasks.forResult(null);
    }

    /** Delivers the value as it is now, once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = database.snapshot(path);
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    /** onChildAdded for each present child, then for later added or changed children. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        // A removed child never reaches onChildRemoved here, and onChildMoved is never called,
        // unlike Firebase.
        database.addChildListener(path, listener);
        return listener;
    }

    /** Stops the listener's callbacks. */
    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(listener);
    }
}
