/*
 * Robolectric tests for AuthActivity and AccountDetailsActivity, run against FirebaseAuth. Every
 * test starts signed out, drives views and dialogs through the static helpers, and idles the main
 * looper so task listeners and dialog changes take effect before the asserts. Some checks read
 * auth tasks with isSuccessful right after the call, so they rely on those tasks being complete as
 * soon as they are returned. Accounts are created with the password "secret1", which the dialog
 * helpers then enter as the current password.
 */
package com.md.notebook;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The tests share this one instance with the activities, so signing in or out here is what
     * those activities see.
     */
    final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() {
        // Signing out before each test keeps a user from an earlier test from leaking in.
        auth.signOut();
    }

    static void idle() {
        // Runs everything queued on the main looper, which is where the activities' success and
        // failure listeners and the dialog updates run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts either an Activity or a Dialog, because both offer findViewById without a shared
     * type.
     */
    static void set(Object v, int id, String s) {
        EditText e = v instanceof Activity ? ((Activity) v).findViewById(id) : ((Dialog) v).findViewById(id);
        e.setText(s);
    }

    static AuthActivity authWith(String email, String pw, int button) {
        // setup takes the activity through create, start and resume before its fields are filled
        // in.
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        set(a, R.id.email_input, email);
        set(a, R.id.password_input, pw);
        a.findViewById(button).performClick();
        idle();
        return a;
    }

    /**
     * Clicking a card opens a dialog, and the latest dialog is taken to be the one that card
     * opened.
     */
    static Dialog open(Activity a, int card) {
        a.findViewById(card).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button; validation failures keep the dialog showing, and the tests
     * check for that.
     */
    static void save(Dialog d) {
        ((AlertDialog) d).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    static String error(Dialog d, int layout) {
        // String.valueOf turns a cleared (null) error into the text "null", which
        // passwordAndEmailChangesAreValidated compares against.
        return String.valueOf(((TextInputLayout) d.findViewById(layout)).getError());
    }

    static void assertGoesToAuth(Activity a) {
        // Passes only if the activity both started AuthActivity and finished itself.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    AccountDetailsActivity signedInDetails(String email) {
        // Creating the account also signs it in, so the details screen opens for a signed-in user.
        auth.createUserWithEmailAndPassword(email, "secret1");
        idle();
        return Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
    }

    @Test
    public void createAccountThenSignIn() {
        // Success is seen as the screen finishing; the same email then signs in again with the
        // same password.
        assertTrue(authWith("new@x.com", "secret1", R.id.create_account_button).isFinishing());
        assertEquals("new@x.com", auth.getCurrentUser().getEmail());
        auth.signOut();
        assertTrue(authWith("new@x.com", "secret1", R.id.sign_in_button).isFinishing());
        assertEquals("new@x.com", auth.getCurrentUser().getEmail());
    }

    @Test
    public void signInRefusesWrongPasswordAndEmptyFields() {
        auth.createUserWithEmailAndPassword("old@x.com", "secret1");
        auth.signOut();
        // A wrong password shows the auth error as a toast and leaves the screen open; an empty
        // password is refused locally, before any auth call.
        AuthActivity a = authWith("old@x.com", "wrong", R.id.sign_in_button);
        assertEquals("The email or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(auth.getCurrentUser());
        a = authWith("old@x.com", "", R.id.create_account_button);
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void detailsShowUserAndRenameUpdatesName() {
        AccountDetailsActivity a = signedInDetails("name@x.com");
        TextView name = a.findViewById(R.id.name_value);
        // A user without a display name is shown as "Not set".
        assertEquals("Not set", name.getText().toString());
        assertEquals("name@x.com", ((TextView) a.findViewById(R.id.email_value)).getText().toString());
        Dialog d = open(a, R.id.name_card);
        set(d, R.id.name_input, "Ann");
        save(d);
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", auth.getCurrentUser().getDisplayName());
    }

    /**
     * Fills all four fields and saves, then requires the dialog to still be open, meaning the save
     * was refused, and returns the error shown on the given layout.
     */
    static String change(Activity a, int card, String email, String pw, String confirm, int layout) {
        Dialog d = open(a, card);
        set(d, R.id.current_password_input, "secret1");
        set(d, R.id.email_input, email);
        set(d, R.id.new_password_input, pw);
        set(d, R.id.confirm_password_input, confirm);
        save(d);
        assertTrue(d.isShowing());
        return error(d, layout);
    }

    @Test
    public void passwordAndEmailChangesAreValidated() {
        AccountDetailsActivity a = signedInDetails("valid@x.com");
        int pw = R.id.change_password_card, em = R.id.email_card;
        // Each call opens a fresh dialog: the first two are refused for the email, the next two
        // for the new password's length and for its confirmation.
        assertEquals("Email is required", change(a, em, "", "", "", R.id.email_layout));
        assertEquals("Invalid email address", change(a, em, "bad", "", "", R.id.email_layout));
        assertEquals("Password must be at least 6 characters", change(a, pw, "", "abc", "abc", R.id.new_password_layout));
        assertEquals("Passwords do not match", change(a, pw, "", "abcdef", "abcdeg", R.id.confirm_password_layout));
        // The refused attempts left the password at "secret1".
        assertTrue(auth.signInWithEmailAndPassword("valid@x.com", "secret1").isSuccessful());
        // The dialog kept its input: mending the confirmation and saving again changes the password.
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.confirm_password_input, "abcdef");
        save(d);
        assertFalse(d.isShowing());
        // After a successful save the dialog closes and the confirmation error is cleared.
        assertEquals("null", error(d, R.id.confirm_password_layout));
        assertTrue(auth.signInWithEmailAndPassword("valid@x.com", "abcdef").isSuccessful());
    }

    @Test
    public void signOutGoesToAuthAndStaysSignedOut() {
        AccountDetailsActivity a = signedInDetails("out@x.com");
        open(a, R.id.sign_out_card);
        save(ShadowDialog.getLatestDialog());
        assertNull(auth.getCurrentUser());
        assertGoesToAuth(a);
        // A newly opened details screen with no signed-in user also goes straight to AuthActivity.
        assertGoesToAuth(Robolectric.buildActivity(AccountDetailsActivity.class).setup().get());
    }

    @Test
    public void deleteAccountAfterPasswordRemovesIt() {
        AccountDetailsActivity a = signedInDetails("del@x.com");
        // The first save confirms the delete dialog, which then asks for the current password
        // before the account is removed.
        save(open(a, R.id.delete_account_card));
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.current_password_input, "secret1");
        save(d);
        assertNull(auth.getCurrentUser());
        assertGoesToAuth(a);
        // Signing in with the old credentials fails, so the account is really gone and not just
        // signed out.
        assertFalse(auth.signInWithEmailAndPassword("del@x.com", "secret1").isSuccessful());
    }
}
