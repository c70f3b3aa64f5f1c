/*
 * Backs up the app's default preferences file, encrypted, either to a cloud database through
 * CloudBackupManager or to a zip file the user saves with the system document picker, and restores
 * it again. Button clicks on the main thread lead to dialogs that choose the default key or a
 * custom password. Local zipping and all restore work are posted to one HandlerThread, and results
 * return through runOnUiThread; cloud backup and first cloud restore report through callbacks.
 * Each restore tries DEFAULT_ENCRYPTION_KEY first and falls back to a password prompt, and success
 * offers an app restart. The worker must be started in onCreate before anything is posted, and
 * currentTempZip carries the zip from the worker to the save callback.
 */
package com.md.notebook;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the worker thread's name.
     */
    private static final String TAG = "BackupActivity";
    // Centralized constant for the preferences file name
    private static final String MAIN_PREFS_NAME = "com.md.notebook_preferences";
    // Key used in the main app's SharedPreferences to store the auto-backup setting
    public static final String PREF_AUTO_BACKUP_ENABLED = "auto_backup_enabled";
    private static final String PREF_LAST_CLOUD_BACKUP_TIME = "last_cloud_backup_time";

    /**
     * Names the temporary zip in the cache directory and is also offered as the suggested title in
     * the save dialog.
     */
    private static final String ZIP_NAME = "MD_Notes_Backup.zip";

    // Key used for "Quick Backup" encryption and the first restore attempt
    static final String DEFAULT_ENCRYPTION_KEY = "DEFAULT_ENCRYPTION_KEY_PLACEHOLDER";

    // UI Components
    private MaterialToolbar toolbar;
    private MaterialSwitch autoBackupSwitch;
    private MaterialButton cloudManualBackupButton;
    private MaterialButton cloudRestoreButton;
    private TextView cloudLastBackup;
    private MaterialButton manualBackupButton;
    private MaterialButton restoreButton;
    /**
     * Made visible before each long operation and hidden again by the matching success or failure
     * handler.
     */
    private LoadingIndicator progressIndicator;

    // Helpers
    // Backup and restore work runs on this thread, and hands its results back with runOnUiThread.
    private final HandlerThread worker = new HandlerThread(TAG);
    /**
     * Bound to the worker's looper in onCreate, so it is null until then; posted tasks run one at
     * a time in the order posted.
     */
    private Handler handler;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mDatabase;

    // For local backup
    private ActivityResultLauncher<Intent> saveLauncher;
    private ActivityResultLauncher<String> filePickerLauncher;
    /**
     * Written on the worker thread in createLocalBackupFile, then read and cleared on the main
     * thread in onSaveResult.
     */
    private File currentTempZip;

    // SharedPreferences instance
    private SharedPreferences prefs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable Edge-to-Edge
        EdgeToEdge.enable(this);

        // Lets content draw behind the status and navigation bars; the inset listeners below add
        // the padding that keeps the app bar and scroll content clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_backup);

        // --- M3 Edge-to-Edge INSETS HANDLING ---

        // 1. Root View (passes the insets through unchanged)
        View rootView = getWindow().getDecorView();
        // Returns the insets unconsumed so the app bar and scroll view listeners still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> windowInsets);

        // 2. App Bar Layout (TOP padding for Status Bar)
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, windowInsets) -> {
            // Only the top edge is padded, with the status bar height; for example a 63px status
            // bar gives the app bar 63px of top padding and none on the sides.
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
            return windowInsets;
        });

        // 3. Scroll View (BOTTOM padding for System Bars)
        NestedScrollView contentScrollView = findViewById(R.id.content_backup);
        ViewCompat.setOnApplyWindowInsetsListener(contentScrollView, (v, windowInsets) -> {
            // Uses systemBars so the navigation bar height is included; left, top and right
            // padding are kept and only the bottom is replaced.
            int bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
            return windowInsets;
        });
        // --- END INSETS HANDLING ---

        worker.start();
        handler = new Handler(worker.getLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();

        initializeViews();
        setupToolbar();
        setupListeners();
        setupLaunchers();

        // The listener is already attached, so if the stored value differs from the layout's
        // initial state it fires and writes the same value back.
        boolean autoBackupEnabled = prefs.getBoolean(PREF_AUTO_BACKUP_ENABLED, false);
        autoBackupSwitch.setChecked(autoBackupEnabled);

        // Also called from onResume, so the label refreshes when the user returns, for example
        // after logging in on the auth screen.
        fetchCloudLastBackupTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen issues a fresh one-shot database read.
        fetchCloudLastBackupTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish before the looper stops; posts made
        // after that are not run.
        worker.quitSafely();
    }


    private void initializeViews() {
        toolbar = findViewById(R.id.toolbar);
        autoBackupSwitch = findViewById(R.id.autoBackupSwitch);
        cloudManualBackupButton = findViewById(R.id.cloudManualBackupButton);
        cloudRestoreButton = findViewById(R.id.cloudRestoreButton);
        cloudLastBackup = findViewById(R.id.cloudLastBackup);
        manualBackupButton = findViewById(R.id.manualBackupButton);
        restoreButton = findViewById(R.id.restoreButton);
        progressIndicator = findViewById(R.id.progressIndicator);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Backup");
        }
    }

    private void setupListeners() {
        // Each toggle writes at once; apply commits in memory and writes to disk in the
        // background.
        autoBackupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(PREF_AUTO_BACKUP_ENABLED, isChecked).apply());

        cloudManualBackupButton.setOnClickListener(this::onCloudBackupClicked);
        cloudRestoreButton.setOnClickListener(this::onCloudRestoreClicked);
        manualBackupButton.setOnClickListener(this::onManualBackupClicked);
        restoreButton.setOnClickListener(this::onRestoreButtonClicked);
    }

    private void setupLaunchers() {
        // GetContent hands onRestoreFileSelected the picked Uri, or null when the user backs out.
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                this::onRestoreFileSelected
        );

        // Receives the outcome of the ACTION_CREATE_DOCUMENT intent built in launchSave.
        saveLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSaveResult
        );
    }

    private void onCloudBackupClicked(View v) {
        // Not logged in means the auth screen was opened, so the backup stops here.
        if (!checkLoggedIn()) return;
        if (!CloudBackupManager.isNetworkAvailable(this)) {
            showSnackbar("Please connect your device to the internet", true);
            return;
        }
        // true routes the chosen key into the cloud branch of createBackupAndSave.
        showBackupTypeSelectionDialog(true);
    }

    private void onCloudRestoreClicked(View v) {
        if (!checkLoggedIn()) return;
        if (!CloudBackupManager.isNetworkAvailable(this)) {
            showSnackbar("Please connect your device to the internet", true);
            return;
        }

        progressIndicator.setVisibility(View.VISIBLE);
        // First cloud attempt; only an error whose text equals the wrong-password message leads to
        // a password prompt, any other message is shown as a failure.
        CloudBackupManager.restoreFromCloud(this,
                new CloudBackupManager.RestoreCallback() {
                    @Override
                    public void onSuccess() {
                        progressIndicator.setVisibility(View.GONE);
                        showSnackbar("Restore successful", false);
                        showRestartDialog(BackupActivity.this);
                    }

                    @Override
                    public void onError(String message) {
                        progressIndicator.setVisibility(View.GONE);
                        if ("Incorrect password or corrupted data".equals(message)) {
                            // Downloads the raw encrypted backup so the user's password can be
                            // tried against it directly.
                            downloadCloudBackupForPasswordPrompt();
                        } else {
                            showSnackbar("Restore failed: " + message, true);
                        }
                    }
                });
    }

    private void onManualBackupClicked(View v) {
        showBackupTypeSelectionDialog(false);
    }

    private void onRestoreButtonClicked(View v) {
        performRestore();
    }

    /**
     * Returns true only when a user is signed in; otherwise it starts AuthActivity and returns
     * false.
     */
    private boolean checkLoggedIn() {
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(this, AuthActivity.class));
            return false;
        }
        return true;
    }

    private void showBackupTypeSelectionDialog(boolean isCloud) {
        // Error color for the Warning
        int errorColor = MaterialColors.getColor(this, R.attr.colorError, Color.RED);
        // The mask drops the alpha byte so the HTML font tag gets six hex digits, e.g. 0xFFB3261E
        // becomes "#B3261E".
        String hexError = String.format("#%06X", (0xFFFFFF & errorColor));

        String message = "<html><body style='line-height:1.5;'>" +
                "<p><b>Quick Backup:</b> Use standard protection. Simple and fast.</p>" +
                "<p><b>Custom Key:</b> Stronger security, but you must remember your password. " +
                "<b><font color='" + hexError + "'>Warning</font></b>: Without it, you cannot restore your backup.</p>" +
                "</body></html>";

        new MaterialAlertDialogBuilder(this)
                .setTitle("Choose Encryption Type")
                .setMessage(NoteUtils.fromHtml(message))

                .setPositiveButton("Quick Backup", (dialog, which) ->
                        createBackupAndSave(DEFAULT_ENCRYPTION_KEY, isCloud)
                )

                .setNegativeButton("Custom Key", (dialog, which) ->
                        showCustomPasswordDialogForBackup(isCloud)
                )

                .show();
    }

    private void showCustomPasswordDialogForBackup(boolean isCloud) {
        View view = getLayoutInflater().inflate(R.layout.dialog_password_input_md3, null);
        EditText passwordInput = view.findViewById(R.id.passwordInput);
        passwordInput.setText("");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Set Custom Password")
                .setMessage("Warning: If you forget this password, you will not be able to restore your data.")
                .setView(view)
                .setPositiveButton("Backup", (dialog, which) -> {
                    // Trimmed, so leading and trailing spaces are not part of the key; the restore
                    // prompt trims the same way, so both sides agree. A blank entry only shows a
                    // toast and the dialog closes.
                    String password = passwordInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(password)) {
                        createBackupAndSave(password, isCloud);
                    } else {
                        showToast("Password cannot be empty");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Cloud backups report through CloudBackupManager callbacks; local backups run on the worker
     * thread.
     */
    private void createBackupAndSave(String password, boolean isCloud) {
        progressIndicator.setVisibility(View.VISIBLE);
        if (isCloud) {
            CloudBackupManager.backup(this, password, new CloudBackupManager.BackupCallback() {
                @Override
                public void onSuccess() {
                    progressIndicator.setVisibility(View.GONE);
                    showSnackbar("Cloud backup created successfully", false);
                    // Reloads the timestamp label so the new backup time shows.
                    fetchCloudLastBackupTime();
                }

                @Override
                public void onError(String message) {
                    progressIndicator.setVisibility(View.GONE);
                    showSnackbar("Backup failed: " + message, true);
                }
            });
        } else {
            // Posted to the worker thread, so the encryption and zipping don't block the screen.
            handler.post(() -> createLocalBackupFile(password));
        }
    }

    /**
     * Runs on the worker: reads the preferences file, encrypts its text, writes it as a single zip
     * entry in the cache, then asks the UI to choose a save location. Any exception, including a
     * null from encrypt, is logged and reported through onBackupFailed on the main thread.
     */
    private void createLocalBackupFile(String password) {
        try {
            File prefsFile = CloudBackupManager.getPreferencesFile(this);
            String content = CloudBackupManager.readFileText(prefsFile);

            String encrypted = CloudBackupManager.encrypt(content, password);
            if (encrypted == null)
                throw new IOException("Encryption failed, returned null.");

            File zip = new File(getCacheDir(), ZIP_NAME);
            // Recorded before zipping so onSaveResult can find the file once the user picks a
            // destination.
            currentTempZip = zip;
            zipEncryptedContent(encrypted, zip);

            // The document picker is launched on the main thread; onSaveResult copies the file
            // afterwards.
            runOnUiThread(this::launchSave);
        } catch (Exception e) {
            Log.e(TAG, "Local backup failed", e);
            runOnUiThread(() -> onBackupFailed(e));
        }
    }

    /**
     * CATEGORY_OPENABLE limits the picker to locations that can return a writable stream, and the
     * title defaults to ZIP_NAME.
     */
    private void launchSave() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, ZIP_NAME);
        saveLauncher.launch(intent);
    }

    /**
     * On RESULT_OK with a Uri, copies the cached zip into the chosen document; the indicator is
     * hidden on every path out of this method.
     */
    private void onSaveResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            if (uri != null && currentTempZip != null) {
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     InputStream is = new FileInputStream(currentTempZip)) {

                    byte[] buffer = new byte[8192];
                    int len;
                    // read returns -1 at end of stream; for example a 20000-byte zip is copied as
                    // chunks of 8192, 8192 and 3616 bytes.
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }

                } catch (Exception e) {
                    showSnackbar("Failed to save backup: " + e.getMessage(), true);
                    progressIndicator.setVisibility(View.GONE);
                    return;
                } finally {
                    currentTempZip.delete();
                    currentTempZip = null;
                }

                showSnackbar("Local backup created successfully", false);
            }
        }
        progressIndicator.setVisibility(View.GONE);
    }

    private void performRestore() {
        // The MIME filter narrows the picker to zip files; the choice arrives in
        // onRestoreFileSelected.
        filePickerLauncher.launch("application/zip");
    }

    private void onRestoreFileSelected(Uri uri) {
        if (uri != null) {
            showRestoreWarningDialog(uri, false);
        } else {
            showToast("No file selected");
        }
    }

    /**
     * source is a Uri for a local file or a String holding the encrypted cloud data; it stays an
     * Object until the restore code casts it according to isCloud.
     */
    private void showRestoreWarningDialog(Object source, boolean isCloud) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Restore Backup")
                .setMessage("This will overwrite all current data. Are you sure you want to continue?")
                .setPositiveButton("Restore", (dialog, which) -> executeRestore(source, isCloud))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void executeRestore(Object source, boolean isCloud) {
        progressIndicator.setVisibility(View.VISIBLE);
        // Unzipping, decrypting and applying the preferences all happen on the worker thread.
        handler.post(() -> runRestoreInBackground(isCloud, source));
    }

    /**
     * Reads backups/<uid> once as a String and passes it with isCloud true, so the password dialog
     * decrypts this downloaded text directly.
     */
    private void downloadCloudBackupForPasswordPrompt() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            showSnackbar("User not logged in", true);
            return;
        }

        mDatabase.getReference("backups/" + user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String encryptedData = snapshot.getValue(String.class);
                        if (encryptedData != null) {
                            showRestorePasswordDialog(encryptedData, true);
                        } else {
                            showSnackbar("No cloud backup found", true);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        showSnackbar("Failed to download backup: " + error.getMessage(), true);
                    }
                });
    }

    /**
     * First restore attempt, always with DEFAULT_ENCRYPTION_KEY. Any exception, whether a bad zip,
     * a missing file or a failed decryption, leads to a password prompt rather than an error
     * message.
     */
    private void runRestoreInBackground(boolean isCloud, Object source) {
        try {
            String decryptedContent;

            if (isCloud) {
                String encryptedData = (String) source;
                decryptedContent = CloudBackupManager.decrypt(encryptedData, DEFAULT_ENCRYPTION_KEY);
            } else {
                Uri backupUri = (Uri) source;
                File tempDir = new File(getCacheDir(), "restore_temp");
                // Cleared first so files left by an earlier restore cannot satisfy the checks
                // below.
                deleteRecursive(tempDir);
                tempDir.mkdirs();

                unzipFile(backupUri, tempDir, this);

                // The zip must hold <package name>/com.md.notebook_preferences.xml; anything else
                // is rejected before decryption.
                File packageDir = new File(tempDir, getPackageName());
                if (!packageDir.exists() || !packageDir.isDirectory()) {
                    throw new IOException("Backup structure invalid (missing package dir)");
                }

                // Use the centralized constant for the preferences file name
                File prefsFile = new File(packageDir, MAIN_PREFS_NAME + ".xml");

                if (!prefsFile.exists()) {
                    throw new IOException("Prefs file not found in backup: " + prefsFile.getAbsolutePath());
                }

                String encryptedContent = CloudBackupManager.readFileAsString(prefsFile);
                decryptedContent = CloudBackupManager.decrypt(encryptedContent, DEFAULT_ENCRYPTION_KEY);

                // Only reached on success; if an exception skips it, the next restore clears the
                // folder before unzipping.
                deleteRecursive(tempDir);
            }

            // A null from decrypt is treated as a wrong key and sends the user to the password
            // prompt.
            if (decryptedContent == null) {
                throw new GeneralSecurityException("Decryption failed, likely wrong default password.");
            }

            // Writes the decrypted XML back as the app's preferences before the UI is told that
            // the restore succeeded.
            CloudBackupManager.restorePreferencesFromXml(this, decryptedContent);
            runOnUiThread(this::onRestoreFinished);

        } catch (Exception e) {
            Log.e(TAG, "Restore failed with default password", e);
            // The indicator is hidden and the same source is offered to the password dialog.
            runOnUiThread(() -> showRestorePasswordAfterFailure(source, isCloud));
        }
    }

    private void showRestorePasswordAfterFailure(Object source, boolean isCloud) {
        progressIndicator.setVisibility(View.GONE);
        showRestorePasswordDialog(source, isCloud);
    }

    /**
     * Shared by the local retry and the cloud password path; an accepted password is handed to
     * runRestoreWithPassword on the worker.
     */
    private void showRestorePasswordDialog(Object source, boolean isCloud) {
        View view = getLayoutInflater().inflate(R.layout.dialog_password_input_md3, null);
        EditText passwordInput = view.findViewById(R.id.passwordInput);
        passwordInput.setText("");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Enter Password")
                .setMessage("Enter the password used to encrypt this backup.")
                .setView(view)
                .setPositiveButton("Restore", (dialog, which) -> {
                    String pwd = passwordInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(pwd)) {
                        progressIndicator.setVisibility(View.VISIBLE);
                        handler.post(() -> runRestoreWithPassword(isCloud, source, pwd));
                    } else {
                        showToast("Password cannot be empty");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Repeats the steps of runRestoreInBackground with the user's password. Every failure,
     * including a bad zip or a missing file, is reported as a wrong password, and no further
     * prompt follows.
     */
    private void runRestoreWithPassword(boolean isCloud, Object source, String password) {
        try {
            String decryptedContent;

            if (isCloud) {
                String encryptedData = (String) source;
                decryptedContent = CloudBackupManager.decrypt(encryptedData, password);
            } else {
                Uri backupUri = (Uri) source;
                File tempDir = new File(getCacheDir(), "restore_temp");
                deleteRecursive(tempDir);
                tempDir.mkdirs();

                unzipFile(backupUri, tempDir, this);

                File packageDir = new File(tempDir, getPackageName());
                if (!packageDir.exists() || !packageDir.isDirectory()) {
                    throw new IOException("Backup structure invalid (missing package dir)");
                }
                // Use the centralized constant for the preferences file name
                File prefsFile = new File(packageDir, MAIN_PREFS_NAME + ".xml");

                if (!prefsFile.exists()) {
                    throw new IOException("Prefs file not found in backup: " + prefsFile.getAbsolutePath());
                }

                String encryptedContent = CloudBackupManager.readFileAsString(prefsFile);
                decryptedContent = CloudBackupManager.decrypt(encryptedContent, password);

                // As on the default-key path, cleanup happens only after a successful read.
                deleteRecursive(tempDir);
            }
            if (decryptedContent == null) {
                throw new GeneralSecurityException("Incorrect password or corrupted data.");
            }

            CloudBackupManager.restorePreferencesFromXml(this, decryptedContent);
            // Completion runs on the main thread because it touches views and shows dialogs.
            runOnUiThread(this::onRestoreDone);
        } catch (Exception e) {
            Log.e(TAG, "Restore failed with custom password", e);
            runOnUiThread(this::onRestorePasswordWrong);
        }
    }

    /**
     * Completes the password-based restore: confirms it, offers a restart and hides the indicator.
     */
    private void onRestoreDone() {
        showSnackbar("Restore successful", false);
        showRestartDialog(this);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * The same message is shown whatever exception ended the password-based restore.
     */
    private void onRestorePasswordWrong() {
        showSnackbar("Restore failed: Incorrect password or corrupted data.", true);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Completes the default-key restore in the same way as onRestoreDone.
     */
    private void onRestoreFinished() {
        showSnackbar("Restore successful", false);
        showRestartDialog(this);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Shows the exception message with a Copy action, since showSnackbar treats this as an error.
     */
    private void onBackupFailed(Exception e) {
        showSnackbar("Backup failed: " + e.getMessage(), true);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Falls back to a long Toast if the content view cannot be found.
     */
    private void showSnackbar(String message, boolean isError) {
        View rootView = findViewById(android.R.id.content);
        if (rootView == null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        // Error snackbars use the error-container colors and others use the surface colors; each
        // fallback color applies when the theme attribute does not resolve.
        int backgroundColor = isError ? MaterialColors.getColor(this, R.attr.colorErrorContainer, Color.RED) : MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceContainerHighest, Color.GRAY);
        int textColor = isError ? MaterialColors.getColor(this, R.attr.colorOnErrorContainer, Color.WHITE) : MaterialColors.getColor(this, R.attr.colorOnSurface, Color.BLACK);
        int actionColor = isError ? textColor : MaterialColors.getColor(this, R.attr.colorPrimary, Color.BLUE);

        // The casts that follow take the snackbar's first child to be its SnackbarContentLayout,
        // which holds the message and action views.
        snackbar.getView().setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(textColor);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(actionColor);
        if (isError) {
            // Only errors get a Copy action, which puts the same message text on the clipboard.
            snackbar.setAction("Copy", v -> copySnackbarErrorToClipboard(message, v));
        }
        snackbar.show();
    }

    /**
     * Static and context-based; Later or cancelling just dismisses, leaving the restored values
     * unapplied until the next launch.
     */
    private static void showRestartDialog(Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("Restart Required")
                .setMessage("The app needs to be restarted to apply the restored data.")
                .setPositiveButton("Restart", (dialog, which) -> {
                    restartApp(context);
                })
                .setNegativeButton("Later", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Reads backup_times/<uid> once as a Long; null or a value of zero or less shows Never, and a
     * signed-out user gets a login hint without any database read.
     */
    private void fetchCloudLastBackupTime() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            cloudLastBackup.setText("Log in to see last backup time");
            return;
        }

        cloudLastBackup.setText("Fetching last backup time...");

        mDatabase.getReference("backup_times/" + user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Long timeMillis = snapshot.getValue(Long.class);

                        if (timeMillis != null && timeMillis > 0) {
                            // Uses the device locale's default date and time styles.
                            String formattedTime = DateFormat.getDateTimeInstance().format(new Date(timeMillis));
                            cloudLastBackup.setText("Last cloud backup: " + formattedTime);
                        } else {
                            cloudLastBackup.setText("Last cloud backup: Never");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        cloudLastBackup.setText("Failed to fetch last backup time");
                    }
                });
    }

    /**
     * Relaunches the app's launcher activity in a new task and closes every activity in the
     * current task; with no launch intent, nothing happens.
     */
    private static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).finishAffinity();
            }
        }
    }

    /**
     * Copies the full error text, not only what fits in the snackbar.
     */
    private void copySnackbarErrorToClipboard(String message, View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Backup Error", message);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Error copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Depth-first, so children are removed before their directory, since a non-empty directory
     * cannot be deleted. A missing file is not a directory and its delete simply returns false.
     */
    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) for (File child : files) deleteRecursive(child);
        }
        file.delete();
    }

    /**
     * Extracts every entry of the picked zip under targetDir, creating folders as needed and
     * rejecting any entry whose canonical path leaves targetDir.
     */
    private static void unzipFile(Uri zipPath, File targetDir, Context context) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(zipPath); ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
            byte[] buffer = new byte[1024];
            int count;
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                // A leading slash is dropped so "/a.xml" is extracted as targetDir/a.xml instead
                // of being treated as absolute.
                if (name.startsWith("/")) name = name.substring(1);

                File newFile = new File(targetDir, name);

                // Reject entries that would resolve outside the target directory
                String targetPath = targetDir.getCanonicalPath();
                // Canonical paths collapse "..": with targetDir /cache/restore_temp, an entry
                // "../x.xml" resolves to /cache/x.xml, matches neither test and aborts the
                // extraction.
                String entryPath = newFile.getCanonicalPath();
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Invalid zip entry: " + name);
                }

                if (entry.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }

                File parent = newFile.getParentFile();
                // Parent folders are created for file entries whose directory entries are absent
                // from the zip.
                if (parent != null && !parent.exists()) parent.mkdirs();

                try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                    while ((count = zipInputStream.read(buffer)) != -1) fileOutputStream.write(buffer, 0, count);
                }
                // Moves the stream past this entry before getNextEntry reads the next header.
                zipInputStream.closeEntry();
            }
        }
    }

    /**
     * Writes the encrypted text, as UTF-8, as the only entry of a new zip, replacing any file
     * already at that path.
     */
    private static void zipEncryptedContent(String encryptedContent, File zipFile) throws IOException {
        // The folder-then-file layout is what runRestoreInBackground and runRestoreWithPassword
        // look for after unzipping.
        String zipEntryName = "com.md.notebook/" + MAIN_PREFS_NAME + ".xml";

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            ZipEntry entry = new ZipEntry(zipEntryName);
            zos.putNextEntry(entry);
            zos.write(encryptedContent.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * The toolbar's up arrow closes this screen instead of navigating to a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
