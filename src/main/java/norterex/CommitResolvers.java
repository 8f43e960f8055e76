package norterex;

import java.util.Locale;

/**
 * Commit id forms by hex length: SHA-1 first, then SHA-256.
 */
enum CommitResolvers {
    PRIMARY(40),
    FALLBACK(64);

    private final int length;

    CommitResolvers(int length) {
        this.length = length;
    }

    boolean matches(String value) {
        return value.length() == length && value.chars().allMatch(c -> Character.digit(c, 16) >= 0);
    }

    CommitId parse(String value) {
        return new CommitId(value.toLowerCase(Locale.ROOT));
    }
}
