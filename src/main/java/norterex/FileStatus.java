/*
 * Builds a per-path status list from one JGit IndexDiff across HEAD, the index and the working
 * tree. Paths from every category go into a TreeSet, so the result is sorted and lists each path
 * once. Each path's index and working-tree states are then chosen in a fixed priority order. The
 * merge state copies the working-tree state, the working-tree path equals the path, and the
 * submodule change is left null.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.IndexDiff;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status of one path: its index (HEAD to index) and working-tree (index to working tree) change.
 */
@lombok.Value
public class FileStatus {

	RepoPath path;
	@Nullable IndexState indexState;
	@Nullable WorkingTreeState workingTreeState;
	@Nullable WorkingTreeState mergeState;
	RepoPath workingTreePath;
	@Nullable SubmoduleChange submoduleChange;

	/**
	 * Returns false whenever state is null, even when expected is null too; otherwise it compares
	 * the enum constants by identity.
	 */
	static boolean matches(@Nullable WorkingTreeState state, @Nullable WorkingTreeState expected) {
		return state != null && state == expected;
	}

	@NotNull
	public static List<FileStatus> collect(@NotNull GitRepository repo) throws IOException {
		IndexDiff diff = new IndexDiff(repo.git, Constants.HEAD, new FileTreeIterator(repo.git));
		diff.diff();
		Set<String> paths = new TreeSet<>();
		for (Set<String> part : List.of(diff.getAdded(), diff.getChanged(), diff.getRemoved(), diff.getMissing(), diff.getModified(), diff.getUntracked(), diff.getConflicting())) {
			paths.addAll(part);
		}
		List<FileStatus> result = new ArrayList<>();
		for (String path : paths) {
			// Conflict takes priority over every other set, so a conflicting path gets CONFLICT
			// and UNMERGED. A path that is both added and then modified gets ADDED in the index
			// and MODIFIED in the working tree.
			IndexState index = diff.getConflicting().contains(path) ? IndexState.CONFLICT
				: diff.getAdded().contains(path) ? IndexState.ADDED
				: diff.getChanged().contains(path) ? IndexState.MODIFIED
				: diff.getRemoved().contains(path) ? IndexState.REMOVED : null;
			// A path in none of a side's sets gets null for that side; an untracked file, for
			// example, has no index state.
			WorkingTreeState workingTree = diff.getConflicting().contains(path) ? WorkingTreeState.UNMERGED
				: diff.getMissing().contains(path) ? WorkingTreeState.REMOVED
				: diff.getModified().contains(path) ? WorkingTreeState.MODIFIED
				: diff.getUntracked().contains(path) ? WorkingTreeState.ADDED : null;
			RepoPath repoPath = new RepoPath(path);
			result.add(new FileStatus(repoPath, index, workingTree, workingTree, repoPath, null));
		}
		return result;
	}
}
