/*
 * Sorts country items in three steps: keys starting with an uppercase A–Z come before all others,
 * then the keys are compared as strings, and ties are settled by names with their accents removed.
 */
package sorting;

import java.util.Comparator;

import app.country.CountryItem;

/**
 * Orders countries by their section letter, with anything that is not A–Z ("#") last, then by
 * name.
 */
public class CountryComparator implements Comparator<CountryItem> {

    @Override
    public int compare(CountryItem first, CountryItem second) {
        String firstLetter = first.getSectionKey();
        String secondLetter = second.getSectionKey();
        boolean firstIsLetter = isLetter(firstLetter);
        boolean secondIsLetter = isLetter(secondLetter);
        // When only one key starts with A–Z, that item sorts first; for example "B" against "#"
        // gives -1.
        if (firstIsLetter != secondIsLetter) {
            return firstIsLetter ? -1 : 1;
        }
        // Both keys are of the same kind here, and compareTo orders them by char code, so "#"
        // comes before "1" among non-letter keys.
        int byLetter = firstLetter.compareTo(secondLetter);
        if (byLetter != 0) {
            return byLetter;
        }
        // Equal keys compare names through CharacterParser and ignore case, so "Åland" and "aland"
        // come out equal.
        return CharacterParser.getInstance().convert(first.getName())
                .compareToIgnoreCase(CharacterParser.getInstance().convert(second.getName()));
    }

    /**
     * Only the first char counts; a lowercase "a", an empty key or a null key is not a letter.
     */
    private static boolean isLetter(String sectionKey) {
        return sectionKey != null && sectionKey.length() > 0
                && sectionKey.charAt(0) >= 'A' && sectionKey.charAt(0) <= 'Z';
    }
}
