package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The snapshot that becomes current; null clears.
 */
record ModelUpdate(@Nullable DiffSnapshot snapshot) {
}
