/*
 * Keeps string, number, boolean and string-set preferences encrypted in a private
 * SharedPreferences file. Each value is stored as the Base64 of a random 16-byte IV followed by
 * the AES/CBC ciphertext of "tag:text", where the tag is one of b, i, l, f, s or S. The editor
 * writes values in that form. The getters decrypt a value, check its tag and parse the rest, and
 * getAll parses by tag. The key comes from PBKDF2 over the password, salted with the package name.
 * The file name comes from a SHA-256 digest of the password, so the same password always reaches
 * the same file and key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SharedPreferences whose values are stored AES-encrypted under a key derived from a password
 * (written for this build from Settings, its caller). Each password has its own file; a value that
 * can't be decrypted reads as absent.
 */
public class EncryptedPreferences implements SharedPreferences {

    /**
     * The underlying file: keys are stored as given, and each value is a Base64 string written by
     * EncryptedEditor.
     */
    private final SharedPreferences store;
    /**
     * A 256-bit AES key, derived once in the constructor and used for every encrypt and decrypt.
     */
    private final SecretKeySpec key;

    public EncryptedPreferences(Context context) {
        // Using the package name as the password makes every instance built this way share one
        // file and one key.
        this(context, context.getPackageName());
    }

    public EncryptedPreferences(Context context, String password) {
        // 16 hex digits are the first 8 digest bytes, giving a file name such as
        // "encrypted_prefs_" followed by 16 characters.
        String id = hex(sha256(password)).substring(0, 16);
        store = context.getSharedPreferences("encrypted_prefs_" + id, Context.MODE_PRIVATE);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // With the package name as salt, the same password yields a different key in a
            // different app.
            byte[] salt = context.getPackageName().getBytes(StandardCharsets.UTF_8);
            // 1000 PBKDF2 iterations with a 256-bit output, so the key bytes are 32 long and
            // select AES-256.
            byte[] bytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
            key = new SecretKeySpec(bytes, "AES");
        } catch (Exception e) {
            // If key setup fails, construction fails, so an instance never exists without a key.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte gives two lowercase digits even for negative bytes, so -1 becomes
            // "ff" and 32 bytes become 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each write means writing the same value twice stores two different
            // strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV in bytes 0 to 15, then the ciphertext; decrypt splits at offset 16 on
            // the same assumption.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored value as "type:text", or null when absent or not readable with this key.
     */
    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            // Must decode with the same NO_WRAP flag that encrypt used.
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, input under 16 bytes, or a padding failure all end up here and read as
            // absent.
            return null;
        }
    }

    private String read(String k, char type) {
        String value = decrypt(store.getString(k, null));
        // Example: "i:42" read with 'i' gives "42", but read with 's' gives null, so a getter of
        // the wrong type returns its default. The length check keeps substring(2) in range.
        return value != null && value.length() >= 2 && value.charAt(0) == type ? value.substring(2) : null;
    }

    private static Object parse(String value) {
        String text = value.substring(2);
        switch (value.charAt(0)) {
            case 'b':
                return Boolean.parseBoolean(text);
            case 'i':
                return Integer.parseInt(text);
            case 'l':
                return Long.parseLong(text);
            case 'f':
                return Float.parseFloat(text);
            case 'S':
                return toSet(text);
            // Covers tag 's', and any unknown tag also comes back as plain text.
            default:
                return text;
        }
    }

    private static Set<String> toSet(String json) {
        Set<String> set = new HashSet<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Text that isn't a JSON array gives null rather than an empty set.
            return null;
        }
        return set;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> stored : store.getAll().entrySet()) {
            // Entries that are not strings, or that fail to decrypt, are left out of the result.
            String value = stored.getValue() instanceof String ? decrypt((String) stored.getValue()) : null;
            if (value != null && value.length() >= 2) {
                // For example, "b:true" becomes Boolean.TRUE and "S:[\"a\"]" becomes a one-element
                // set.
                all.put(stored.getKey(), parse(value));
            }
        }
        return all;
    }

    @Override
    public String getString(String k, String defValue) {
        String value = read(k, 's');
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String k, Set<String> defValues) {
        String value = read(k, 'S');
        // Can return null even when the key exists, if the stored text isn't a JSON array.
        return value != null ? toSet(value) : defValues;
    }

    @Override
    public int getInt(String k, int defValue) {
        String value = read(k, 'i');
        return value != null ? Integer.parseInt(value) : defValue;
    }

    @Override
    public long getLong(String k, long defValue) {
        String value = read(k, 'l');
        return value != null ? Long.parseLong(value) : defValue;
    }

    @Override
    public float getFloat(String k, float defValue) {
        String value = read(k, 'f');
        return value != null ? Float.parseFloat(value) : defValue;
    }

    @Override
    public boolean getBoolean(String k, boolean defValue) {
        String value = read(k, 'b');
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    @Override
    public boolean contains(String k) {
        // Checks the raw file, so it can be true while the getters still return defaults because
        // the value doesn't decrypt.
        return store.contains(k);
    }

    @Override
    public Editor edit() {
        // Values are encrypted as each put runs, not at commit or apply.
        return new EncryptedEditor(store.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Keys are stored unencrypted, so listeners receive the same key names callers use.
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * As with SharedPreferences, a null string or set removes the key.
     */
    private class EncryptedEditor implements Editor {
        private final Editor editor;

        EncryptedEditor(Editor editor) {
            this.editor = editor;
        }

        private Editor put(String k, char type, Object value) {
            if (value == null) {
                editor.remove(k);
            } else {
                // Example: putInt(k, 42) stores encrypt("i:42"), and putBoolean(k, true) stores
                // encrypt("b:true").
                editor.putString(k, encrypt(type + ":" + value));
            }
            return this;
        }

        @Override
        public Editor putString(String k, String value) {
            return put(k, 's', value);
        }

        @Override
        public Editor putStringSet(String k, Set<String> values) {
            // The set is written as JSON array text. Element order follows the set's own
            // iteration.
            return put(k, 'S', values == null ? null : new JSONArray(values).toString());
        }

        @Override
        public Editor putInt(String k, int value) {
            return put(k, 'i', value);
        }

        @Override
        public Editor putLong(String k, long value) {
            return put(k, 'l', value);
        }

        @Override
        public Editor putFloat(String k, float value) {
            return put(k, 'f', value);
        }

        @Override
        public Editor putBoolean(String k, boolean value) {
            return put(k, 'b', value);
        }

        @Override
        public Editor remove(String k) {
            // Removal goes straight to the underlying editor, since there is nothing to encrypt.
            editor.remove(k);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
