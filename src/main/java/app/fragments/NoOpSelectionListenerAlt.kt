package app.fragments

import app.common.DialogCallback
import organizations.Organization
/**
 * Callback that ignores every selection, clear, dismiss and input event when no response is
 * wanted.
 */
internal class NoOpSelectionListenerAlt : DialogCallback {
    override fun onSelectionChosen(
        index: Int, selectData: String, selectDataUrl: String, organization: Organization
    ) {
        // do nothing.
    }

    override fun onCleared() {
        // do nothing.
    }

    override fun onDismissed() {
        // do nothing.
    }

    override fun onInputChanged(input: CharSequence) {
        // do nothing
    }
}
