package app.privacy

import android.graphics.drawable.Drawable

/**
 * One slide of the privacy walkthrough: its picture, its text and, for the slide that links to
 * the full policy, that policy's URL.
 */
data class PrivacySlide(val image: Drawable, val text: String, val url: String?)
