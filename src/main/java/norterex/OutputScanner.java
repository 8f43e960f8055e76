/*
 * Supplies the event predicate for a session id, which may be null, and the output filter.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

interface OutputScanner {

    EventPredicate predicateFor(@Nullable String sessionId);

    OutputFilter outputFilter();
}
