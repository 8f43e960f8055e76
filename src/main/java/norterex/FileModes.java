package norterex;

import static org.eclipse.jgit.lib.FileMode.*;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

final class FileModes {

	private static final Map<org.eclipse.jgit.lib.FileMode, FileType> TYPES = Map.of(REGULAR_FILE, FileType.REGULAR_FILE,
		EXECUTABLE_FILE, FileType.EXECUTABLE_FILE, TREE, FileType.TREE, GITLINK, FileType.GITLINK, MISSING, FileType.MISSING);

	/**
	 * Null for a mode without a FileType, such as a symbolic link.
	 */
	@Nullable
	static FileType toFileType(int rawMode) {
		return TYPES.get(fromBits(rawMode));
	}
}
