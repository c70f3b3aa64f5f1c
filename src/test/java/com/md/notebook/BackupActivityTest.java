/*
 * Drives the backup screen through its buttons, dialogs and document-picker results to check local
 * zip backups, cloud backups and their restores. Each test starts signed out, with an empty
 * database and a one-note "list" preference. Helpers click a view or dialog button and then drain
 * every looper, so results a worker thread posts back are on screen before the asserts. A backup
 * writes to a file under app storage, and restore reads that same Uri back. The cases covered are
 * quick and password backups, a rejected zip entry, and cloud actions gated on sign-in and
 * internet.
 */
package com.md.notebook;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    /**
     * The restore checks compare the stored "list" with this exact string, so it must match byte
     * for byte what a restore writes back.
     */
    static final String N = "[{\"tittle\":\"A\",\"text\":\"a\"}]";
    BackupActivity a;
    SharedPreferences p;

    @Before
    public void setUp() {
        // The auth and database instances outlive one activity, so signing out and clearing the
        // root keeps earlier tests from leaking state.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("").setValue(null);
        a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        p = PreferenceManager.getDefaultSharedPreferences(a);
        // commit() writes at once, so the backup taken later in the test reads this value.
        p.edit().putString("list", N).commit();
    }

    /** Runs the screen's tasks, those of its worker thread and the results the worker posts back. */
    static void idle() {
        // One pass over a looper may queue work on another, so the passes repeat; three rounds
        // cover a hand-off to the worker and the reply it posts back to the main looper.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    /**
     * Returns the pressed dialog so a caller can still inspect it after it has closed.
     */
    static Dialog press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
        idle();
        return d;
    }

    static void type(String pw) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.passwordInput)).setText(pw);
        press(BUTTON_POSITIVE);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    String snack() {
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    Uri backup(String pw) {
        click(R.id.manualBackupButton);
        // A null password takes the positive button, the quick backup; otherwise the negative
        // button leads to the password dialog that type fills and confirms.
        if (pw == null) press(BUTTON_POSITIVE);
        else {
            press(BUTTON_NEGATIVE);
            type(pw);
        }
        // No picker runs here; the request is answered with a file under app storage, so the
        // backup is written to b.zip.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.getAction());
        Uri u = Uri.fromFile(new File(a.getFilesDir(), "b.zip"));
        // receiveResult delivers the activity result as if the picker had returned RESULT_OK with
        // this Uri.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(u));
        idle();
        return u;
    }

    void restore(Uri u) {
        click(R.id.restoreButton);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(u));
        idle();
        // The positive button confirms the dialog that follows the chosen file.
        press(BUTTON_POSITIVE);
    }

    /**
     * A successful restore shows three things: the exact note data, a snackbar, and a dialog whose
     * positive button offers a restart.
     */
    void assertRestored() {
        assertEquals(N, p.getString("list", null));
        assertEquals("Restore successful", snack());
        assertEquals("Restart", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void quickLocalBackupRestoresEveryTypeAndReplacesCurrentValues() {
        // One value of each SharedPreferences type, so every type is checked through the zip round
        // trip.
        p.edit().putBoolean("b", true).putInt("i", 7).putLong("l", 8L).putFloat("f", 1.5f)
                .putStringSet("s", Set.of("x", "y")).commit();
        Uri u = backup(null);
        assertEquals("Local backup created successfully", snack());
        // The clear and the extra "z" prove restore replaces the whole store rather than merging:
        // "i" goes back to 7 and "z" is gone.
        p.edit().clear().putString("list", "[]").putInt("i", 1).putString("z", "1").commit();
        restore(u);
        assertRestored();
        assertTrue(p.getBoolean("b", false));
        assertEquals(7, p.getInt("i", 0));
        assertEquals(8L, p.getLong("l", 0));
        assertEquals(1.5f, p.getFloat("f", 0), 0);
        assertEquals(Set.of("x", "y"), p.getStringSet("s", null));
        assertFalse(p.contains("z"));
    }

    @Test
    public void customKeyLocalBackupNeedsItsPassword() {
        Uri u = backup("pw1");
        p.edit().putString("list", "[]").commit();
        restore(u);
        // A wrong password leaves the current "list" of "[]" untouched, and the same file can be
        // restored again afterwards.
        type("bad");
        assertEquals("Restore failed: Incorrect password or corrupted data.", snack());
        assertEquals("[]", p.getString("list", null));
        restore(u);
        type("pw1");
        assertRestored();
    }

    @Test
    public void zipEntryOutsideTargetIsRejected() throws Exception {
        File zip = new File(a.getFilesDir(), "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // The ../ prefix points outside any folder the archive is unpacked into. The asserts
            // check that no evil.xml reaches the cache directory and that the preferences keep N.
            z.putNextEntry(new ZipEntry("../evil.xml"));
            z.write(1);
        }
        restore(Uri.fromFile(zip));
        assertFalse(new File(a.getCacheDir(), "evil.xml").exists());
        assertEquals(N, p.getString("list", null));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.passwordInput));
    }

    @Test
    public void cloudBackupNeedsSignInAndNetwork() {
        // While signed out, the cloud button starts AuthActivity instead of backing up.
        click(R.id.cloudManualBackupButton);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), i.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, i).setup().get();
        ((EditText) auth.findViewById(R.id.email_input)).setText("cloud1@x.com");
        ((EditText) auth.findViewById(R.id.password_input)).setText("secret");
        // Creating the account signs in and finishes the auth screen. The next cloud attempt then
        // stops only at the network check, because no internet capability has been set in this
        // test.
        auth.findViewById(R.id.create_account_button).performClick();
        idle();
        assertTrue(auth.isFinishing());
        click(R.id.cloudManualBackupButton);
        assertEquals("Please connect your device to the internet", snack());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cloudBackupAndRestore() {
        // Signs in straight through the auth instance, without the auth screen.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cloud2@x.com", "secret");
        idle();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Giving the active network the internet capability passes the connectivity check that
        // stopped the previous test.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        click(R.id.cloudManualBackupButton);
        // As in the local flow, the positive button takes the quick backup, and the last-backup
        // line changes away from "Never".
        press(BUTTON_POSITIVE);
        String last = ((TextView) a.findViewById(R.id.cloudLastBackup)).getText().toString();
        assertTrue(last, last.startsWith("Last cloud backup: ") && !last.endsWith("Never"));
        p.edit().putString("list", "[]").commit();
        click(R.id.cloudRestoreButton);
        assertRestored();

        click(R.id.cloudManualBackupButton);
        // The second round uses a password. Cloud restore asks for it before touching the data, so
        // "list" stays "[]" until pw2 is typed.
        press(BUTTON_NEGATIVE);
        type("pw2");
        p.edit().putString("list", "[]").commit();
        click(R.id.cloudRestoreButton);
        assertEquals("[]", p.getString("list", null));
        type("pw2");
        assertRestored();
    }
}
