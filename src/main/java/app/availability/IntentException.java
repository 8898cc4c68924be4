package app.availability;

import android.content.Intent;

public class IntentException extends ResolvableException {

    private final int errorCode;

    /**
     * Keeps the error code alongside the message and intent passed to ResolvableException.
     */
    public IntentException(int errorCode, String message, Intent pendingIntent) {
        super(message, pendingIntent);
        this.errorCode = errorCode;

    }

}
