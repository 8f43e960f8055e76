package norterex;

import java.util.Set;

/**
 * A rule that matched an output line, with the scan directions in which it keeps the line.
 */
record OutputRule(Set<ScanDirection> directions) {
}
