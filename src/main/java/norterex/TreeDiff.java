/*
 * Reports the file changes between a commit and each of its parents to a visitor. One JGit
 * DiffFormatter, whose patch output is discarded, scans each parent against the commit in list
 * order. Each JGit entry is converted to the project's DiffEntry before the visitor sees it.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Walks the changes between a commit and each of its parents. Of the flags only the first,
 * rename (and copy) detection, is read.
 */
class TreeDiff {

	private final ObjectDatabase database;
	private final boolean detectRenames;

	TreeDiff(ObjectDatabase database, boolean detectRenames, boolean second, boolean third) {
		this.database = database;
		this.detectRenames = detectRenames;
	}

	void walk(List<CommitId> parents, CommitId commit, DiffVisitor visitor) throws GitAccessException {
		try (DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
			formatter.setRepository(database.git());
			formatter.setDetectRenames(detectRenames);
			for (CommitId parent : parents) {
				// A merge yields one batch per parent, so a path changed against two parents is
				// visited twice.
				for (org.eclipse.jgit.diff.DiffEntry entry : formatter.scan(ObjectId.fromString(parent.asString()), ObjectId.fromString(commit.asString()))) {
					visitor.checkCancelled();
					visitor.visit(toEntry(entry));
				}
			}
		} catch (IOException err) {
			throw new GitAccessException(err);
		}
	}

	private static DiffEntry toEntry(org.eclipse.jgit.diff.DiffEntry entry) {
		RepoPath oldPath = new RepoPath(entry.getOldPath());
		boolean deleted = entry.getChangeType() == org.eclipse.jgit.diff.DiffEntry.ChangeType.DELETE;
		// A deleted entry takes its old path because JGit gives deletes no real new path. The
		// change type maps by ordinal, so both enums must declare their constants in the same
		// order.
		return new DiffEntry(deleted ? oldPath : new RepoPath(entry.getNewPath()), ChangeType.values()[entry.getChangeType().ordinal()],
			() -> oldPath, FileModes.toFileType(entry.getOldMode().getBits()), FileModes.toFileType(entry.getNewMode().getBits()));
	}
}
