package app.hints;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A class which contains hints for the text expected to be detected.
 */
public class LanguageHints {
    private final List<String> languages;
    private final int limit;
    private final boolean strict;

    private LanguageHints(List<String> languages, int limit, boolean strict) {
        Preconditions.checkNotNull(languages, "Provided hinted languages can not be null");
        this.languages = languages;
        this.limit = limit;
        this.strict = strict;
    }

    /**
     * Returns the list of hinted languages.
     */
    public List<String> getLanguages() {
        return languages;
    }

    /**
     * Compares this object to another object.
     *
     * @param o the other object to compare this object to.
     * @return {@code true} if the objects contain the same data. {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof LanguageHints)) {
            return false;
        }

        LanguageHints other = (LanguageHints) o;
        return this.languages.equals(other.getLanguages())
                && this.limit == other.limit
                && this.strict == other.strict;
    }

    /**
     * Returns a hash code based on the contained data.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.languages, this.limit, this.strict);
    }

    /**
     * Builder for the LanguageHints.
     */
    public static class Builder {
        private List<String> languages = new ArrayList<>();     // Default to no hinted languages.
        private int limit = 1;                                  // Default limit of 1.
        private boolean strict = false;

        /**
         * Creates a {@link LanguageHints}.
         */
        public LanguageHints build() {
            return new LanguageHints(languages, limit, strict);
        }
    }
}
