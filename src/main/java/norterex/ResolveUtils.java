/*
 * Resolve helpers: resolveWith reads a repository's index into a link-free file graph and a file
 * list, which steps such as RelationStep then enrich; filterFor gives the relation test they use;
 * toFileList turns the final result into repository-relative names.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

final class ResolveUtils {

    /**
     * Reads the files of the repository's index. The primary strategy fills the primary graph, any
     * other the related graph.
     */
    @NotNull
    static ResolveResult resolveWith(@NotNull Repository repository, @NotNull ResolveStrategy strategy,
                                     @NotNull ResolverSettings settings, @NotNull ResolveContext context) throws ResolveException {
        try {
            // readDirCache reads the index from disk on each call.
            DirCache index = repository.getDatabase().git().readDirCache();
            Map<Path, ObjectId> nodes = new HashMap<>();
            List<Path> files = new ArrayList<>();
            for (int i = 0; i < index.getEntryCount(); i++) {
                DirCacheEntry entry = index.getEntry(i);
                FileMode mode = entry.getFileMode();
                // Only merged entries (stage 0) of regular or executable files count; conflict
                // stages, symlinks and gitlinks are skipped, so a conflicted path gets no node.
                if (entry.getStage() == DirCacheEntry.STAGE_0 && (mode == FileMode.REGULAR_FILE || mode == FileMode.EXECUTABLE_FILE)) {
                    // Paths are absolute under the work tree, and the list follows index order,
                    // which is sorted by path.
                    Path file = repository.getRoot().resolve(entry.getPathString());
                    nodes.put(file, entry.getObjectId());
                    files.add(file);
                }
            }
            FileGraph graph = new FileGraph(nodes, Map.of());
            // A null entry means PRIMARY; the graph not filled is FileGraph.EMPTY.
            return strategy.entry() == null
                    ? new ResolveResult(repository, strategy, graph, FileGraph.EMPTY, files)
                    : new ResolveResult(repository, strategy, FileGraph.EMPTY, graph, files);
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures alike surface as a checked ResolveException.
            throw new ResolveException(e);
        }
    }

    @NotNull
    static RelationFilter filterFor(@NotNull RelationType type) {
        // Every type gets the same test: two files relate when their blob ids are equal, that is,
        // when their content is identical.
        return AnyObjectId::equals;
    }

    /**
     * The result's files once each, relative to the primary repository's root and '/'-separated.
     */
    @NotNull
    static List toFileList(@NotNull Repository repository, @NotNull ResolveResult result, @NotNull ResolveContext context) {
        Path root = repository.getRoot();
        // distinct drops repeats while keeping first-seen order; separators become '/', so a\b on
        // Windows gives a/b.
        return ((List<Path>) result.files()).stream()
                .distinct()
                .map(file -> root.relativize(file).toString().replace(File.separatorChar, '/'))
                .toList();
    }
}
