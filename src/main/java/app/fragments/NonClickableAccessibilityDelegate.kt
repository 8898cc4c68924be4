package app.fragments

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
/**
 * Accessibility delegate that removes the clickable and long-clickable flags from its host view.
 */
internal class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // Keep the host from being treated as clickable or long-clickable.
        host.setClickable(false)
        host.setLongClickable(false)
    }
}
