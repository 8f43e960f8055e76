/*
 * Detects which line separators occur in a text.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The line separator of a text; MIXED when it has more than one kind.
 */
public enum LineSeparator {
    LF, CRLF, CR, MIXED, NONE;

    static LineSeparator detect(@Nullable CharSequence text) {
        boolean lf = false, crlf = false, cr = false;
        // A null text acts like an empty one and gives NONE.
        for (int i = 0, length = text != null ? text.length() : 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                lf = true;
            } else if (text.charAt(i) == '\r') {
                if (i + 1 < length && text.charAt(i + 1) == '\n') {
                    crlf = true;
                    // Skips the LF of a CRLF pair so it is not also counted as a bare LF. For
                    // example, "a\r\nb\n" sets both crlf and lf, two kinds, so the result is
                    // MIXED.
                    i++;
                } else {
                    cr = true;
                }
            }
        }
        int kinds = (lf ? 1 : 0) + (crlf ? 1 : 0) + (cr ? 1 : 0);
        return kinds > 1 ? MIXED : lf ? LF : crlf ? CRLF : cr ? CR : NONE;
    }
}
