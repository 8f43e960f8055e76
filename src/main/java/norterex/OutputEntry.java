package norterex;

import lombok.Value;

/**
 * One entry of a transcript. The command is "" when the entry has none; a start time of zero or
 * less means unknown, otherwise it is epoch milliseconds.
 */
@Value
class OutputEntry {
    String id;
    EntryKind kind;
    String title;
    String output;
    String command;
    EntryStatus status;
    long startTime;
    boolean expanded;
}
