package app.fragments

import app.common.DialogCallback
import organizations.Organization
/**
 * Callback that ignores selection, clear, dismiss and input events, for callers needing no
 * reaction.
 */
internal class NoOpSelectionListener : DialogCallback {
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
    }
}
