/*
 * State of a transcript entry: still running, completed or failed.
 */
package norterex;

enum EntryStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
