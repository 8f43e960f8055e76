/*
 * The process stream an output line came from.
 */
package norterex;

public enum OutputChannel {
    STDOUT,
    STDERR
}
