/* Stand-in for Firebase Realtime Database: in-memory tree, for this project's build and tests. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
