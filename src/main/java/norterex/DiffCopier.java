/*
 * Turns an entry into a DiffSnapshot: snapshotOf diffs the two texts with
 * AbstractDiffModel.computeDiff, adds intra-line edits when allowed, and stores this copier in the
 * snapshot. createSnapshot does this under a progress monitor for freshly loaded entries, while
 * copy re-diffs an existing snapshot's entry with new texts and cannot be canceled;
 * withViewSettings makes a sibling for another view through the subclass's newInstance.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds snapshots of a model's entries for one view. Intra-line changes are computed only while
 * the changed lines stay within the recalculation limit.
 */
abstract class DiffCopier {

    final ViewSettings viewSettings;
    final AbstractDiffModel model;
    /**
     * Inclusive bound on the changed lines for which intra-line edits are computed.
     */
    final int recalcLimit;

    DiffCopier(@NotNull ViewSettings viewSettings, @NotNull AbstractDiffModel model, int recalcLimit) {
        this.viewSettings = viewSettings;
        this.model = model;
        this.recalcLimit = recalcLimit;
    }

    protected abstract AbstractFileChange copyWith(@NotNull AbstractFileChange src, @NotNull TextContent left, @NotNull TextContent right, boolean binary, boolean textual, @Nullable String message,
                                                   @NotNull FileMode leftWriter, @NotNull FileMode rightWriter, @Nullable ContentFilters leftLineInfo, @Nullable ContentFilters rightLineInfo,
                                                   @NotNull LineSeparator leftSeparator, @NotNull LineSeparator rightSeparator);

    protected abstract DiffCopier newInstance(@NotNull ViewSettings viewSettings, int recalcLimit, @NotNull AbstractDiffModel model);

    DiffSnapshot createSnapshot(@NotNull AbstractFileChange entry, @NotNull DiffOptions options, PathFilter filter, @NotNull ProgressMonitor progress) throws CanceledException {
        try {
            // An unchecked AbortSignal carries the cancel out of JGit's hash loop, which lets no
            // checked exception through, and is turned back into CanceledException below.
            return snapshotOf(entry, options, filter, line -> {
                if (progress.isCanceled()) {
                    throw new AbortSignal();
                }
            });
        } catch (AbortSignal e) {
            throw new CanceledException();
        }
    }

    DiffCopier withViewSettings(@NotNull ViewSettings viewSettings) {
        return newInstance(viewSettings, recalcLimit, model);
    }

    /**
     * The snapshot's entry with other texts, diffed afresh.
     */
    DiffSnapshot copy(@NotNull DiffSnapshot snapshot, @NotNull TextContent left, @NotNull TextContent right) {
        AbstractFileChange entry = snapshot.getEntry();
        // Everything but the texts is kept from the existing entry.
        AbstractFileChange copy = copyWith(entry, left, right, entry.binary, entry.textual, entry.message, entry.leftWriter, entry.rightWriter,
            entry.leftLineInfo, entry.rightLineInfo, entry.leftSeparator, entry.rightSeparator);
        // A no-op check, so a copy always runs to the end.
        return snapshotOf(copy, snapshot.getDiffOptions(), snapshot.getPathFilter(), line -> {
        });
    }

    private DiffSnapshot snapshotOf(AbstractFileChange entry, DiffOptions options, PathFilter filter, ProgressCheck check) {
        DiffResult result = AbstractDiffModel.computeDiff(entry.left, entry.right, filter, options, check);
        // With a limit of 500, 500 changed lines get intra-line edits and 501 do not; a null
        // result has none to refine.
        if (result != null && result.changedLines() <= recalcLimit) {
            result = result.withInnerEdits(entry.left, entry.right);
        }
        return new DiffSnapshot(entry, result, filter, options, viewSettings, this);
    }
}
