/*
 * Makes one left-to-right pass over the trimmed string, copying plain chars and replacing each
 * backslash and the char after it with the char they stand for, including \r.
 */
package text;

/**
 * Turns a value as the server sends it into display text: surrounding blanks go, and JSON escapes
 * (\" \\ \/ \n \t \\uXXXX) become the characters they stand for.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * A null value gives an empty string.
     */
    public static String format(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash that is the last char is copied as it is, so "a\" stays "a\".
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            // The pre-increment uses up the escape letter, so the loop's i++ then moves past the
            // pair.
            char next = text.charAt(++i);
            switch (next) {
                case 'n':
                    out.append('\n');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 'u':
                    if (i + 4 < text.length() && text.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        out.append('\\').append(next);
                    }
                    break;
                case '"':
                case '\\':
                case '/':
                    out.append(next);
                    break;
                // Escapes not handled above, such as "\x", keep their backslash.
                default:
                    out.append('\\').append(next);
            }
        }
        return out.toString();
    }
}
