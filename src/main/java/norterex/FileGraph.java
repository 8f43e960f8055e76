/*
 * Graph of file paths mapped to blob ids, plus directed links between paths. merge copies this
 * graph's maps, lets the other graph's ids win for the same path, and unions the link sets of each
 * source path. Neither input graph is modified.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * Files with their blob ids, and links between files. Never changed: every operation gives a new graph.
 */
record FileGraph(Map<Path, ObjectId> nodes, Map<Path, Set<Path>> links) {

    static final FileGraph EMPTY = new FileGraph(Map.of(), Map.of());

    @NotNull
    FileGraph merge(@NotNull FileGraph other) {
        Map<Path, ObjectId> mergedNodes = new HashMap<>(nodes);
        // putAll runs after the copy, so for a path in both graphs the other graph's id replaces
        // this one's.
        mergedNodes.putAll(other.nodes);
        return new FileGraph(mergedNodes, withLinks(other.links));
    }

    @NotNull
    Map<Path, Set<Path>> withLinks(@NotNull Map<Path, Set<Path>> added) {
        Map<Path, Set<Path>> merged = new HashMap<>();
        // Copies each target set, so the merged map never shares a mutable set with this graph.
        links.forEach((from, to) -> merged.put(from, new HashSet<>(to)));
        added.forEach((from, to) -> merged.computeIfAbsent(from, key -> new HashSet<>()).addAll(to));
        return merged;
    }
}
