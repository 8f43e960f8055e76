/*
 * Kinds of filesystem entry, including a path that does not exist.
 */
package norterex;

enum FileKind {
	FILE, SYMLINK, DIRECTORY, OTHER, MISSING
}
