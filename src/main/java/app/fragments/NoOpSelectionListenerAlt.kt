/*
 * Implements DialogCallback with every method left empty, so a dialog can be shown where no
 * selection, button press or text entry needs handling.
 */
package app.fragments

import app.common.DialogCallback
import organizations.Organization
internal class NoOpSelectionListenerAlt : DialogCallback {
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
        // do nothing
    }
}
