package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PRIMARY resolves the primary repository; a strategy of a related entry resolves that entry's repository.
 */
record ResolveStrategy(@Nullable SourceEntry entry) {

    static final ResolveStrategy PRIMARY = new ResolveStrategy(null);

    @NotNull
    static ResolveStrategy of(@NotNull SourceEntry entry) {
        return new ResolveStrategy(entry);
    }
}
