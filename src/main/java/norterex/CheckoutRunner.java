/*
 * Stores a handler's encoded contents as a blob, then points the index entry for the path at it
 * under the index lock; a null path falls back to the handler's sink path.
 */
package norterex;

import java.io.IOException;
import java.time.Instant;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a handler's contents into the index as a new blob for the path, keeping the entry's mode.
 */
final class CheckoutRunner {

	static void run(ObjectDatabase database, @Nullable RepoPath path, SinkCheckoutHandler handler, ProgressMonitor monitor, CheckoutMode mode) throws GitAccessException {
		// A monitor canceled before the start leaves object database and index untouched.
		if (monitor.isCanceled()) {
			return;
		}
		org.eclipse.jgit.lib.Repository git = database.git();
		try {
			byte[] bytes = handler.encode();
			ObjectId blob;
			try (ObjectInserter inserter = git.newObjectInserter()) {
				// The blob is written and flushed before the index is locked, so the entry never
				// points at an object not yet stored.
				blob = inserter.insert(Constants.OBJ_BLOB, bytes);
				inserter.flush();
			}
			DirCache index = git.lockDirCache();
			try {
				DirCacheEditor editor = index.editor();
				editor.add(new DirCacheEditor.PathEdit(path != null ? path.name() : handler.sink.path().name()) {
					@Override
					public void apply(DirCacheEntry entry) {
						entry.setObjectId(blob);
						entry.setLength(bytes.length);
						entry.setLastModified(Instant.EPOCH);
					}
				});
				editor.commit();
			} finally {
				// Unlocked in finally so a failed edit or commit does not leave the index locked.
				index.unlock();
			}
		} catch (IOException err) {
			throw new GitAccessException(err);
		}
	}
}
