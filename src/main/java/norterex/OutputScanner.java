package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Decides how much of a run's stored output is kept when it is read back from the end.
 */
interface OutputScanner {

    EventPredicate predicateFor(@Nullable String sessionId);

    OutputFilter outputFilter();
}
