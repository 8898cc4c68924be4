/*
 * Implements DialogCallback with every callback left empty, for dialogs where selecting,
 * confirming, cancelling or typing text needs no response.
 */
package app.fragments

import app.common.DialogCallback
import organizations.Organization
internal class NoOpSelectionListener : DialogCallback {
    override fun onOptionSelected(
        index: Int, selectData: String, selectDataUrl: String, organization: Organization
    ) {
        // do nothing.
    }

    override fun onPositiveButton() {
        // do nothing.
    }

    override fun onNegativeButton() {
        // do nothing.
    }

    override fun onTextEntered(input: CharSequence) {
    }
}
