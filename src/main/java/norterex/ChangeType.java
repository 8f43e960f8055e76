package norterex;

/**
 * In JGit's DiffEntry.ChangeType order.
 */
enum ChangeType {
	ADDED, MODIFIED, REMOVED, RENAMED, COPIED
}
