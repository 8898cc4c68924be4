package app.availability;

import android.content.Intent;

import com.google.android.gms.common.UserRecoverableException;

public class IntentException extends UserRecoverableException {

    private final int errorCode;

    /**
     * Keeps the error code alongside the message and intent passed to UserRecoverableException.
     */
    public IntentException(int errorCode, String message, Intent pendingIntent) {
        super(message, pendingIntent);
        this.errorCode = errorCode;

    }

}
