/*
 * Possible states of a run: running, completed, failed or cancelled.
 */
package norterex;

public enum RunState {
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
