/*
 * Supplies related entries for a context; the collector calls it once per collection.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface RelatedFilesProvider {
    @NotNull
    List getRelatedFiles(@NotNull ResolveContext context) throws ResolveException;
}
