/* Stand-in for Firebase Auth: in-memory email/password accounts, for this project's build and tests. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    String password;
    private String displayName;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request with no name set clears the name here; Firebase leaves the fields a request
        // does not set unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    /** Fails unless the credential holds this account's email and password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email) || !password.equals(credential.password)) {
            return Tasks.forException(new Exception("The password is incorrect."));
        }
        return Tasks.forResult(null);
    }

    /** Succeeds without changing the email: no mail is sent, so its link is never followed. */
    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        // This always succeeds here, while Firebase can fail with a weak password or ask for a
        // recent sign-in.
        password = newPassword;
        return Tasks.forResult(null);
    }

    /** Removes the account and signs out. */
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.accounts.remove(email);
        if (auth.currentUser == this) {
            auth.signOut();
        }
        return Tasks.forResult(null);
    }
}
