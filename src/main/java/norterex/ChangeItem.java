/*
 * Holds the left and right content of one changed file, together with its paths, staging flags and
 * repository. Each side's reader becomes a stream that is wrapped so that reading it marks the
 * item edited. isChanged may only be called after such a read, and it then reports whether either
 * side came from a staged revision reader.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeItem {

	/**
	 * Shared option descriptor, which the public constructor reads to fill honorEncodingOnStage.
	 */
	private static final com.syntevo.q.core.prop.BooleanPropertyDesc honorEncodingOption = new HonorWorkingTreeEncodingOption();

	@Nullable private final ContentReader leftContent;
	@Nullable private final ContentReader rightContent;

	@Nullable public final RepoPath leftPath;
	@Nullable public final RepoPath rightPath;

	public final ContentStream leftStream;
	public final ContentStream rightStream;

	public final boolean leftStaged;
	public final boolean rightStaged;
	public final boolean leftOnly;
	public final boolean honorEncodingOnStage;
	@NotNull public final GitRepository repo;

	public final ContentSpec leftSpec;
	public final ContentSpec rightSpec;

	/**
	 * Package-private so that ChangeContentWrapper can set it on any read of either stream.
	 * Nothing in this class resets it.
	 */
	boolean edited;

	public ChangeItem (@Nullable ContentReader leftContent,
					   @Nullable ContentReader rightContent,
					   boolean leftStaged,
					   boolean rightStaged,
					   boolean leftOnly,
					   boolean honorEncoding,
					   @NotNull GitRepository repo,
					   @Nullable RepoPath leftPath,
					   @Nullable RepoPath rightPath) {
		// The delegated constructor takes a different argument order: the option value goes before
		// honorEncoding, and repo moves to the end.
		this(leftContent, rightContent, leftStaged, rightStaged, leftOnly, honorEncodingOption.getValue(), honorEncoding, leftPath, rightPath, repo);
	}

	ChangeItem (@Nullable ContentReader leftContent,
						   @Nullable ContentReader rightContent,
						   boolean leftStaged,
						   boolean rightStaged,
						   boolean leftOnly,
						   boolean honorEncodingOnStage,
						   boolean honorEncoding,
						   @Nullable RepoPath leftPath,
						   @Nullable RepoPath rightPath,
						   @NotNull GitRepository repo) {
		this.leftContent = leftContent;
		this.rightContent = rightContent;
		this.leftPath = leftPath;
		this.rightPath = rightPath;
		this.leftStream = wrapStream(leftContent, honorEncoding);
		this.rightStream = wrapStream(rightContent, honorEncoding);
		this.leftStaged = leftStaged;
		this.rightStaged = rightStaged;
		this.leftOnly = leftOnly;
		this.honorEncodingOnStage = honorEncodingOnStage;
		this.repo = repo;
		this.leftSpec = getSpec(leftContent);
		this.rightSpec = getSpec(rightContent);
	}

	public boolean isChanged() {
		// Fails unless one of this item's streams has been read at least once.
		Preconditions.checkState(edited);

		return isStaged(leftContent) || isStaged(rightContent);
	}

	@Nullable
	private ContentStream wrapStream (@Nullable ContentReader contentReader, boolean honorEncoding) {
		if (contentReader == null) {
			// A missing side gets a null stream, so leftStream and rightStream can be null.
			return null;
		}

		ContentStream innerStream = ContentReader.toStream(contentReader);
		// without honoring the encoding, the stream is converted by the diff model
		ContentStream streamToWrap = honorEncoding ? innerStream : Preconditions.checkNotNull(ChangesDiffModel.toDefaultEncoding(innerStream));

		return new ChangeContentWrapper(this, streamToWrap);
	}

	private static boolean isStaged (@Nullable ContentReader reader) {
		// Only revision readers can count as staged, so null and any other reader type give false.
		return reader instanceof RevisionContentReader && ((RevisionContentReader)reader).isStaged();
	}

	@Nullable
	private static ContentSpec getSpec(@Nullable ContentReader reader) {
		// Only revision readers carry a spec, so every other reader, including the empty
		// NullContentReader, yields null.
		if (reader instanceof RevisionContentReader) {
			return ((RevisionContentReader) reader).getSpec();
		}

		return null;
	}
}
