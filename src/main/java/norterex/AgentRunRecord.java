package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of the run manifest; {@code file} is the run's output file inside the session folder.
 */
record AgentRunRecord(String file,
                      int promptIndex,
                      String prompt,
                      String renderedPrompt,
                      Path executionRootPath,
                      List<String> commandLine,
                      AgentBackend backend,
                      AgentModelOptions modelOptions,
                      @Nullable String sessionId,
                      ProviderKind executionBranch,
                      boolean managedWorktree,
                      List<CommitId> targetCommits,
                      RunState state,
                      @Nullable String errorMessage,
                      @Nullable Integer exitCode,
                      long timestampMillis) {
}
