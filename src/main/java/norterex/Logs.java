/*
 * Creates a LogChannel over the platform logger with the given name.
 */
package norterex;

final class Logs {

    static LogChannel getLogger(String name) {
        return new LogChannel(System.getLogger(name));
    }
}
