package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Runs store work one at a time per folder within this process. The monitor is re-entrant, because loads
 * nest (a snapshot loads the overview); a file lock would refuse the nested use.
 */
final class StoreTransactions {

    private static final Map<Path, Object> MONITORS = new ConcurrentHashMap<>();

    interface Body<T> {
        T call() throws IOException;
    }

    interface VoidBody {
        void run() throws IOException;
    }

    static <T> T call(@NotNull StoreFolder folder, @NotNull Body<T> body) throws IOException {
        synchronized (MONITORS.computeIfAbsent(folder.path().toAbsolutePath().normalize(), key -> new Object())) {
            return body.call();
        }
    }

    static void run(@NotNull StoreFolder folder, @NotNull VoidBody body) throws IOException {
        call(folder, () -> {
            body.run();
            return null;
        });
    }
}
