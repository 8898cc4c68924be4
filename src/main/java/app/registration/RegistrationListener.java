package app.registration;

/**
 * Told by RegionLoginFragment how its login ended: onRegionChanged after a successful login (or
 * when the default region changed while it was covered), onRegistrationCancelled when it closes
 * without one.
 */
public interface RegistrationListener {

    void onRegionChanged();

    void onRegistrationCancelled();
}
