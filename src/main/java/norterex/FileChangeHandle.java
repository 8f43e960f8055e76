/*
 * Binds a repository path to one side of the working copy's changes. The staged flag picks which
 * contents are compared: HEAD to INDEX when staged, otherwise INDEX to the working tree, which a
 * null target stands for. listChanges collects the full status again on every call, so each
 * createItem call scans the whole repository to find one path. The index and HEAD lookups wrap I/O
 * failures in the exception types that the ChangeHandle methods declare.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The changes of one side of a repository, staged (HEAD to index) or unstaged (index to working
 * tree), and the file a save writes to on that side.
 */
record FileChangeHandle(RepositoryContext getContext, RepoPath getRevision, GitRepository git, boolean staged) implements ChangeHandle {

	@Override
	public Object getTargetValue() {
		// Null stands for the working tree as the target side.
		return staged ? ContentSpec.INDEX : null;
	}

	@Override
	public Object getSourceValue() {
		return staged ? ContentSpec.HEAD : ContentSpec.INDEX;
	}

	@Nullable
	@Override
	public SubmoduleRef findIndexEntry(ProgressMonitor monitor) throws IndexAccessException {
		try {
			// Reads the index again on each call, so it sees the current staged state.
			return SubmoduleRef.find(getRevision, new RepositoryIndex(git.git.readDirCache()));
		} catch (IOException err) {
			throw new IndexAccessException(err);
		}
	}

	@Nullable
	@Override
	public FileTreeEntry getTreeEntry(GitRepository repo) throws IOException {
		try {
			// Always looks in HEAD, whichever side this handle covers.
			return repo.getEntry(getRevision, ContentSpec.HEAD);
		} catch (GitAccessException err) {
			throw new IOException(err);
		}
	}

	@Nullable
	@Override
	public ChangeItem createItem(GitRepository repo, boolean stageable, boolean oldVersion) throws IOException {
		for (ChangeItem item : listChanges(repo)) {
			if (getRevision.equals(item.rightPath)) {
				return item;
			}
		}
		return null;
	}

	@NotNull
	@Override
	public List<ChangeItem> listChanges(@NotNull GitRepository repo) throws IOException {
		List<FileStatus> status = FileStatus.collect(repo);
		return staged ? ChangeListBuilder.collectStaged(repo, status) : ChangeListBuilder.collectUnstaged(repo, status);
	}

	@Override
	public void writeContent(@NotNull ContentSink sink, @NotNull FileMode mode, @NotNull ContentFilters filters, @NotNull ProgressMonitor monitor) throws IOException {
		// Writes to the file at this handle's path inside the working copy.
		ChangeHandle.writeFileAt(git.getWorkingCopy(), getRevision, sink, mode, filters, monitor);
	}

	@Override
	public void writeToStream(@NotNull ContentSink sink, @NotNull FileMode mode, @NotNull ContentFilters filters, @NotNull ProgressMonitor monitor) throws IOException {
		ChangeHandle.writeFile(git.getWorkingCopy(), sink, mode, filters);
	}
}
