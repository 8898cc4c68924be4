package sorting;

import java.text.Normalizer;

/**
 * Turns a name into plain letters for sorting and indexing: accents and other combining marks are
 * dropped, so "Åland" gives "Aland".
 */
public class CharacterParser {

    private static CharacterParser instance;

    private CharacterParser() {
    }

    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    public String convert(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim();
    }
}
