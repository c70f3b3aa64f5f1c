/*
 * Collects an email and password and hands them to FirebaseAuth, either to sign in or to create an
 * account. Both buttons lead to authenticate, which checks the fields locally and then starts one
 * auth task. Its listeners show a toast and, on success, close the screen, so the caller regains
 * control with a signed-in user. The toolbar's up arrow closes the screen without signing in.
 */
package com.md.notebook;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Email and password sign-in, or account creation. Closes itself once the user is signed in.
 */
public class AuthActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private MaterialButton signInButton;
    private MaterialButton createAccountButton;

    /**
     * Set in onCreate before any click can reach authenticate.
     */
    private FirebaseAuth mAuth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        mAuth = FirebaseAuth.getInstance();

        toolbar = findViewById(R.id.toolbar);
        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        signInButton = findViewById(R.id.sign_in_button);
        createAccountButton = findViewById(R.id.create_account_button);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Sign in");
        }

        // The two buttons differ only in the flag they pass to authenticate.
        signInButton.setOnClickListener(this::onSignInClicked);
        createAccountButton.setOnClickListener(this::onCreateAccountClicked);
    }

    private void onSignInClicked(View v) {
        authenticate(false);
    }

    private void onCreateAccountClicked(View v) {
        authenticate(true);
    }

    /**
     * The flag chooses between createUserWithEmailAndPassword and signInWithEmailAndPassword. Both
     * return a Task<AuthResult>, so the listeners are shared; account creation also leaves the new
     * user signed in, as AccountTest relies on.
     */
    private void authenticate(boolean createAccount) {
        // The email is trimmed but the password is not, so spaces around a password stay part of
        // it.
        String email = emailInput.getText() != null ? emailInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null ? passwordInput.getText().toString() : "";
        // Empty input is refused before any network call, and the screen stays open.
        if (email.isEmpty() || password.isEmpty()) {
            SketchwareUtil.showMessage(this, "Enter email and password");
            return;
        }

        Task<AuthResult> task = createAccount
                ? mAuth.createUserWithEmailAndPassword(email, password)
                : mAuth.signInWithEmailAndPassword(email, password);
        // Registering the listeners with the activity ties them to its lifecycle, so they are not
        // kept for an activity that has stopped.
        task.addOnSuccessListener(this, result -> {
            SketchwareUtil.showMessage(this, createAccount ? "Account created" : "Signed in");
            finish();
        }).addOnFailureListener(this, e -> SketchwareUtil.showMessage(this, e.getMessage()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes the screen; the user's sign-in state is left as it was.
        finish();
        return true;
    }
}
