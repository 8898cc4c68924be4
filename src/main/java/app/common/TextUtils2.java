package app.common;

/**
 * Small text helpers for labels and stored profile values.
 */
public final class TextUtils2 {

    private TextUtils2() {
    }

    /** The text with its first letter in upper case ("new york" becomes "New york"); null stays null. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** Every word starting with an upper-case letter ("first name:" becomes "First Name:"). */
    public static String formatLabel(String label) {
        if (label == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(label.length());
        boolean wordStart = true;
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            out.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return out.toString();
    }
}
