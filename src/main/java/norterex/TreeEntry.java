package norterex;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of a tree or of the index: its path, raw mode and object id.
 */
class TreeEntry {

	final RepoPath path;
	private final int mode;
	@Nullable final ObjectId id;

	TreeEntry(RepoPath path, int mode, @Nullable ObjectId id) {
		this.path = path;
		this.mode = mode;
		this.id = id;
	}

	int getMode() {
		return mode;
	}

	/**
	 * The entry at path below this one; a file has none.
	 */
	@Nullable
	TreeEntry find(RepoPath path) {
		return null;
	}
}
