/*
 * Resolve step that links each node of the source graph, primary or related by type, to every
 * other primary node the filter accepts. It tests all pairs, so its cost grows with source nodes
 * times primary nodes. The chosen graph is replaced by one with the source nodes and withLinks of
 * the new links; the other graph and the files pass through.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Links each file of the source graph to every other primary file the filter relates it to.
 */
record RelationStep(RelationType type, RelationFilter filter) implements ResolveStep {

    @Override
    @NotNull
    public ResolveResult apply(@NotNull ResolveResult result, @NotNull ResolveContext context) {
        FileGraph source = sourceGraph(type, result);
        Map<Path, Set<Path>> links = new HashMap<>();
        // Self pairs are skipped by path; with the blob-id equality filter of
        // ResolveUtils.filterFor, two paths with the same content link each other.
        source.nodes().forEach((from, fromId) -> result.primaryGraph().nodes().forEach((to, toId) -> {
            if (!to.equals(from) && filter.test(fromId, toId)) {
                links.computeIfAbsent(from, key -> new HashSet<>()).add(to);
            }
        }));
        FileGraph linked = new FileGraph(source.nodes(), source.withLinks(links));
        // PRIMARY_PRIMARY stores the links in the primary graph, every other type in the related
        // graph.
        return type == RelationType.PRIMARY_PRIMARY
                ? new ResolveResult(result.primary(), result.secondary(), linked, result.relatedGraph(), result.files())
                : new ResolveResult(result.primary(), result.secondary(), result.primaryGraph(), linked, result.files());
    }

    /**
     * Also used by RelatedLinkStep and RelatedPruneStep, so all three read the same graph for a
     * given type.
     */
    @NotNull
    static FileGraph sourceGraph(@NotNull RelationType type, @NotNull ResolveResult result) {
        return type == RelationType.PRIMARY_PRIMARY ? result.primaryGraph() : result.relatedGraph();
    }
}
