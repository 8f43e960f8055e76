/*
 * Turns a path into its absolute form, resolved against the working directory, as a platform
 * string.
 */
package norterex;

import java.nio.file.Path;

final class PathUtil {

    static String toOsString(Path path) {
        return path.toAbsolutePath().toString();
    }
}
