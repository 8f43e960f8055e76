package norterex;

/**
 * The change from the index to the working tree; null is no change.
 */
public enum WorkingTreeState {
	ADDED, MODIFIED, REMOVED, UNMERGED
}
