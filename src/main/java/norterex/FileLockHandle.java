package norterex;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A held folder lock; closing the channel releases it.
 */
record FileLockHandle(FileChannel channel) implements Closeable {

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
