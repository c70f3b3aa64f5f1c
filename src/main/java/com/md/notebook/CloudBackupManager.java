/*
 * Turns the app's default preferences file into a password-encrypted string and back. It also
 * pushes that string to, and pulls it from, the realtime database node of the signed-in user. A
 * backup reads the XML file with getPreferencesFile and readFileText, encrypts it and writes two
 * database values one after the other. A restore reads the value once, decrypts it and applies it
 * through restorePreferencesFromXml, which replaces every current preference. encrypt and decrypt
 * share one fixed byte layout (salt, IV, ciphertext), so the size constants must stay the same on
 * both sides. Results reach the caller only through the callback interfaces, never as return
 * values.
 */
package com.md.notebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backs up the default shared preferences file, encrypted with a password, to the signed-in
 * user's node of the realtime database, and restores it from there. The encryption and XML
 * helpers also serve the local backup in BackupActivity.
 */
public class CloudBackupManager {

    /**
     * The PBKDF2 round count and key size feed deriveKey on both the encrypt and the decrypt side;
     * changing either one means earlier backups no longer decrypt.
     */
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    /**
     * Salt (16) plus IV (12) make a 28-byte header in front of the ciphertext, which decrypt
     * slices off by these same lengths.
     */
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    /**
     * A 128-bit GCM tag adds 16 bytes to the ciphertext, so 100 bytes of XML encrypt to 116.
     */
    private static final int TAG_BITS = 128;

    /**
     * Callers get exactly one of onSuccess or onError for each backup call.
     */
    public interface BackupCallback {
        void onSuccess();

        void onError(String message);
    }

    public interface RestoreCallback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CloudBackupManager() {
    }

