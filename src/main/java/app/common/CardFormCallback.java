package app.common;

/**
 * The photo choice of AppDialogs' picture dialog: take a new photo with the camera, or choose one
 * from the gallery. The card and profile forms implement it.
 */
public interface CardFormCallback {

    void takePhoto();

    void chooseFromLibrary();
}
