package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Mirrors the links of the source graph into the primary graph, so a primary file knows the files linked to it.
 */
record RelatedLinkStep(RelationType type, RelationFilter filter) implements ResolveStep {

    @Override
    @NotNull
    public ResolveResult apply(@NotNull ResolveResult result, @NotNull ResolveContext context) {
        Map<Path, Set<Path>> mirrored = new HashMap<>();
        RelationStep.sourceGraph(type, result).links().forEach((from, targets) -> targets.forEach(
                to -> mirrored.computeIfAbsent(to, key -> new HashSet<>()).add(from)));
        FileGraph primary = result.primaryGraph();
        FileGraph linked = new FileGraph(primary.nodes(), primary.withLinks(mirrored));
        return new ResolveResult(result.primary(), result.secondary(), linked, result.relatedGraph(), result.files());
    }
}
