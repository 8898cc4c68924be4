package app.common;

import android.app.DatePickerDialog;
import android.content.Context;

import io.id123.responderid.R;

/**
 * The date picker of the card forms, drawn in the app's dialog theme unless a theme is given.
 */
public class ThemedDatePickerDialog extends DatePickerDialog {

    public ThemedDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        this(context, listener, year, month, dayOfMonth, R.style.DialogTheme);
    }

    public ThemedDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth, int themeResId) {
        super(context, themeResId, listener, year, month, dayOfMonth);
    }
}
