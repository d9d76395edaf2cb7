/*
 * Loads the single settings row through the ContentResolver and caches it in a field, so only the
 * first getApplicationSettings call queries the provider. Four text columns are stored encoded and
 * are turned back into strings by decrypt before they are set on the model.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.model.ApplicationSettings;
import com.fenlatro.mobile.tripjournal.persistence.ApplicationSettingsDao;

public class SqlApplicationSettingsDao extends BaseSqlDao implements ApplicationSettingsDao {

    /**
     * Cached settings. It stays null until the first getApplicationSettings call and is not
     * cleared anywhere in this class, so database changes made after the first load are not picked
     * up.
     */
    private ApplicationSettings applicationSettings;

    /**
     * Construction using the supplied resolver
     *
     * @param resolver
     */
    public SqlApplicationSettingsDao(final ContentResolver resolver) {
        super(resolver);
    }

    /**
     * Retrieves the application settings.
     *
     * @return the settings
     */
    @Override
    public ApplicationSettings getApplicationSettings() {
        if (applicationSettings == null) {
            loadAppSettings();
        }
        return applicationSettings;
    }

    private void loadAppSettings() {
        Cursor c = null;
        try {
            // The settings live in one row, addressed by appending id 1 to the settings content
            // URI.
            final Uri settingsUri = ContentUris.withAppendedId(ContentProviderBase.AppSettingsMetadata.CONTENT_URI,
                    1L);
            c = contentResolver.query(settingsUri, null, null, null, null);

            final ApplicationSettings settings = new ApplicationSettings();
            // If the query returns no row, an empty ApplicationSettings is still cached, so the
            // query is not repeated.
            if (c.moveToNext()) {
                settings.setId(c.getInt(c.getColumnIndex("_id")));
                settings.setAppName(c.getString(c.getColumnIndex("AppName")));
                settings.setAppVersion(c.getString(c.getColumnIndex("AppVersion")));
                settings.setDefaultTripCounter(c.getInt(c.getColumnIndex("DefaultTripNameCounter")));
                // Each of these four columns must hold a non-null, dash-separated list of byte
                // values, or decrypt throws.
                settings.setEncryptionKey(decrypt(c.getString(c.getColumnIndex("EncryptionKey"))));
                settings.setServerURL(decrypt(c.getString(c.getColumnIndex("ServerURL"))));
                settings.setUser(decrypt(c.getString(c.getColumnIndex("Username"))));
                settings.setPassword(decrypt(c.getString(c.getColumnIndex("UserPassword"))));
            }
            applicationSettings = settings;
        } finally {
            releaseCursor(c);
        }
    }

    @Override
    public void saveApplicationSettings(ApplicationSettings applicationSettings) {
    }

    /**
     * A simple decryption routine.
     * <p/>
     * Reverses the order of the bytes and maps every byte b to 127 - b.
     */
    public static String decrypt(final String input) {
        // Each token is parsed as a signed byte, so every value must lie in -128..127. For
        // example, "20-30" gives the bytes 20, 30; after the swap they are 30, 20, and after the
        // inversion below they are 97, 107.
        String[] bytesStr = input.split("-");
        byte[] bytes = new byte[bytesStr.length];

        int i = 0;
        for (String b : bytesStr) {
            bytes[i++] = Byte.parseByte(b);
        }

        // do the reverse logic as in the 'encrypt' method

        // reverse byte array
        int middle = bytes.length / 2;
        // runs only to the middle so that changes are only made once
        for (i = 0; i < middle; i++) {
            // With length 5, middle is 2, so index 0 swaps with 4 and 1 swaps with 3, while 2
            // stays put. Running past the middle would swap each pair back.
            final int targetPosition = (bytes.length - 1) - i;
            byte temp = bytes[targetPosition];
            bytes[targetPosition] = bytes[i];
            bytes[i] = temp;
        }

        // invert bits
        for (i = 0; i < bytes.length; i++) {
            // 127 - b ranges from -1 to 255. The cast wraps values above 127, so -128 gives 255,
            // which becomes -1.
            bytes[i] = (byte) (127 - bytes[i]);
        }

        // The bytes are decoded with the platform default charset.
        String result = new String(bytes);

        return result;
    }

}
