package norterex;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the temp files a write left behind when it was cut off before its move.
 */
final class StoreRepair {

    static void repair(@NotNull StoreFolder folder) throws IOException {
        if (!folder.isDirectory(StoreFileName.ROOT)) {
            return;
        }
        try (FileLockHandle ignored = new FileLockManager().lock(folder);
             DirectoryStream<Path> temps = Files.newDirectoryStream(folder.path(), "*.tmp")) {
            for (Path temp : temps) {
                Files.deleteIfExists(temp);
            }
        }
    }
}
