package cz.cybevex.kalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Šifrované úložiště pro token a PIN. Hodnoty se šifrují klíčem v Android Keystore
 * (AES/GCM), do SharedPreferences jdou jen šifrovaný text a IV.
 *
 * AAD svazuje šifrovaný text s názvem toho, kam patří, záznam se nejde přesunout
 * pod jiný název. Když záznam nejde dešifrovat (např. při ztracení nebo změně
 * klíče), zahodí se.
 */
final class SecureVault {
    private static final String TAG = "SecureVault";
    private static final String PREFS = "cz.cybevex.kalendar.vault";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "cz.cybevex.kalendar.vault.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;

    static final String TOKEN = "token";
    static final String PIN = "pin";

    private SecureVault() { }

    /**
     * Class-level lock keeps writes, dropping reads and clear from interleaving.
     */
    static synchronized void putAll(Context ctx, String token, String pin) throws Exception {
        try {
            write(ctx, token, pin);
        } catch (Exception e) {
            Log.w(TAG, "encrypt failed, recreating key");
            // Only one retry: the key is deleted and every entry cleared, since blobs under the
            // old key could not be decrypted anymore. If the second write throws too, the
            // exception reaches the caller.
            deleteKey();
            prefs(ctx).edit().clear().apply();
            write(ctx, token, pin);
        }
    }

    private static void write(Context ctx, String token, String pin) throws Exception {
        // Both values share one editor and one apply, so if encrypt throws, nothing is stored.
        SharedPreferences.Editor ed = prefs(ctx).edit();
        putTo(ed, TOKEN, token);
        putTo(ed, PIN, pin);
        ed.apply();
    }

    private static void putTo(SharedPreferences.Editor ed, String name, String value)
            throws Exception {
        // Null or empty removes the entry, so get returns "" just as for a missing one.
        if (value == null || value.isEmpty()) ed.remove(name);
        else ed.putString(name, encrypt(name, value));
    }

    static synchronized String get(Context ctx, String name) {
        SharedPreferences p = prefs(ctx);
        String blob = p.getString(name, "");
        if (blob == null || blob.isEmpty()) return "";
        try {
            return decrypt(name, blob);
        } catch (Exception e) {
            // Blob nejde dešifrovat (např. změněný nebo ztracený klíč), záznam se zahodí.
            Log.w(TAG, "decrypt failed, entry dropped");
            p.edit().remove(name).apply();
            return "";
        }
    }

    static synchronized void clear(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            // Alias existuje, ale není to tajný klíč — smazat a vytvořit nový.
            ks.deleteEntry(KEY_ALIAS);
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    // Použito při znovu-vytvoření klíče po selhání šifrování; chyby se ignorují.
    private static void deleteKey() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) { }
    }

    private static String encrypt(String name, String value) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the keystore picks a fresh one per encryption; getIV reads it back
        // to store with the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        // Svazat šifrovaný text s tím, kam patří — jinak by šlo záznamy
        // přeuspořádat (token pod název "pin" a naopak).
        c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Stored as "base64(IV):base64(ciphertext with tag)". Base64 never produces ':', so the
        // first colon splits the parts in decrypt.
        return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(ct, Base64.NO_WRAP);
    }

    private static String decrypt(String name, String blob) throws Exception {
        int sep = blob.indexOf(':');
        // A missing colon or an empty IV part is rejected; get then drops the entry.
        if (sep <= 0) throw new IllegalArgumentException("bad blob");
        byte[] iv = Base64.decode(blob.substring(0, sep), Base64.NO_WRAP);
        byte[] ct = Base64.decode(blob.substring(sep + 1), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        // Tag length must match the 128-bit default used when encrypting.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // AAD must be the same entry name used in encrypt; a blob copied under another name fails
        // the tag check.
        c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }
}
