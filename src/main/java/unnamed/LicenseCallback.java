package unnamed;

/**
 * Receives the result of a licence check; the reason or error code is the one the licensing
 * service gives.
 */
public interface LicenseCallback {
    void onAllowed(int reason);

    void onDenied(int reason);

    void onError(int errorCode);
}
