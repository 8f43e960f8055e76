/*
 * Holds the diff snapshot currently shown for one change and builds replacements. loadDiff asks an
 * EntryLoader for the entry, lets the subclass's DiffCopier from createModel diff it under the
 * current view settings, and posts the snapshot, or null, to the batcher; handleUpdate swaps a
 * posted snapshot in by identity. The static helpers serve loaders and copiers: loadContents reads
 * and decodes both sides under a size cap, computeDiff runs JGit's histogram diff with a cancel
 * check, and toDefaultEncoding normalizes byte order marks.
 */
package norterex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.SequenceComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads one entry at a time into a DiffSnapshot, which reaches the model through the UpdateBatcher
 * and becomes the current snapshot.
 */
public abstract class AbstractDiffModel {

    static final LogChannel log = Logs.getLogger("norterex.diff");

    /**
     * Its three-byte length is also how far toDefaultEncoding peeks, which covers the two-byte
     * UTF-16 marks too.
     */
    private static final byte[] UTF_8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    final RepositoryProvider repository;
    private final UpdateBatcher batcher;
    private final ViewState viewState;
    /**
     * Written by handleUpdate and read by getCurrentSnapshot; volatile so a read on another thread
     * sees the latest replacement.
     */
    @Nullable
    private volatile DiffSnapshot currentSnapshot;

    AbstractDiffModel(@NotNull List<ChangeItem> items, @NotNull UpdateBatcher batcher, @NotNull RepositoryProvider repository, @NotNull ViewState viewState) {
        this.batcher = batcher;
        this.repository = repository;
        this.viewState = viewState;
    }

    protected abstract DiffCopier createModel(@NotNull ViewSettings viewSettings, @NotNull AbstractFileChange entry);

    /**
     * True when the update's snapshot replaced the current one.
     */
    boolean handleUpdate(@NotNull ModelUpdate update) {
        // Compared by identity: posting the same snapshot object again, or null while none is
        // current, reports no change.
        if (update.snapshot() == currentSnapshot) {
            return false;
        }
        currentSnapshot = update.snapshot();
        return true;
    }

    /**
     * Posts the loaded snapshot, or null (which clears) when nothing is loaded; true when a
     * snapshot was loaded.
     */
    boolean loadDiff(@Nullable EntryLoader loader, @NotNull DiffOptions options, PathFilter filter, boolean altMode, boolean force, @NotNull ProgressMonitor progress) throws IOException, CanceledException {
        // A missing loader, or a loader that finds nothing, still posts a null update, so
        // handleUpdate clears the current snapshot.
        AbstractFileChange entry = loader != null ? loader.load(altMode) : null;
        // A cancel during hashing surfaces as CanceledException from createSnapshot, and then
        // nothing is posted.
        DiffSnapshot snapshot = entry != null ? createModel(viewState.getViewSettings(), entry).createSnapshot(entry, options, filter, progress) : null;
        batcher.post(new ModelUpdate(snapshot));
        return snapshot != null;
    }

    @Nullable
    public DiffSnapshot getCurrentSnapshot() {
        return currentSnapshot;
    }

