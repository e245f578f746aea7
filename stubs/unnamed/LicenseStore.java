package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the licensing library's policy: keeps the last response it is handed, enciphered,
 * in the app's preferences.
 */
public class LicenseStore {
    private final SharedPreferences prefs;
    private final LicenseCipher cipher;

    public LicenseStore(Context context, LicenseCipher cipher) {
        this.prefs = context.getSharedPreferences("LicenseStore", Context.MODE_PRIVATE);
        this.cipher = cipher;
    }

    void save(int response) {
        prefs.edit().putString("lastResponse", cipher.apply(String.valueOf(response), "lastResponse")).commit();
    }
}
