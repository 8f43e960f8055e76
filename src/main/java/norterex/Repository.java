/*
 * Wraps a JGit repository; root, object database and config wrappers are built anew on each call.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The working copy of a Git repository: its root folder, object database and configuration.
 */
public class Repository {

	final org.eclipse.jgit.lib.Repository git;

	Repository(org.eclipse.jgit.lib.Repository git) {
		this.git = git;
	}

	public Path getRoot() {
		return git.getWorkTree().toPath();
	}

	public ObjectDatabase getDatabase() {
		return new ObjectDatabase(git);
	}

	public GitConfig getConfig() {
		return new GitConfig(git.getConfig());
	}

	/**
	 * Record equality compares the repository contexts and file names, so two entries match when
	 * their repositories share a git directory and their names are equal.
	 */
	static boolean isSameEntry(RepositoryEntry first, RepositoryEntry second) {
		return Objects.equals(first, second);
	}

	/**
	 * Equality and hash go by the git directory, so two wrappers opened on the same repository
	 * match.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof Repository repository && git.getDirectory().equals(repository.git.getDirectory());
	}

	@Override
	public int hashCode() {
		return git.getDirectory().hashCode();
	}
}
