/*
 * Describes one file change for staging as an AbstractFileChange, keeping a repository entry key,
 * three optional paths and the ChangeHandle it came from. The target and source values are fetched
 * from the handle on each call. Identity for toString and isEquivalent comes from the entry key
 * built from the context and file name.
 */
package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StagingChange extends AbstractFileChange {

	/**
	 * The identity of this change: toString prints it and isEquivalent compares it.
	 */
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
						 @NotNull StoreFileName file,
						 @NotNull TextContent left,
						 @NotNull TextContent right,
						 boolean binary,
						 boolean textual,
						 @Nullable String message,
						 @Nullable FileMode leftWriter,
						 @Nullable FileMode rightWriter,
						 @Nullable ContentFilters leftLineInfo,
						 @Nullable ContentFilters rightLineInfo,
						 @NotNull LineSeparator leftSeparator,
						 @NotNull LineSeparator rightSeparator,
						 @Nullable String sourcePath,
						 @Nullable String targetPath,
						 @Nullable String originalPath,
						 @NotNull ChangeHandle handle,
						 boolean originalOnly,
						 @NotNull Charset leftCharset,
						 @NotNull Charset rightCharset) {
		// Packs left and right into a ContentPair and delegates to the package-private
		// constructor.
		this(context, file, new ContentPair(left, right), binary, textual, message, leftWriter, rightWriter, leftLineInfo, rightLineInfo, leftSeparator, rightSeparator, sourcePath, targetPath, originalPath, handle, originalOnly, leftCharset, rightCharset);
	}

	StagingChange(@NotNull RepositoryContext context,
				  @NotNull StoreFileName file,
				  @NotNull ContentPair streams,
				  boolean binary,
				  boolean textual,
				  @Nullable String message,
				  @Nullable FileMode leftWriter,
				  @Nullable FileMode rightWriter,
				  @Nullable ContentFilters leftLineInfo,
				  @Nullable ContentFilters rightLineInfo,
				  @NotNull LineSeparator leftSeparator,
				  @NotNull LineSeparator rightSeparator,
				  @Nullable String sourcePath,
				  @Nullable String targetPath,
				  @Nullable String originalPath,
				  @NotNull ChangeHandle handle,
				  boolean originalOnly,
				  @NotNull Charset leftCharset,
				  @NotNull Charset rightCharset) {
		// The pair is unpacked again, so the superclass receives the two contents separately.
		super(streams.getLeft(), streams.getRight(), binary, textual, message, leftWriter, rightWriter, leftLineInfo, rightLineInfo, leftSeparator, rightSeparator, originalOnly, leftCharset, rightCharset);

		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.originalPath = originalPath;
		this.handle = handle;

		// Built after the super call from context and file. Neither of those is stored on its own.
		entryKey = new RepositoryEntry(context, file);
	}

	@Override
	public String toString() {
		return entryKey.toString();
	}

	@Override
	public Object getTarget() {
		// Not stored here, so every call asks the handle.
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
		// Casts other to StagingChange, so any other subclass throws ClassCastException, while
		// null returns false.
		return other != null && Repository.isSameEntry(((StagingChange)other).entryKey, entryKey);
	}

	public RepositoryEntry getRepoEntry() {
		return entryKey;
	}

}
