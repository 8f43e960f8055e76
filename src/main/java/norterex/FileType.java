/*
 * Git entry types; hasContent is true only for regular and executable files.
 */
package norterex;

public enum FileType {
	REGULAR_FILE, EXECUTABLE_FILE, TREE, GITLINK, MISSING;

	static boolean hasContent(FileType type) {
		return type == REGULAR_FILE || type == EXECUTABLE_FILE;
	}
}
