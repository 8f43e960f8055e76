/*
 * Defines how callers reach a change's repository context, revision, values, index and tree
 * entries, derived change items and content output. The two static helpers put content into a sink
 * in two ways: writeFile writes from the repository root through WorkingTreeWriter, and
 * writeFileAt checks out one path into a SinkCheckoutHandler.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChangeHandle {

	RepositoryContext getContext();

	RepoPath getRevision();

	Object getTargetValue();

	Object getSourceValue();

	@Nullable
	SubmoduleRef findIndexEntry(ProgressMonitor monitor) throws IndexAccessException;

	@Nullable
	FileTreeEntry getTreeEntry(GitRepository repo) throws IOException;

	ChangeItem createItem(GitRepository repo, boolean stageable, boolean oldVersion) throws IOException;

	@NotNull
	List listChanges(@NotNull GitRepository repo) throws IOException;

	void writeContent(@NotNull ContentSink sink, @NotNull FileMode mode, @NotNull ContentFilters filters, @NotNull ProgressMonitor monitor) throws IOException;

	void writeToStream(@NotNull ContentSink sink, @NotNull FileMode mode, @NotNull ContentFilters filters, @NotNull ProgressMonitor monitor) throws IOException;

	static void writeFile(Repository repo, @NotNull ContentSink sink, @NotNull FileMode mode, @NotNull ContentFilters filters) throws IOException {
		WorkingTreeWriter.write(repo.getRoot(), sink, mode, filters);
	}

	static void writeFileAt(Repository repo, @Nullable RepoPath filePath, @NotNull ContentSink sink, @NotNull FileMode mode, @NotNull ContentFilters filters, @NotNull ProgressMonitor monitor) throws IOException {
		try {
				// A null filePath is passed through to CheckoutRunner unchanged, together with the
				// default checkout mode.
				CheckoutRunner.run(repo.getDatabase(), filePath, new SinkCheckoutHandler(sink, mode, filters), monitor, CheckoutMode.DEFAULT);
		} catch (GitAccessException err) {
			// Git access failures are rewrapped, so callers only have to handle IOException.
			throw new IOException(err);
		}
	}

}
