/*
 * Classifies transcript entries by id prefix. Only the running-group test also needs IN_PROGRESS
 * status, so a finished group entry is no longer running.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Recognises the entries the transcript builder adds itself, by the prefix of their ids.
 */
final class EntryGrouping {
    static final String RUNNING_GROUP_PREFIX = "running-group:";
    static final String RESULT_PREFIX = "result:";
    static final String SKIPPED_RUNS_PREFIX = "skipped-runs:";

    static boolean isRunningGroup(@NotNull OutputEntry entry) {
        return entry.getId().startsWith(RUNNING_GROUP_PREFIX) && entry.getStatus() == EntryStatus.IN_PROGRESS;
    }

    static boolean isResult(@NotNull OutputEntry entry) {
        return entry.getId().startsWith(RESULT_PREFIX);
    }

    static boolean isSkippedRuns(@NotNull OutputEntry entry) {
        return isSkippedRunsId(entry.getId());
    }

    /**
     * Takes a bare id, so callers can test an id without having an entry.
     */
    static boolean isSkippedRunsId(@NotNull String entryId) {
        return entryId.startsWith(SKIPPED_RUNS_PREFIX);
    }
}
