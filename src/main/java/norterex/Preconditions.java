/*
 * Argument checks: checkState throws a message-less IllegalStateException on false; checkNotNull
 * throws NullPointerException on null, else returns the value.
 */
package norterex;

import java.util.Objects;

final class Preconditions {

    static void checkState(boolean state) {
        if (!state) {
            throw new IllegalStateException();
        }
    }

    static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }
}