    /**
     * The changed lines, or null when there are none. The check is polled while lines are hashed.
     */
    @Nullable
    static DiffResult computeDiff(@NotNull TextContent left, @NotNull TextContent right, PathFilter filter, @NotNull DiffOptions options, @NotNull ProgressCheck check) {
        // Every hash call first passes the line index to the check, so a check that throws stops
        // JGit midway; equality goes straight to the options' comparator.
        SequenceComparator<RawText> comparator = new SequenceComparator<>() {
            @Override
            public boolean equals(RawText a, int ai, RawText b, int bi) {
                return options.comparator().equals(a, ai, b, bi);
            }

            @Override
            public int hash(RawText text, int line) {
                check.check(line);
                return options.comparator().hash(text, line);
            }
        };
        // The histogram algorithm is used whatever the options; they only supply the line
        // comparator.
        EditList edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM).diff(comparator, left.toRawText(), right.toRawText());
        // Texts that are equal under the comparator give null rather than an empty result.
        return edits.isEmpty() ? null : new DiffResult(edits, List.of());
    }

    /**
     * Reads both sides (null is empty), decodes them and detects their line separators, then
     * hands everything to the callback.
     */
    static Object loadContents(@NotNull DiffSettings settings, @NotNull TextCodec leftCodec, @NotNull TextCodec rightCodec, @NotNull FileMode leftWriter, @NotNull FileMode rightWriter,
                               @Nullable ContentSource left, @Nullable ContentSource right, @Nullable LineSeparator original, @Nullable LineSeparator modified,
                               @Nullable LineSeparator prev, @Nullable LineSeparator next, boolean leftStaged, boolean rightStaged,
                               @NotNull ProgressMonitor progress, @NotNull ContentCallback callback, boolean altMode) throws IOException, CanceledException {
        // A null source reads as zero bytes; a side over the size cap throws FileTooLargeException
        // before any decoding.
        byte[] leftBytes = readLimited(left, settings.maxFileSize());
        byte[] rightBytes = readLimited(right, settings.maxFileSize());
        // Cancellation is checked once, after both reads, not while they run.
        if (progress.isCanceled()) {
            throw new CanceledException();
        }
        // Binary if either side looks binary to JGit; then neither side is decoded and both texts
        // stay null.
        boolean binary = RawText.isBinary(leftBytes) || RawText.isBinary(rightBytes);
        String leftText = binary ? null : leftCodec.decode(leftBytes);
        String rightText = binary ? null : rightCodec.decode(rightBytes);
        boolean textual = leftText != null && rightText != null;
        // A null from a codec marks a side that cannot be decoded; for example, left decoded and
        // right null gives binary false, textual false and this message, while a binary pair gets
        // no message.
        String message = binary || textual ? null : "The contents cannot be decoded without loss.";
        LineSeparator leftFound = LineSeparator.detect(leftText);
        LineSeparator rightFound = LineSeparator.detect(rightText);
        // No line info is known here, the found separators double as write separators unless prev
        // or next override them, and altMode goes into the originalOnly slot.
        return callback.apply(TextContent.of(leftText, settings.displayLimit()), TextContent.of(rightText, settings.displayLimit()), binary, textual, message,
            leftWriter, rightWriter, null, null, leftFound, rightFound, prev != null ? prev : leftFound, next != null ? next : rightFound, original, modified, altMode);
    }

    private static byte[] readLimited(@Nullable ContentSource source, long maxFileSize) throws IOException {
        if (source == null) {
            return new byte[0];
        }
        // Asks for one byte more than the cap so an oversized source shows up by length without
        // being read whole, and the cap stays below Integer.MAX_VALUE so adding one cannot
        // overflow; with a cap of 1000, up to 1001 bytes are read and a 1001-byte result throws.
        byte[] bytes = (byte[]) source.read(in -> in.readNBytes((int) Math.min(maxFileSize, Integer.MAX_VALUE - 9) + 1));
        if (bytes.length > maxFileSize) {
            throw new FileTooLargeException();
        }
        return bytes;
    }

    /**
     * Contents with a UTF-8 or UTF-16 byte order mark become UTF-8 without it; others pass unchanged.
     */
    @NotNull
    static ContentStream toDefaultEncoding(@NotNull ContentStream source) {
        // Nothing is read until a consumer is given; each read wraps a fresh stream from source.
        return consumer -> source.read(raw -> {
            InputStream in = new BufferedInputStream(raw);
            in.mark(UTF_8_BOM.length);
            byte[] head = in.readNBytes(UTF_8_BOM.length);
            in.reset();
            if (Arrays.equals(head, UTF_8_BOM)) {
                in.skipNBytes(UTF_8_BOM.length);
                return consumer.consume(in);
            }
            // Fewer than two bytes cannot hold a UTF-16 mark; FE FF means big-endian, FF FE
            // little-endian.
            Charset utf16 = head.length < 2 ? null
                : head[0] == (byte) 0xFE && head[1] == (byte) 0xFF ? StandardCharsets.UTF_16BE
                : head[0] == (byte) 0xFF && head[1] == (byte) 0xFE ? StandardCharsets.UTF_16LE : null;
            if (utf16 == null) {
                return consumer.consume(in);
            }
            in.skipNBytes(2);
            // The rest is read into memory and re-encoded, so the consumer sees UTF-8 without a
            // mark: FF FE 41 00 becomes the single byte 41.
            return consumer.consume(new ByteArrayInputStream(new String(in.readAllBytes(), utf16).getBytes(StandardCharsets.UTF_8)));
        });
    }
}
