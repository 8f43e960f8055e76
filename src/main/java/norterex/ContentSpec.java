package norterex;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A side to read from: a revision, or the index (null revision). A null ContentSpec is the working tree.
 */
public record ContentSpec(@Nullable String revision) {

	public static final ContentSpec HEAD = new ContentSpec(Constants.HEAD);
	public static final ContentSpec INDEX = new ContentSpec(null);

	@NotNull
	public static ContentSpec of(@NotNull CommitId commit) {
		return new ContentSpec(commit.asString());
	}
}
