/*
 * Thin wrapper around System.Logger that logs at debug and error levels.
 */
package norterex;

final class LogChannel {

    private final System.Logger logger;

    LogChannel(System.Logger logger) {
        this.logger = logger;
    }

    void debug(String message) {
        logger.log(System.Logger.Level.DEBUG, message);
    }

    void debug(String message, Throwable throwable) {
        logger.log(System.Logger.Level.DEBUG, message, throwable);
    }

    void error(Throwable throwable) {
        // Uses the throwable's message as the log text, and that message can be null.
        logger.log(System.Logger.Level.ERROR, throwable.getMessage(), throwable);
    }
}
