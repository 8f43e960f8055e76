package norterex;

import java.nio.file.Path;

final class PathUtil {

    private PathUtil() {
    }

    static String toOsString(Path path) {
        return path.toAbsolutePath().toString();
    }
}
