package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Git repository read through JGit: its revisions, its index and its working copy.
 */
public class GitRepository {

	final org.eclipse.jgit.lib.Repository git;
	private final Repository workingCopy;

	GitRepository(org.eclipse.jgit.lib.Repository git) {
		this.git = git;
		this.workingCopy = new Repository(git);
	}

	@NotNull
	public static GitRepository open(@NotNull Path dir) throws IOException {
		return new GitRepository(new FileRepositoryBuilder().findGitDir(dir.toFile()).setMustExist(true).build());
	}

	public Repository getWorkingCopy() {
		return workingCopy;
	}

	/**
	 * MISSING when the path is absent (or the revision unborn); null for a mode without a FileType.
	 */
	@Nullable
	public FileType getFileType(@NotNull StoreFileName path, @NotNull ContentSpec spec) throws GitAccessException {
		FileTreeEntry entry = getEntry(path, spec);
		return FileModes.toFileType(entry != null ? entry.getMode() : 0);
	}

	/**
	 * The entry of the path in the index (INDEX) or in the tree of the spec's revision.
	 */
	@Nullable
	FileTreeEntry getEntry(@NotNull StoreFileName path, @NotNull ContentSpec spec) throws GitAccessException {
		RepoPath repoPath = new RepoPath(path.name());
		try {
			if (spec.revision() == null) {
				DirCacheEntry entry = git.readDirCache().getEntry(path.name());
				return entry != null ? new FileTreeEntry(repoPath, entry.getRawMode(), entry.getObjectId()) : null;
			}
			ObjectId tree = git.resolve(spec.revision() + "^{tree}");
			try (TreeWalk walk = tree != null ? TreeWalk.forPath(git, path.name(), tree) : null) {
				return walk != null ? new FileTreeEntry(repoPath, walk.getRawMode(0), walk.getObjectId(0)) : null;
			}
		} catch (IOException err) {
			throw new GitAccessException(err);
		}
	}
}
