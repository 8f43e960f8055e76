/*
 * The output rules that an event predicate returns for one line.
 */
package norterex;

import java.util.List;

record FilterResult(List<OutputRule> rules) {
}
