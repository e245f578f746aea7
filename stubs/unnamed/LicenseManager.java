package unnamed;

import android.content.Context;

/**
 * Stand-in for the store's licensing service, which can't be had here: every check is refused
 * with the reason the service gives for an unlicensed app.
 */
public class LicenseManager {
    /** The service's reason for an app that is not licensed (291 would mean "retry"). */
    public static final int NOT_LICENSED = 561;

    private final LicenseStore store;

    public LicenseManager(Context context, LicenseStore store, String key) {
        this.store = store;
    }

    public void check(LicenseCallback callback) {
        store.save(NOT_LICENSED);
        callback.onDenied(NOT_LICENSED);
    }
}
