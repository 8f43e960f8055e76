/*
 * Resolve step that removes from the file list each file of the type's source graph that has no
 * outgoing links, leaving both graphs as they were.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Drops from the files those of the source graph that have no link.
 */
record RelatedPruneStep(RelationType type, RelationFilter filter) implements ResolveStep {

    @Override
    @NotNull
    public ResolveResult apply(@NotNull ResolveResult result, @NotNull ResolveContext context) {
        FileGraph source = RelationStep.sourceGraph(type, result);
        // A file outside the source graph always stays; a source node stays only if its link set
        // is non-empty, so a node that others link to but that links nowhere is dropped.
        List files = ((List<?>) result.files()).stream()
                .filter(file -> !source.nodes().containsKey(file) || !source.links().getOrDefault(file, Set.of()).isEmpty())
                .toList();
        return new ResolveResult(result.primary(), result.secondary(), result.primaryGraph(), result.relatedGraph(), files);
    }
}
