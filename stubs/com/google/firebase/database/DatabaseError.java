/* Stand-in for Firebase Realtime Database: in-memory tree, for this project's build and tests. */
package com.google.firebase.database;

/** Nothing in the stand-in fails, so none is ever delivered. */
public class DatabaseError {
    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
