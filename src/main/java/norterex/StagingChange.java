package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file change whose identity is the repository entry built from the context and path. Content,
 * modes, filters and revisions go to the base class, and the paths and handle are kept here.
 */
public class StagingChange extends AbstractFileChange {

	final RepositoryEntry entryKey;
	@Nullable
	final String sourcePath;
	@Nullable
	final String targetPath;
	@Nullable
	final String originalPath;
	@NotNull
	final ChangeHandle handle;

	public StagingChange(@NotNull RepositoryContext context,
						 @NotNull StoreFileName repoEntry,
						 @NotNull TextContent oldStream,
						 @NotNull TextContent newStream,
						 boolean oldStaged,
						 boolean newStaged,
						 @Nullable String rename,
						 @Nullable FileMode oldMode,
						 @Nullable FileMode newMode,
						 @Nullable ContentFilters oldFilters,
						 @Nullable ContentFilters newFilters,
						 @NotNull LineSeparator oldRev,
						 @NotNull LineSeparator newRev,
						 @Nullable String sourcePath,
						 @Nullable String targetPath,
						 @Nullable String originalPath,
						 @NotNull ChangeHandle handle,
						 boolean sequential,
						 @NotNull Charset oldEncoding,
						 @NotNull Charset newEncoding) {
		// Pairs the two streams and delegates, so both constructors share one initialization path.
		this(context, repoEntry, new ContentPair(oldStream, newStream), oldStaged, newStaged, rename, oldMode, newMode, oldFilters, newFilters, oldRev, newRev, sourcePath, targetPath, originalPath, handle, sequential, oldEncoding, newEncoding);
	}

	StagingChange(@NotNull RepositoryContext context,
				  @NotNull StoreFileName repoEntry,
				  @NotNull ContentPair streams,
				  boolean oldStaged,
				  boolean newStaged,
				  @Nullable String rename,
				  @Nullable FileMode oldMode,
				  @Nullable FileMode newMode,
				  @Nullable ContentFilters oldFilters,
				  @Nullable ContentFilters newFilters,
				  @NotNull LineSeparator oldRev,
				  @NotNull LineSeparator newRev,
				  @Nullable String sourcePath,
				  @Nullable String targetPath,
				  @Nullable String originalPath,
				  @NotNull ChangeHandle handle,
				  boolean sequential,
				  @NotNull Charset oldEncoding,
				  @NotNull Charset newEncoding) {
		super(streams.getLeft(), streams.getRight(), oldStaged, newStaged, rename, oldMode, newMode, oldFilters, newFilters, oldRev, newRev, sequential, oldEncoding, newEncoding);

		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.originalPath = originalPath;
		this.handle = handle;

		// Only this key takes part in toString and isEquivalent. The paths and content never do.
		entryKey = new RepositoryEntry(context, repoEntry);
	}

	@Override
	public String toString() {
		return entryKey.toString();
	}

	@Override
	public Object getTarget() {
		// Target and source values come from the handle, not from the content streams.
		return handle.getTargetValue();
	}

	@Override
	protected Object getValue() {
		return handle.getSourceValue();
	}

	@Override
	@Nullable
	public String getSourcePath() {
		return sourcePath;
	}

	@Override
	@Nullable
	public String getTargetPath() {
		return targetPath;
	}

	@Override
	@Nullable
	protected String getOriginalPath() {
		return originalPath;
	}

	@Override
	public boolean isEquivalent(AbstractFileChange other) {
		// The other change must be a StagingChange. A null gives false, and otherwise only the
		// entry keys are compared.
		return other != null && Repository.isSameEntry(((StagingChange)other).entryKey, entryKey);
	}

	public RepositoryEntry getRepoEntry() {
		return entryKey;
	}

}
