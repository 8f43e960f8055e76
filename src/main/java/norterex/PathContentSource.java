/*
 * Content source that reopens its file on each read and closes the stream once the consumer
 * returns, so the consumer must finish reading within that call.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class PathContentSource implements ContentSource {
    final Path path;

    PathContentSource(Path path) {
        this.path = path;
    }

    @Override
    public Object read(@NotNull StreamConsumer consumer) throws IOException {
        try (InputStream in = Files.newInputStream(this.path)) {
            return consumer.consume(in);
        }
    }
}
