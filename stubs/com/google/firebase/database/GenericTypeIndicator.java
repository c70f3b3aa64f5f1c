/* Stand-in for Firebase Realtime Database: in-memory tree, for this project's build and tests. */
package com.google.firebase.database;

/** Names the wanted type in getValue; subclassed anonymously by callers. */
public abstract class GenericTypeIndicator<T> {
}
