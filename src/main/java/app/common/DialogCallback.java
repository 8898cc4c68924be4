package app.common;

import organizations.Organization;

/**
 * What a dialog of AppDialogs reports back: one of its two buttons, the text typed into it, or the
 * entry chosen from its list.
 */
public interface DialogCallback {

    void onPositiveButton();

    void onNegativeButton();

    void onTextEntered(CharSequence text);

    void onOptionSelected(int position, String value, String extra, Organization organization);
}
