/*
 * Tree-diff callback that turns entries into ChangeItems between two fixed revision specs and
 * appends them to a list the caller owns. An entry is kept only when both of its sides are regular
 * files.
 */
package norterex;

import java.util.List;

class ChangeVisitor implements DiffVisitor {

	final GitRepository repo;
	final ContentSpec leftSpec;
	final ContentSpec rightSpec;
	final List results;

	ChangeVisitor(GitRepository repo, ContentSpec leftSpec, ContentSpec rightSpec, List results) {
		this.repo = repo;
		this.leftSpec = leftSpec;
		this.rightSpec = rightSpec;
		this.results = results;
	}

	@Override
	public void visit (DiffEntry change) throws GitAccessException {
		RepoPath rightPath = change.getPath();
		RepoPath leftPath;

		if (change.getChangeType() == ChangeType.RENAMED || change.getChangeType() == ChangeType.COPIED) {
			// renames and copies compare against the source path
			leftPath = Preconditions.checkNotNull(change.getSource()).getPath();

			// The source's type is checked by looking up the source path in the left revision.
			// That path must exist there, or checkNotNull fails.
			if (change.getNewType() != FileType.REGULAR_FILE) {
				return;
			}
			if (Preconditions.checkNotNull(repo.getFileType(leftPath, leftSpec)) != FileType.REGULAR_FILE) {
				return;
			}
		} else {
			leftPath = rightPath;
			// Any entry whose old or new side is not a regular file is dropped.
			if (change.getOldType() != FileType.REGULAR_FILE) {
				return;
			}
			if (change.getNewType() != FileType.REGULAR_FILE) {
				return;
			}
		}
		RevisionContentReader leftContent = ContentReaders.forRevision(repo, leftPath, leftSpec, ChangeListBuilder.THROWING_FILTER);
		RevisionContentReader rightContent = ContentReaders.forRevision(repo, rightPath, rightSpec, ChangeListBuilder.THROWING_FILTER);
		ChangeItem item = new ChangeItem(leftContent, rightContent, false, false, false, false, repo, leftPath, rightPath);

		results.add(item);

	}

	/**
	 * Never signals cancellation, so the walk cannot be stopped through this visitor.
	 */
	@Override
	public void checkCancelled () {

	}

}
