/*
 * Wraps a JGit DirCache and exposes it as an IndexTree only when it holds at least one entry.
 */
package norterex;

import org.eclipse.jgit.dircache.DirCache;
import org.jetbrains.annotations.Nullable;

public class RepositoryIndex {

	private final DirCache index;

	RepositoryIndex(DirCache index) {
		this.index = index;
	}

	/**
	 * Null for an empty index.
	 */
	@Nullable
	IndexTree getIndexTree() {
		return index.getEntryCount() > 0 ? new IndexTree(index) : null;
	}
}
