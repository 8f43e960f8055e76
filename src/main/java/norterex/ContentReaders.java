package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Raw readers for a revision's blob and for a working-tree file; the filter provider is not applied.
 */
final class ContentReaders {

	@NotNull
	static RevisionContentReader forRevision(@NotNull GitRepository repo, @NotNull RepoPath path, @NotNull ContentSpec spec, @NotNull ContentFilterProvider filters) throws GitAccessException {
		FileTreeEntry entry = repo.getEntry(path, spec);
		if (entry == null) {
			throw new GitAccessException(path + " does not exist in " + spec);
		}
		return new RevisionContentReader(repo, entry.id, spec);
	}

	/**
	 * The first element is the reader, the second the path.
	 */
	@NotNull
	static Pair forWorkingTreeFile(@NotNull Path file, @NotNull GitRepository repo, @NotNull RepoPath path, @NotNull ContentFilterProvider filters) {
		ContentReader reader = consumer -> {
			try (InputStream in = Files.newInputStream(file)) {
				return consumer.consume(in);
			} catch (IOException err) {
				throw new GitAccessException(err);
			}
		};
		return new Pair(reader, path);
	}
}
