/*
 * Shows the signed-in Firebase user's name and email and lets them rename, change email, change
 * password, delete the account or sign out. onCreate binds views and inset handling, then
 * initializeLogic either fills the two values or sends the user to AuthActivity, and wires each
 * card to a dialog. Name, email, password and delete share one dialog built by showEditDialog for
 * an EditType; its Save button validates the fields, turns on the loading state and starts a
 * Firebase task. Each task's completion callback clears the loading state and reports through a
 * Toast or an error Snackbar. Email, password and delete first reauthenticate with the account's
 * email and the typed password.
 */
package com.md.notebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

public class AccountDetailsActivity extends AppCompatActivity {

  private CoordinatorLayout coordinator;
  private AppBarLayout appBar;
  private MaterialToolbar toolbar;
  private NestedScrollView scrollView;
  private MaterialCardView nameCard, emailCard, changePasswordCard, deleteAccountCard, signOutCard;
  private TextView nameValue, emailValue;
  /**
   * Shown and hidden only through showLoading, together with the toolbar title.
   */
  private LoadingIndicator progressIndicator;

  /**
   * Shared by every account operation; it must be set before initializeLogic runs.
   */
  private FirebaseAuth mAuth;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_details);
    initialize(savedInstanceState);
    // Assigned after the views are bound but before initializeLogic, which reads the current user
    // from it.
    mAuth = FirebaseAuth.getInstance();
    initializeLogic();
  }

  private void initialize(Bundle savedInstanceState) {
    coordinator = findViewById(R.id.coordinator);
    appBar = findViewById(R.id.app_bar);
    toolbar = findViewById(R.id.toolbar);
    scrollView = findViewById(R.id.scroll_view);
    nameCard = findViewById(R.id.name_card);
    emailCard = findViewById(R.id.email_card);
    changePasswordCard = findViewById(R.id.change_password_card);
    deleteAccountCard = findViewById(R.id.delete_account_card);
    signOutCard = findViewById(R.id.sign_out_card);
    nameValue = findViewById(R.id.name_value);
    emailValue = findViewById(R.id.email_value);
    progressIndicator = findViewById(R.id.progress_indicator);

    // The toolbar must be installed as the action bar before getSupportActionBar can return it,
    // and the null check covers themes that provide none.
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().show();
    }

    toolbar.setNavigationOnClickListener(this::goBack);

    // Edge-to-edge drawing leaves system bar spacing to the inset listeners below: the decor view
    // passes insets through unchanged, the app bar takes the status bar height as top padding, and
    // the scroll view takes the navigation bar and keyboard height as bottom padding.
    EdgeToEdge.enable(this);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    ViewCompat.setOnApplyWindowInsetsListener(
        getWindow().getDecorView(), AccountDetailsActivity::passThroughInsets);
    ViewCompat.setOnApplyWindowInsetsListener(appBar, AccountDetailsActivity::applyTopInsets);
    ViewCompat.setOnApplyWindowInsetsListener(
        scrollView,
        AccountDetailsActivity::applyBottomInsets);
  }

  private void initializeLogic() {
    FirebaseUser user = mAuth.getCurrentUser();
    if (user != null) {
      // A missing display name or email is shown as "Not set" rather than left blank.
      nameValue.setText(user.getDisplayName() != null ? user.getDisplayName() : "Not set");
      emailValue.setText(user.getEmail() != null ? user.getEmail() : "Not set");
    } else {
      showMessage("No user signed in");
      Intent intent = new Intent(this, AuthActivity.class);
      // CLEAR_TOP with NEW_TASK removes activities above AuthActivity, so Back does not return to
      // this screen.
      intent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finishAfterTransition();
    }

    // Set up card click listeners
    nameCard.setOnClickListener(this::openNameEditor);
    emailCard.setOnClickListener(this::openEmailEditor);
    changePasswordCard.setOnClickListener(this::openPasswordEditor);
    deleteAccountCard.setOnClickListener(this::confirmDeleteAccount);
    signOutCard.setOnClickListener(this::confirmSignOut);
  }

  private void goBack(View view) {
    finishAfterTransition();
  }

  /**
   * These wrappers take a View only so they fit View.OnClickListener as method references; each
   * one picks a dialog.
   */
  private void openNameEditor(View view) {
    showEditDialog(EditType.NAME);
  }

  private void openEmailEditor(View view) {
    showEditDialog(EditType.EMAIL);
  }

  private void openPasswordEditor(View view) {
    showEditDialog(EditType.PASSWORD);
  }

  private void confirmDeleteAccount(View view) {
    showDeleteAccountDialog();
  }

  private void confirmSignOut(View view) {
    showSignOutDialog();
  }

  private void showEditDialog(EditType type) {
    // One layout serves all four edit types; the switch below only toggles which input groups are
    // visible and sets the title.
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_account, null);
    TextInputLayout nameLayout = dialogView.findViewById(R.id.name_layout);
    TextInputLayout emailLayout = dialogView.findViewById(R.id.email_layout);
    TextInputLayout currentPasswordLayout = dialogView.findViewById(R.id.current_password_layout);
    TextInputLayout newPasswordLayout = dialogView.findViewById(R.id.new_password_layout);
    TextInputLayout confirmPasswordLayout =
        dialogView.findViewById(R.id.confirm_password_layout);

    TextInputEditText nameInput = dialogView.findViewById(R.id.name_input);
    TextInputEditText emailInput = dialogView.findViewById(R.id.email_input);
    TextInputEditText currentPasswordInput = dialogView.findViewById(R.id.current_password_input);
    TextInputEditText newPasswordInput = dialogView.findViewById(R.id.new_password_input);
    TextInputEditText confirmPasswordInput = dialogView.findViewById(R.id.confirm_password_input);

    String title = "";

    switch (type) {
      case NAME:
        nameLayout.setVisibility(View.VISIBLE);
        // Prefills from the current user without a null check, so this path expects someone to be
        // signed in.
        nameInput.setText(mAuth.getCurrentUser().getDisplayName());
        emailLayout.setVisibility(View.GONE);
        currentPasswordLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
        title = "Change Name";
        break;
      case EMAIL:
        nameLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        // The current password is shown because the email change first reauthenticates with it.
        currentPasswordLayout.setVisibility(View.VISIBLE);
        emailInput.setText(mAuth.getCurrentUser().getEmail());
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
        title = "Change Email";
        break;
      case PASSWORD:
        nameLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        currentPasswordLayout.setVisibility(View.VISIBLE);
        newPasswordLayout.setVisibility(View.VISIBLE);
        confirmPasswordLayout.setVisibility(View.VISIBLE);
        title = "Change Password";
        break;
      // Reached only through the confirmation in showDeleteAccountDialog, which asks for the
      // password before deleting.
      case DELETE:
        nameLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        currentPasswordLayout.setVisibility(View.VISIBLE);
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
        title = "Re-authenticate to Delete Account";
        break;
    }

    MaterialAlertDialogBuilder dialogBuilder =
        new MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(dialogView)
            // Save gets its own click listener below, because the standard one closes the dialog
            // before a failed check could show its error.
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null);
    // The positive button exists only after show(), so its listener is replaced here rather than
    // on the builder.
    AlertDialog editDialog = dialogBuilder.show();
    editDialog
        .getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(
                v -> {
                  // Errors from an earlier failed tap are cleared first, so only the fields that
                  // fail this time show a message.
                  for (TextInputLayout layout : new TextInputLayout[] {nameLayout, emailLayout,
                      currentPasswordLayout, newPasswordLayout, confirmPasswordLayout}) {
                    layout.setError(null);
                  }
                  switch (type) {
                    case NAME:
                      // Trimming means a name of only spaces counts as empty and is rejected.
                      String name = nameInput.getText().toString().trim();
                      if (TextUtils.isEmpty(name)) {
                        nameLayout.setError("Name is required");
                        return;
                      }
                      showLoading(true, "Updating Name...");
                      updateName(name);
                      break;
                    case EMAIL:
                      String email = emailInput.getText().toString().trim();
                      String currentPassword = currentPasswordInput.getText().toString().trim();
                      // validateEmail sets its own error text on the layout, so this branch only
                      // returns.
                      if (!validateEmail(email, emailLayout)) {
                        return;
                      }
                      if (TextUtils.isEmpty(currentPassword)) {
                        currentPasswordLayout.setError("Password is required");
                        return;
                      }
                      showLoading(true, "Updating Email...");
                      reauthenticateAndUpdateEmail(email, currentPassword);
                      break;
                    case PASSWORD:
                      // Passwords are trimmed too, so " abc123 " is sent to Firebase as "abc123".
                      String currentPwd = currentPasswordInput.getText().toString().trim();
                      String newPwd = newPasswordInput.getText().toString().trim();
                      String confirmPwd = confirmPasswordInput.getText().toString().trim();
                      if (TextUtils.isEmpty(currentPwd)) {
                        currentPasswordLayout.setError("Current password is required");
                        return;
                      }
                      // Requires at least 6 characters after trimming: "abc12" (5) fails, "abc123"
                      // (6) passes.
                      if (!validatePassword(newPwd, newPasswordLayout)) {
                        return;
                      }
                      // Compared after both values are trimmed, so a trailing space in only one of
                      // them still counts as a match.
                      if (!newPwd.equals(confirmPwd)) {
                        confirmPasswordLayout.setError("Passwords do not match");
                        return;
                      }
                      showLoading(true, "Updating Password...");
                      reauthenticateAndUpdatePassword(currentPwd, newPwd);
                      break;
                    case DELETE:
                      String deletePwd = currentPasswordInput.getText().toString().trim();
                      if (TextUtils.isEmpty(deletePwd)) {
                        currentPasswordLayout.setError("Password is required");
                        return;
                      }
                      showLoading(true, "Deleting Account...");
                      reauthenticateAndDeleteAccount(deletePwd);
                      break;
                  }
                  // Reached only when a case passes all its checks; the Firebase task keeps
                  // running after the dialog closes and reports through a Toast or Snackbar.
                  editDialog.dismiss();
                });
  }

  /**
   * Confirming does not delete anything yet; it opens the edit dialog in DELETE mode to collect
   * the password for reauthentication.
   */
  private void showDeleteAccountDialog() {
    MaterialAlertDialogBuilder dialogBuilder =
        new MaterialAlertDialogBuilder(this)
            .setTitle("Delete Account")
            .setMessage("Are you sure you want to delete your account? This action cannot be undone.")
            .setPositiveButton(
              "Delete",
              (dialog, which) -> {
                showEditDialog(EditType.DELETE); // Open delete dialog for re-authentication
            })
            .setNegativeButton("Cancel", null);
    dialogBuilder.show();
  }

  private void showSignOutDialog() {
    MaterialAlertDialogBuilder dialogBuilder =
        new MaterialAlertDialogBuilder(this)
      .setTitle("Sign Out")
      .setMessage("Are you sure you want to sign out?")
      .setPositiveButton(
        "Sign Out",
        (dialog, which) -> {
          // signOut is a plain call with no task, so the loading state is shown and cleared within
          // the same click before moving to AuthActivity.
          showLoading(true, "Signing Out...");
          mAuth.signOut();
          showMessage("Signed out successfully");
          showLoading(false, null);
          Intent intent = new Intent(this, AuthActivity.class);
          intent.addFlags(
              Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          finishAfterTransition();
        })
      .setNegativeButton("Cancel", null);
    dialogBuilder.show();
  }

  /**
   * Updates the display name and, on success, writes it into nameValue, because initializeLogic
   * reads the profile only once when the screen starts.
   */
  private void updateName(String newName) {
    FirebaseUser user = mAuth.getCurrentUser();
    if (user != null) {
      UserProfileChangeRequest profileUpdates =
        new UserProfileChangeRequest.Builder().setDisplayName(newName).build();
      user.updateProfile(profileUpdates)
        .addOnCompleteListener(task -> {
          showLoading(false, null);
          if (task.isSuccessful()) {
            nameValue.setText(newName);
            showMessage("Name updated successfully");
          } else {
            // Every failure path clears the loading state before the message, so the toolbar title
            // returns to "Account".
            showErrorMessage("Failed to update name: " + task.getException().getMessage());
          }
        });
    } else {
      showLoading(false, null);
      showErrorMessage("No user signed in");
      Intent intent = new Intent(this, AuthActivity.class);
      intent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finishAfterTransition();
    }
  }

  /**
   * Reauthenticates with the account's current email and the typed password, then asks Firebase to
   * send a verification message to the new address; emailValue is left showing the old address.
   */
  private void reauthenticateAndUpdateEmail(String newEmail, String password) {
    FirebaseUser user = mAuth.getCurrentUser();
    // The credential is built from the current email, so a user without one takes the same
    // redirect as a signed-out user.
    if (user != null && user.getEmail() != null) {
      AuthCredential credential =
        EmailAuthProvider.getCredential(user.getEmail(), password);
      user.reauthenticate(credential)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            user.verifyBeforeUpdateEmail(newEmail)
              .addOnCompleteListener(emailTask -> {
                // Loading is cleared in the inner callback on success and in the outer branch on
                // reauthentication failure, so each path clears it once.
                showLoading(false, null);
                if (emailTask.isSuccessful()) {
                  showMessage(
                    "Verification email sent to "
                      + newEmail
                      + ". Please verify to update your email.");
                } else {
                  showErrorMessage("Failed to update email: " + emailTask.getException().getMessage());
                }
              });
          } else {
            showLoading(false, null);
            showErrorMessage("Authentication failed: " + task.getException().getMessage());
          }
        });
    } else {
      showLoading(false, null);
      showErrorMessage("No user signed in");
      Intent intent = new Intent(this, AuthActivity.class);
      intent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finishAfterTransition();
    }
  }

  /**
   * Same reauthentication chain as the email change, followed by updatePassword with the already
   * validated new password.
   */
  private void reauthenticateAndUpdatePassword(String currentPassword, String newPassword) {
    FirebaseUser user = mAuth.getCurrentUser();
    if (user != null && user.getEmail() != null) {
      AuthCredential credential =
        EmailAuthProvider.getCredential(user.getEmail(), currentPassword);
      user.reauthenticate(credential)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            user.updatePassword(newPassword)
              .addOnCompleteListener(passwordTask -> {
                showLoading(false, null);
                if (passwordTask.isSuccessful()) {
                  showMessage("Password updated successfully");
                } else {
                  showErrorMessage("Failed to update password: " + passwordTask.getException().getMessage());
                }
              });
          } else {
            showLoading(false, null);
            showErrorMessage("Authentication failed: " + task.getException().getMessage());
          }
        });
    } else {
      showLoading(false, null);
      showErrorMessage("No user signed in");
      Intent intent = new Intent(this, AuthActivity.class);
      intent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finishAfterTransition();
    }
  }

  /**
   * Reauthenticates and then deletes the user; only a successful delete sends the user to
   * AuthActivity, and a failed one leaves them on this screen with an error.
   */
  private void reauthenticateAndDeleteAccount(String password) {
    FirebaseUser user = mAuth.getCurrentUser();
    if (user != null && user.getEmail() != null) {
      AuthCredential credential =
        EmailAuthProvider.getCredential(user.getEmail(), password);
      user.reauthenticate(credential)
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            user.delete()
              .addOnCompleteListener(deleteTask -> {
                showLoading(false, null);
                if (deleteTask.isSuccessful()) {
                  showMessage("Account deleted successfully");
                  Intent intent = new Intent(this, AuthActivity.class);
                  intent.addFlags(
                      Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                  finishAfterTransition();
                } else {
                  showErrorMessage("Failed to delete account: " + deleteTask.getException().getMessage());
                }
              });
          } else {
            showLoading(false, null);
            showErrorMessage("Authentication failed: " + task.getException().getMessage());
          }
        });
    } else {
      showLoading(false, null);
      showErrorMessage("No user signed in");
      Intent intent = new Intent(this, AuthActivity.class);
      intent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finishAfterTransition();
    }
  }

  /**
   * Takes already-trimmed input, rejects empty text before trying the pattern, and clears the
   * layout's error when the address passes.
   */
  private boolean validateEmail(String email, TextInputLayout layout) {
    if (TextUtils.isEmpty(email)) {
      layout.setError("Email is required");
      return false;
    }
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      layout.setError("Invalid email address");
      return false;
    }
    layout.setError(null);
    return true;
  }

  /**
   * Only checks presence and a minimum length of 6; any other password rule is left to Firebase,
   * whose failure message is shown by the caller.
   */
  private boolean validatePassword(String password, TextInputLayout layout) {
    if (TextUtils.isEmpty(password)) {
      layout.setError("Password is required");
      return false;
    }
    if (password.length() < 6) {
      layout.setError("Password must be at least 6 characters");
      return false;
    }
    layout.setError(null);
    return true;
  }

  /**
   * Posts through runOnUiThread so callers do not need to be on the main thread; a null title or
   * show=false resets the toolbar title to "Account".
   */
  private void showLoading(boolean show, String title) {
    runOnUiThread(
      () -> {
        progressIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        // For example, (true, "Updating Name...") shows that text, while (true, null) and (false,
        // anything) both show "Account".
        toolbar.setTitle(show && title != null ? title : "Account");
      });
  }

  private void showMessage(String message) {
    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
  }

  /**
   * Errors go to a long Snackbar with a Dismiss button, while successes use a short Toast.
   */
  private void showErrorMessage(String errorMessage) {
    runOnUiThread(() -> displayErrorSnackbar(errorMessage));
  }

  private void displayErrorSnackbar(String errorMessage) {
    TypedValue styleErrorBgRef = new TypedValue();
    TypedValue styleTextColor = new TypedValue();
    TypedValue accentColor = new TypedValue();

    // With resolveRefs true, data holds the resolved color value that setBackgroundTintList and
    // setTextColor use below.
    getTheme().resolveAttribute(android.R.attr.colorError, styleErrorBgRef, true);
    // Theme attribute for the message text colour
    getTheme().resolveAttribute(R.attr.colorOnError, styleTextColor, true);
    getTheme().resolveAttribute(android.R.attr.colorPrimary, accentColor, true);

    Snackbar snackbar =
        Snackbar.make(coordinator, errorMessage, Snackbar.LENGTH_LONG);

    // The Snackbar's first child is cast to SnackbarContentLayout to reach its message and action
    // TextViews; a different child structure would make these casts fail.
    snackbar.getView().setBackgroundTintList(ColorStateList.valueOf(styleErrorBgRef.data));
    ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0))
        .getMessageView()
        .setTextColor(styleTextColor.data);
    // The Dismiss button appears only when an action listener is set; the listener does nothing,
    // and tapping the action dismisses the Snackbar.
    snackbar.setAction("Dismiss", v -> {});
    ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0))
        .getActionView()
        .setTextColor(accentColor.data);
    snackbar.show();
  }

  /**
   * Overwrites all padding with only a top value: a 24px status bar gives padding (0, 24, 0, 0),
   * which replaces any padding set in the layout.
   */
  private static WindowInsetsCompat applyTopInsets(View view, WindowInsetsCompat insets) {
    view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
    return insets;
  }

  /**
   * Keeps the left and right padding, sets the top to 16dp, and makes the bottom the larger of
   * 16dp and system bar plus keyboard height. At density 2, 16dp is 32px; a 48px navigation bar
   * with no keyboard gives a bottom of max(32, 48) = 48, and with no bars and no keyboard the
   * bottom stays 32.
   */
  private static WindowInsetsCompat applyBottomInsets(
      View view, WindowInsetsCompat insets) {
    int systemBarsHeight =
      insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
    int imeHeight =
      insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
    int padding =
      (int)
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, view.getResources().getDisplayMetrics());
    view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), Math.max(padding, systemBarsHeight + imeHeight));
    return insets;
  }

  /**
   * Returns the insets unconsumed, so dispatch continues to children such as the app bar and
   * scroll view with their own listeners.
   */
  private static WindowInsetsCompat passThroughInsets(
      View view, WindowInsetsCompat insets) {
    return insets;
  }

  /**
   * Selects which fields the shared edit dialog shows and which validation and Firebase operation
   * its Save button runs.
   */
  public enum EditType {
    NAME,
    EMAIL,
    PASSWORD,
    DELETE
  }
}
