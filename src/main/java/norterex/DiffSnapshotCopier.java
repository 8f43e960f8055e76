/*
 * Copier for the changes view that rebuilds StagingChange entries with new texts, flags, writers
 * and line data while keeping the entry key, paths, handle and charsets of the source change. The
 * overrides of newInstance and copyWith cast the generic model and change types to
 * ChangesDiffModel and StagingChange and delegate to the typed overloads, so any other model or
 * change type fails with ClassCastException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffSnapshotCopier extends DiffCopier {
    public DiffSnapshotCopier(@NotNull ViewSettings viewSettings, @NotNull ChangesDiffModel model, int recalcLimit) {
        super(viewSettings, model, recalcLimit);
    }

    // The texts, flags, message, writers, line info and separators are replaced; the rest is taken over from the given change
    @NotNull
    protected StagingChange copyWith(@NotNull StagingChange change, @NotNull TextContent left, @NotNull TextContent right, boolean binary, boolean textual, @Nullable String message, @NotNull FileMode leftWriter, @NotNull FileMode rightWriter, @Nullable ContentFilters leftLineInfo, @Nullable ContentFilters rightLineInfo, @NotNull LineSeparator leftSeparator, @NotNull LineSeparator rightSeparator) {
        // The handle and both charsets carry over unchanged.
        return new StagingChange(change.entryKey.getRepoEntry(), change.entryKey.getFile(), left, right, binary, textual, message, leftWriter, rightWriter, leftLineInfo, rightLineInfo, leftSeparator, rightSeparator, change.sourcePath, change.targetPath, change.originalPath, change.handle, change.originalOnly, change.leftCharset, change.rightCharset);
    }

    /**
     * Typed factory behind the generic override; it passes the settings and recalc limit straight
     * to a new copier for the given model.
     */
    @NotNull
    protected DiffSnapshotCopier newInstance(@NotNull ViewSettings viewSettings, int recalcLimit, @NotNull ChangesDiffModel model) {
        return new DiffSnapshotCopier(viewSettings, model, recalcLimit);
    }

    @Override
    @NotNull
    protected DiffCopier newInstance(@NotNull ViewSettings viewSettings, int recalcLimit, @NotNull AbstractDiffModel model) {
        // The cast ties this copier to ChangesDiffModel; other AbstractDiffModel types throw
        // ClassCastException.
        return this.newInstance(viewSettings, recalcLimit, (ChangesDiffModel) model);
    }

    @Override
    @NotNull
    protected AbstractFileChange copyWith(@NotNull AbstractFileChange src, @NotNull TextContent left, @NotNull TextContent right, boolean binary, boolean textual, @Nullable String message, @NotNull FileMode leftWriter, @NotNull FileMode rightWriter, @Nullable ContentFilters leftLineInfo, @Nullable ContentFilters rightLineInfo, @NotNull LineSeparator leftSeparator, @NotNull LineSeparator rightSeparator) {
        // The source must be a StagingChange, as built by ChangesDiffModel.loadDiffPair.
        return this.copyWith((StagingChange) src, left, right, binary, textual, message, leftWriter, rightWriter, leftLineInfo, rightLineInfo, leftSeparator, rightSeparator);
    }
}
