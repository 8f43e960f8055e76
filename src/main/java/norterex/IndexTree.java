/*
 * Wraps a JGit DirCache so paths can be looked up as tree entries and gitlink entries turned into
 * submodule entries.
 */
package norterex;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.jetbrains.annotations.Nullable;

class IndexTree {

	private final DirCache index;

	IndexTree(DirCache index) {
		this.index = index;
	}

	/**
	 * The root entry, whose find looks a path up in the index.
	 */
	TreeEntry getTree(boolean build) {
		// The root has an empty path, tree mode and no id. Its find looks up the full path
		// directly in the flat index without walking directories, and returns null for a path that
		// is absent.
		return new TreeEntry(new RepoPath(""), org.eclipse.jgit.lib.FileMode.TREE.getBits(), null) {
			@Override
			TreeEntry find(RepoPath path) {
				DirCacheEntry entry = index.getEntry(path.name());
				return entry != null ? new TreeEntry(path, entry.getRawMode(), entry.getObjectId()) : null;
			}
		};
	}

	@Nullable
	static SubmoduleEntry toSubmoduleEntry(TreeEntry entry) {
		// Only gitlink modes give a submodule entry; every other mode gives null.
		return FileModes.toFileType(entry.getMode()) == FileType.GITLINK ? new SubmoduleEntry(entry.path, entry.id) : null;
	}
}
