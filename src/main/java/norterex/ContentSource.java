package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Contents that can be read, each read with a fresh stream.
 */
public interface ContentSource {

	Object read(@NotNull StreamConsumer consumer) throws IOException;
}
