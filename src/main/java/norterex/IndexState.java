package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The change from HEAD to the index; null is no change.
 */
public enum IndexState {
	ADDED, MODIFIED, REMOVED, CONFLICT;

	static boolean isChange(@Nullable IndexState state) {
		return state != null;
	}
}
