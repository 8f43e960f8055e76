package norterex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;

/**
 * Locks a store folder against other processes, through a lock file inside it.
 */
public final class FileLockManager {

    private static final StoreFileName lockFile = StoreFileName.of("_LOCK");

    @NotNull
    FileLockHandle lock(@NotNull StoreFolder folder) throws IOException {
        FileChannel channel = folder.openChannel(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        channel.lock();
        return new FileLockHandle(channel);
    }
}
