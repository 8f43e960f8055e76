/*
 * Times operations: start returns a nanoTime stamp, and report logs the milliseconds since that
 * stamp at debug level with the operation and its details.
 */
package norterex;

import java.util.concurrent.TimeUnit;

final class Timings {

    private static final LogChannel log = Logs.getLogger("norterex.timings");

    static long start() {
        return System.nanoTime();
    }

    static void report(long startedAt, String operation, String details) {
        // toMillis truncates, so 1.9 ms logs as 1 ms.
        log.debug(operation + " took " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt) + " ms: " + details);
    }
}
