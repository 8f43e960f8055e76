package norterex;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Creates the encoder that writes text back to a file.
 */
@FunctionalInterface
public interface FileMode {

	Writer create(OutputStream out);
}
