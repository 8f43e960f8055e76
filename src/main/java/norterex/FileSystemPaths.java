/*
 * Resolves store file names under a root, and classifies filesystem entries with link checks
 * first.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

final class FileSystemPaths {

	static Path resolve(Path root, StoreFileName name) {
		return root.resolve(name.name());
	}

	static FileKind getKind(Path path) {
		// The symlink test comes first because isDirectory follows links, so a link to a directory
		// reports SYMLINK.
		if (Files.isSymbolicLink(path)) {
			return FileKind.SYMLINK;
		}
		if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
			return FileKind.FILE;
		}
		if (Files.isDirectory(path)) {
			return FileKind.DIRECTORY;
		}
		return Files.exists(path) ? FileKind.OTHER : FileKind.MISSING;
	}
}
