/*
 * Pairs a source repository with a description that depends on its context.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface SourceEntry {
    @NotNull
    Repository getSource();

    @NotNull
    String describe(@NotNull DescriptionContext context);
}
