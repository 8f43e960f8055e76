/*
 * Looks up the index tree entry at a path and, if it converts to a submodule entry, pairs that
 * entry with whether the entry's mode is a gitlink.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleRef {

	@NotNull
	private final SubmoduleEntry entry;
	private final boolean gitlink;

	@Nullable
	public static SubmoduleRef find (@NotNull RepoPath path, @NotNull RepositoryIndex index) {
		IndexTree root = index.getIndexTree();

		// Each missing step yields null: no index tree, no entry at the path, or no submodule
		// entry.
		if (root == null) {
			return null;
		}

		TreeEntry treeEntry = root.getTree(false).find(path);

		if (treeEntry == null) {
			return null;
		}

		SubmoduleEntry entry = IndexTree.toSubmoduleEntry(treeEntry);

		if (entry == null) {
			return null;
		}

		return new SubmoduleRef(entry, FileModes.toFileType(treeEntry.getMode()) == FileType.GITLINK);
	}

	private SubmoduleRef (@NotNull SubmoduleEntry entry, boolean gitlink) {
		this.entry = entry;
		this.gitlink = gitlink;
	}

	@NotNull
	public SubmoduleEntry getEntry () {
		return this.entry;
	}

	public boolean isGitlink () {
		return this.gitlink;
	}

}
