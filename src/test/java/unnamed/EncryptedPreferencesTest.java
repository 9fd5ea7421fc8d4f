/*
 * Checks that EncryptedPreferences persists typed values under a given key and reads them back
 * through new instances. The backing shared-preferences file keeps key names readable but never
 * stores values in the clear. A different key opens a separate store, and a null string removes
 * the entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesValuesEncryptedAndReadsThemBackUnderTheSameKeyOnly() throws Exception {
        // One editor writes four types, and commit persists them before any reading instance is
        // created.
        new EncryptedPreferences(context, "salt").edit()
                .putString("auth_token", "secret-token")
                .putBoolean("preferences_using_custom_salt", true)
                .putLong("location_last_time", 1234L)
                .putInt("orientation", 1)
                .commit();

        // A new instance with the same key reads the values, so they come from storage and not
        // from the first object.
        SharedPreferences again = new EncryptedPreferences(context, "salt");
        assertEquals("secret-token", again.getString("auth_token", null));
        assertTrue(again.getBoolean("preferences_using_custom_salt", false));
        assertEquals(1234L, again.getLong("location_last_time", 0));
        assertEquals(1, again.getInt("orientation", -1));
        // Exactly the four entries written are visible.
        assertEquals(4, again.getAll().size());

        // The file holds no value in the clear.
        StringBuilder id = new StringBuilder();
        // Rebuilds the backing file name: "encrypted_prefs_" plus the first 16 hex characters of
        // the key's SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest("salt".getBytes("UTF-8"))) {
            id.append(String.format("%02x", b));
        }
        String raw = context.getSharedPreferences("encrypted_prefs_" + id.substring(0, 16), 0).getAll().toString();
        // The key name appears as written while its value does not.
        assertTrue(raw.contains("auth_token"));
        assertFalse(raw.contains("secret-token"));

        // Another key is another store: the legacy "unknown" store sees none of it.
        assertEquals("none", new EncryptedPreferences(context, "unknown").getString("user_name", "none"));
        assertNull(new EncryptedPreferences(context, "unknown").getString("auth_token", null));

        // A null string removes the key, as with SharedPreferences.
        again.edit().putString("auth_token", null).commit();
        // A fresh instance confirms that the removal was persisted.
        assertFalse(new EncryptedPreferences(context, "salt").contains("auth_token"));
    }
}
