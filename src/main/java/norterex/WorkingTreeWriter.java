/*
 * Writes a sink's encoded content to its path under the working-tree root, replacing any file
 * there.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class WorkingTreeWriter {

	static void write(Path root, ContentSink sink, FileMode mode, ContentFilters filters) throws IOException {
		Files.write(FileSystemPaths.resolve(root, sink.path()), new SinkCheckoutHandler(sink, mode, filters).encode());
	}
}
