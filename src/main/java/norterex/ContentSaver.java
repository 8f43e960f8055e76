/*
 * resolve rebuilds the snapshot's entry through its copier under this saver's view settings, puts
 * the rebuilt right text and its file into a ContentSink, and hands it to the model's ChangeHandle
 * for the snapshot with the right side's write mode and filters. The given key passes through
 * unchanged.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a snapshot's right text back through its handle: to the index when the change's target
 * is the index, else to the working tree.
 */
class ContentSaver implements ChangeResolver2 {

    private final ChangesDiffModel model;
    private final DiffSnapshot snapshot;
    private final ViewSettings viewSettings;

    ContentSaver(ChangesDiffModel model, DiffSnapshot snapshot, ViewSettings viewSettings) {
        this.model = model;
        this.snapshot = snapshot;
        this.viewSettings = viewSettings;
    }

    @Override
    public Repository getRepository() {
        return model.repository.getRepository();
    }

    @Nullable
    @Override
    public TaggedKey resolve(@NotNull ProgressMonitor monitor, @Nullable TaggedKey key) throws IOException {
        // Only snapshots of StagingChange entries can be saved; other entries fail the cast.
        StagingChange entry = (StagingChange) snapshot.getEntry();
        StagingChange change = (StagingChange) snapshot.getCopier().withViewSettings(viewSettings).copy(snapshot, entry.left, entry.right).getEntry();
        ContentSink sink = new ContentSink(change.entryKey.getFile(), change.right.getText());
        // Without line info, filters come from the detected right separator.
        ContentFilters filters = change.rightLineInfo != null ? change.rightLineInfo : new ContentFilters(change.rightSeparator);
        ChangeHandle handle = model.getContents(snapshot);
        // Compared by identity with the shared INDEX constant.
        if (change.getTarget() == ContentSpec.INDEX) {
            handle.writeContent(sink, change.rightWriter, filters, monitor);
        } else {
            handle.writeToStream(sink, change.rightWriter, filters, monitor);
        }
        return key;
    }
}
