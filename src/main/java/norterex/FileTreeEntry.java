package norterex;

import org.eclipse.jgit.lib.ObjectId;

/**
 * The entry of a file in a revision or in the index.
 */
public class FileTreeEntry extends TreeEntry {

	FileTreeEntry(RepoPath path, int mode, ObjectId id) {
		super(path, mode, id);
	}
}
