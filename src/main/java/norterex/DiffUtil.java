/*
 * String helpers for diffs: the length of shared leading or trailing characters, and turning an
 * empty string into null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DiffUtil {

    static int commonPrefixLength(@NotNull String first, @NotNull String second) {
        int max = Math.min(first.length(), second.length());
        int length = 0;
        while (length < max && first.charAt(length) == second.charAt(length)) {
            length++;
        }
        return length;
    }

    /**
     * Walks inward from both ends and stops at the shorter length, so "abc" and "bc" give 2. For
     * "aa" and "a", prefix and suffix are both 1 and cover the same character.
     */
    static int commonSuffixLength(@NotNull String first, @NotNull String second) {
        int max = Math.min(first.length(), second.length());
        int length = 0;
        while (length < max && first.charAt(first.length() - 1 - length) == second.charAt(second.length() - 1 - length)) {
            length++;
        }
        return length;
    }

    @Nullable
    static String nullIfEmpty(@NotNull String value) {
        return value.isEmpty() ? null : value;
    }
}
