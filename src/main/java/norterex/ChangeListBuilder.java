/*
 * Builds ChangeItem lists for three comparisons: HEAD against the index for staged changes, the
 * index against working-tree files for unstaged changes, and a parent commit against a commit
 * through a tree diff. The collectors skip entries without readable content, such as gitlink-only
 * submodule changes, and use an empty reader for a side that does not exist. Git access failures
 * are rethrown as IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangeListBuilder {

	/**
	 * One shared empty reader stands in for the absent side of added or removed files, and its
	 * spec is null.
	 */
	private static final ContentReader EMPTY_READER = new NullContentReader();

	// Filter that refuses to be used
	static final ContentFilterProvider THROWING_FILTER = k -> {
		// Calling this provider with any key throws FilterUnavailableException.
		throw new FilterUnavailableException();
	};

	@NotNull
	public static List<ChangeItem> collectStaged (@NotNull GitRepository repo, @NotNull Collection<FileStatus> changes) throws IOException {
		List<ChangeItem> items;
		try {
			items = new ArrayList<>();

			for (FileStatus change : changes) {
				IndexState changeType = change.getIndexState();
				// Skips entries whose index state is not a change, and also skips conflicts.
				if (!(IndexState.isChange(changeType) && changeType != IndexState.CONFLICT)) {
					continue;
				}

				RepoPath path = change.getPath();
				RepoPath leftPath = path;
				RepoPath rightPath = path;
				// An added file has no HEAD side and a removed file has no index side. The other
				// side keeps the path.
				if (changeType == IndexState.ADDED) {
					leftPath = null;
				}
				if (changeType == IndexState.REMOVED) {
					rightPath = null;
				}

				SubmoduleChange submodChange = change.getSubmoduleChange();
				// Only submodule changes recorded on the index side matter here. Working-tree
				// submodule changes are handled by collectUnstaged.
				if (submodChange != null && !submodChange.isWorkingTreeChange()) {
					if (submodChange.isGitlinkOnly()) {
						continue;
					}
					if (changeType == IndexState.ADDED) {
						// For an added submodule, the HEAD side is read from the submodule's file
						// path instead of being empty.
						leftPath = submodChange.getFilePath();
					}
				}

				FileType leftType = leftPath != null ? repo.getFileType(leftPath, ContentSpec.HEAD) : null;
				FileType rightType = rightPath != null ? repo.getFileType(rightPath, ContentSpec.INDEX) : null;

				// A present side that is missing, or whose type has no content, drops the whole
				// entry.
				if (leftPath != null && (leftType == null || !FileType.hasContent(leftType))) {
					continue;
				}
				if (rightPath != null && (rightType == null || !FileType.hasContent(rightType))) {
					continue;
				}

				ContentReader oldContent = leftPath != null ? ContentReaders.forRevision(repo, leftPath, ContentSpec.HEAD, THROWING_FILTER) : EMPTY_READER;
				ContentReader newContent = rightPath != null ? ContentReaders.forRevision(repo, rightPath, ContentSpec.INDEX, THROWING_FILTER) : EMPTY_READER;
				// A null side still gets the change's own path, so both item paths are non-null.
				items.add(new ChangeItem(oldContent, newContent, false, false, false, false, repo, leftPath != null ? leftPath : path, rightPath != null ? rightPath : path));
			}
		} catch (GitAccessException err) {
			throw new IOException(err);
		}
		return items;
	}

	private static boolean isIncluded (FileStatus item, @Nullable WorkingTreeState type) {
		// Conflicted entries never become unstaged items.
		if (item.getIndexState() == IndexState.CONFLICT) {
			return false;
		}

		// UNMERGED entries are always included, whatever matches returns.
		return FileStatus.matches(type, item.getMergeState()) || type == WorkingTreeState.UNMERGED;
	}

	@NotNull
	public static List<ChangeItem> collectUnstaged (@NotNull GitRepository repo, @NotNull Collection<FileStatus> changes) throws IOException {
		List<ChangeItem> items;
		try {
			items = new ArrayList<>();
			Path root = repo.getWorkingCopy().getRoot();

			for (FileStatus change : changes) {
				WorkingTreeState type = change.getWorkingTreeState();
				if (!isIncluded(change, type)) {
					continue;
				}

				RepoPath rightPath = change.getWorkingTreePath();
				// The index side exists unless the file is new, and the disk side exists unless
				// the file was removed. leftPath uses the index path, which can differ from the
				// working-tree path.
				RepoPath leftPath = type != WorkingTreeState.ADDED ? change.getPath() : null;
				RepoPath origPath = type != WorkingTreeState.REMOVED ? rightPath : null;

				SubmoduleChange submodChange = change.getSubmoduleChange();
				if (submodChange != null && submodChange.isWorkingTreeChange()) {
					if (submodChange.isGitlinkOnly()) {
						continue;
					}
					// Working-tree submodule changes read the index side from the submodule's file
					// path.
					leftPath = submodChange.getFilePath();
				}

				if (leftPath != null) {
					FileType leftType = repo.getFileType(leftPath, ContentSpec.INDEX);

					// A missing index entry turns the item into an addition, while an entry whose
					// type has no content skips it.
					if (leftType == null || leftType == FileType.MISSING) {
						leftPath = null;
					} else if (!FileType.hasContent(leftType)) {
						continue;
					}
				}

				Path rightFile = origPath != null ? FileSystemPaths.resolve(root, origPath) : null;

				// Anything on disk other than a plain file skips the entry.
				if (rightFile != null && FileSystemPaths.getKind(rightFile) != FileKind.FILE) {
					continue;
				}
				// For example, a REMOVED entry whose index entry is missing has neither side, so
				// there is nothing to compare.
				if (leftPath == null && origPath == null) {
					continue;
				}

				ContentReader leftContent = leftPath != null ? ContentReaders.forRevision(repo, leftPath, ContentSpec.INDEX, THROWING_FILTER) : EMPTY_READER;
				// Only the pair's first element is used as the working-tree reader.
				Pair rightPair = origPath != null ? ContentReaders.forWorkingTreeFile(FileSystemPaths.resolve(root, origPath), repo, origPath, THROWING_FILTER) : null;
				ContentReader rightContent;
				rightContent = rightPair != null ? (ContentReader) rightPair.first : EMPTY_READER;

				// leftOnly is true only for unstaged items. A missing side falls back to the
				// working-tree path.
				items.add(new ChangeItem(leftContent, rightContent, false, false, true, false, repo, leftPath != null ? leftPath : rightPath, origPath != null ? origPath : rightPath));
			}
		} catch (GitAccessException err) {
			throw new IOException(err);
		}
		return items;
	}

	@NotNull
	public static List<ChangeItem> collectRange (@NotNull GitRepository repo,
												 @Nullable CommitId parent,
												 @NotNull CommitId commit) throws IOException {
		if (parent == null) {
			// A null parent yields an empty immutable list, and no tree diff is run.
			return List.of();
		} else {

			List items;
			try {
				items = new ArrayList<>();
				ObjectDatabase database = repo.getWorkingCopy().getDatabase();

				ContentSpec leftSpec = ContentSpec.of(parent);
				ContentSpec rightSpec = ContentSpec.of(commit);

				DiffVisitor visitor = new ChangeVisitor(repo,
					leftSpec, rightSpec, items);

				// The visitor appends one item per qualifying entry to items while the tree is
				// walked from parent to commit.
				new TreeDiff(database,
					true, false, false).walk(List.of(parent),
					commit, visitor);
			} catch (GitAccessException err) {
				throw new IOException(err);
			}

			return items;
		}
	}
}
