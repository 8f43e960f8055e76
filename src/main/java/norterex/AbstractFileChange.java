/*
 * Immutable pair of texts for one change, with the flags, separators, charsets and write modes
 * read alongside them. DiffCopier.copyWith builds altered copies from these fields, and
 * ContentSaver writes the right side back using rightWriter, rightLineInfo and rightSeparator;
 * subclasses name the paths and target and decide equivalence.
 */
package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

/**
 * One loaded pair of texts with what is needed to write the texts back.
 */
public abstract class AbstractFileChange {

    final TextContent left;
    final TextContent right;
    final boolean binary;
    final boolean textual;
    @Nullable
    final String message;
    final FileMode leftWriter;
    final FileMode rightWriter;
    /**
     * When the right line info is null, ContentSaver builds its filters from rightSeparator
     * instead.
     */
    @Nullable
    final ContentFilters leftLineInfo;
    @Nullable
    final ContentFilters rightLineInfo;
    final LineSeparator leftSeparator;
    final LineSeparator rightSeparator;
    final boolean originalOnly;
    final Charset leftCharset;
    final Charset rightCharset;

    AbstractFileChange(TextContent left, TextContent right, boolean binary, boolean textual, @Nullable String message, FileMode leftWriter, FileMode rightWriter,
                       @Nullable ContentFilters leftLineInfo, @Nullable ContentFilters rightLineInfo, LineSeparator leftSeparator, LineSeparator rightSeparator,
                       boolean originalOnly, Charset leftCharset, Charset rightCharset) {
        this.left = left;
        this.right = right;
        this.binary = binary;
        this.textual = textual;
        this.message = message;
        this.leftWriter = leftWriter;
        this.rightWriter = rightWriter;
        this.leftLineInfo = leftLineInfo;
        this.rightLineInfo = rightLineInfo;
        this.leftSeparator = leftSeparator;
        this.rightSeparator = rightSeparator;
        this.originalOnly = originalOnly;
        this.leftCharset = leftCharset;
        this.rightCharset = rightCharset;
    }

    /**
     * ContentSaver writes to the index when this is ContentSpec.INDEX and to the working tree
     * otherwise.
     */
    public abstract Object getTarget();

    protected abstract Object getValue();

    public abstract String getSourcePath();

    public abstract String getTargetPath();

    protected abstract String getOriginalPath();

    public abstract boolean isEquivalent(AbstractFileChange other);
}
