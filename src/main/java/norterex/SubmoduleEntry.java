package norterex;

import org.eclipse.jgit.lib.ObjectId;

/**
 * A gitlink: the submodule's path and the commit it points to.
 */
public record SubmoduleEntry(RepoPath path, ObjectId commit) {
}