    /**
     * Reports true only when there is an active network and it claims internet capability; a
     * missing ConnectivityManager, no active network or no capabilities all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The default preferences file (shared_prefs/com.md.notebook_preferences.xml). The app saves
     * with apply(), which writes in the background, so a commit() first puts the current values
     * on disk before a backup reads the file.
     */
    public static File getPreferencesFile(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().commit();
        return new File(context.getApplicationInfo().dataDir,
                "shared_prefs/" + context.getPackageName() + "_preferences.xml");
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes UTF-8 once at the end, so a
     * multi-byte character split across two chunks is not damaged.
     */
    public static String readFileText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Kept as a second name for readFileText; both return the same text.
     */
    public static String readFileAsString(File file) throws IOException {
        return readFileText(file);
    }

    /**
     * AES-256-GCM with a key derived from the password by PBKDF2. Returns Base64 of
     * salt + IV + ciphertext (the GCM tag included), or null on failure.
     */
    public static String encrypt(String plain, String password) {
        try {
            // A fresh random salt and IV for every call means the same text and password never
            // give the same output twice, and an IV is never reused under one key.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            // Layout worked through for 100 bytes of XML: 16 salt + 12 IV + 116 ciphertext = 144
            // bytes, and Base64 without line breaks gives 192 characters.
            byte[] out = ByteBuffer.allocate(salt.length + iv.length + ciphertext.length)
                    .put(salt).put(iv).put(ciphertext).array();
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure, including a null plain text or password, comes back as null rather
            // than an exception; backup checks for that.
            return null;
        }
    }

    /**
     * Reverses encrypt. The GCM tag check fails on a wrong password or altered data, so both give
     * null, as does anything else that goes wrong.
     */
    public static String decrypt(String data, String password) {
        try {
            // Invalid Base64 throws here and is caught below, so it also yields null.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            byte[] salt = Arrays.copyOfRange(in, 0, SALT_BYTES);
            byte[] iv = Arrays.copyOfRange(in, SALT_BYTES, SALT_BYTES + IV_BYTES);
            // The ciphertext starts at byte 28; everything after that point, tag included, goes to
            // doFinal.
            int offset = SALT_BYTES + IV_BYTES;

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] plain = cipher.doFinal(in, offset, in.length - offset);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stretches the password with PBKDF2-HMAC-SHA256 over the given salt into 32 bytes, which are
     * used directly as the AES key.
     */
    private static SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Replaces the default preferences with the entries of a shared-preferences XML file. The
     * whole file is parsed before anything is changed, so malformed XML throws and leaves the
     * current preferences as they are.
     */
    public static void restorePreferencesFromXml(Context context, String xml)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag skips whitespace, and require throws unless the root element is a map.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "map");

        // A LinkedHashMap keeps the file's entry order until the editor step.
        Map<String, Object> entries = new LinkedHashMap<>();
        // Each pass handles one child of map; the loop ends when nextTag reaches the END_TAG of
        // map.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            switch (tag) {
                case "string":
                    // nextText ends on the element's END_TAG, like nextTag below
                    entries.put(name, parser.nextText());
                    break;
                case "boolean":
                    // Scalar types carry their value in an attribute, for example an int element
                    // with name "size" and value "3" gives size=3. The nextTag after each one
                    // moves to that element's END_TAG for the check at the bottom of the loop. A
                    // non-numeric value throws NumberFormatException before the editor is opened,
                    // so nothing is changed.
                    entries.put(name, Boolean.parseBoolean(value));
                    parser.nextTag();
                    break;
                case "int":
                    entries.put(name, Integer.parseInt(value));
                    parser.nextTag();
                    break;
                case "long":
                    entries.put(name, Long.parseLong(value));
                    parser.nextTag();
                    break;
                case "float":
                    entries.put(name, Float.parseFloat(value));
                    parser.nextTag();
                    break;
                case "set":
                    Set<String> set = new HashSet<>();
                    // Every child of a set must be a string element; the inner loop stops on the
                    // set's own END_TAG.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        parser.require(XmlPullParser.START_TAG, null, "string");
                        set.add(parser.nextText());
                    }
                    entries.put(name, set);
                    break;
                default:
                    // Any other element type aborts the whole restore, again before any preference
                    // is touched.
                    throw new XmlPullParserException("Unknown tag: " + tag);
            }
            // Confirms each entry ended where expected before the next one is read.
            parser.require(XmlPullParser.END_TAG, null, tag);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Clearing first means keys absent from the backup are removed rather than kept, so the
        // result matches the backup exactly.
        editor.clear();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof String) editor.putString(entry.getKey(), (String) v);
            else if (v instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Integer) editor.putInt(entry.getKey(), (Integer) v);
            else if (v instanceof Long) editor.putLong(entry.getKey(), (Long) v);
            else if (v instanceof Float) editor.putFloat(entry.getKey(), (Float) v);
            else {
                // Only the set branch can store a value of another type, so the cast holds for
                // anything that reaches here.
                @SuppressWarnings("unchecked")
                Set<String> set = (Set<String>) v;
                editor.putStringSet(entry.getKey(), set);
            }
        }
        // commit writes synchronously, so the restored values are on disk before the caller's
        // success callback runs.
        editor.commit();
    }

    /**
     * Encrypts the preferences file with the password and stores it under backups/<uid>, then the
     * time under backup_times/<uid>. The callback runs on the main thread.
     */
    public static void backup(Context context, String password, BackupCallback callback) {
        // Without a signed-in user there is no uid to store under, so nothing is read or sent.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError("User not logged in");
            return;
        }

        String encrypted;
        try {
            // getPreferencesFile commits pending writes first, so the encrypted text reflects the
            // latest settings.
            encrypted = encrypt(readFileText(getPreferencesFile(context)), password);
        } catch (IOException e) {
            callback.onError(e.getMessage());
            return;
        }
        if (encrypted == null) {
            callback.onError("Encryption failed");
            return;
        }

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        String uid = user.getUid();
        // The time is written only after the backup itself has been stored, so backup_times never
        // points at a write that failed. A failure in either step reports its message, and
        // onSuccess runs only after both writes succeed.
        database.getReference("backups/" + uid).setValue(encrypted)
                .addOnSuccessListener(unused -> database.getReference("backup_times/" + uid)
                        .setValue(System.currentTimeMillis())
                        .addOnSuccessListener(unused2 -> callback.onSuccess())
                        .addOnFailureListener(e -> callback.onError(e.getMessage())))
                .addOnFailureListener(e -> callback.onError(e.getMessage()));
    }

    /**
     * Downloads backups/<uid> and restores it with the default key. A backup made with a custom
     * password fails here with "Incorrect password or corrupted data", which BackupActivity
     * answers with a password prompt.
     */
    public static void restoreFromCloud(Context context, RestoreCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError("User not logged in");
            return;
        }

        // A single-value listener reads the node once and is then removed, so later changes to the
        // backup do not trigger another restore.
        FirebaseDatabase.getInstance().getReference("backups/" + user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A uid with no backup gives a null value, which becomes the "No cloud
                        // backup found" error.
                        String encrypted = snapshot.getValue(String.class);
                        if (encrypted == null) {
                            callback.onError("No cloud backup found");
                            return;
                        }
                        // Only backups made with BackupActivity's default key decrypt here; any
                        // other password leads to the error below.
                        String xml = decrypt(encrypted, BackupActivity.DEFAULT_ENCRYPTION_KEY);
                        if (xml == null) {
                            callback.onError("Incorrect password or corrupted data");
                            return;
                        }
                        try {
                            // XML errors, bad numbers or unknown tags end up in onError, and
                            // because parsing comes first the current preferences are not changed.
                            restorePreferencesFromXml(context, xml);
                        } catch (Exception e) {
                            callback.onError(e.getMessage());
                            return;
                        }
                        callback.onSuccess();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Covers a denied or cancelled read.
                        callback.onError(error.getMessage());
                    }
                });
    }
}
