package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copier that keeps changes-view entries as StagingChange when a snapshot is copied.
 */
class DiffSnapshotCopier extends DiffCopier {
    public DiffSnapshotCopier(@NotNull ViewSettings viewSettings, @NotNull ChangesDiffModel model, int recalcLimit) {
        super(viewSettings, model, recalcLimit);
    }

    // The texts, flags, error, writers, line info and separators are replaced; the rest is taken over from the given change
    @NotNull
    protected StagingChange copyWith(@NotNull StagingChange change, @NotNull TextContent text1, @NotNull TextContent text2, boolean changed, boolean multiple, @Nullable String error, @NotNull FileMode enc1, @NotNull FileMode enc2, @Nullable ContentFilters authorDate, @Nullable ContentFilters committerDate, @NotNull LineSeparator typeList, @NotNull LineSeparator typeOrig) {
        // The handle and both charsets carry over unchanged.
        return new StagingChange(change.entryKey.getRepoEntry(), change.entryKey.getFile(), text1, text2, changed, multiple, error, enc1, enc2, authorDate, committerDate, typeList, typeOrig, change.sourcePath, change.targetPath, change.originalPath, change.handle, change.originalOnly, change.leftCharset, change.rightCharset);
    }

    @NotNull
    protected DiffSnapshotCopier newInstance(@NotNull ViewSettings viewSettings, int rate, @NotNull ChangesDiffModel model) {
        // rate becomes the new copier's recalculation limit.
        return new DiffSnapshotCopier(viewSettings, model, rate);
    }

    @Override
    @NotNull
    protected DiffCopier newInstance(@NotNull ViewSettings viewSettings, int rate, @NotNull AbstractDiffModel model) {
        // Bridges the generic signature and throws ClassCastException if model is not a
        // ChangesDiffModel.
        return this.newInstance(viewSettings, rate, (ChangesDiffModel) model);
    }

    @Override
    @NotNull
    protected AbstractFileChange copyWith(@NotNull AbstractFileChange src, @NotNull TextContent text1, @NotNull TextContent text2, boolean changed, boolean multiple, @Nullable String error, @NotNull FileMode enc1, @NotNull FileMode enc2, @Nullable ContentFilters authorDate, @Nullable ContentFilters committerDate, @NotNull LineSeparator typeList, @NotNull LineSeparator typeOrig) {
        // src must be a StagingChange, or the cast throws.
        return this.copyWith((StagingChange) src, text1, text2, changed, multiple, error, enc1, enc2, authorDate, committerDate, typeList, typeOrig);
    }
}
