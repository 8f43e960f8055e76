/*
 * Reads a stream and returns a result, or throws IOException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface StreamConsumer {

	Object consume(InputStream in) throws IOException;
}
