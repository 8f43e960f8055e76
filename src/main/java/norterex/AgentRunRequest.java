package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One prepared Agent run, as the runner hands it to the store when it starts and whenever it changes.
 */
public record AgentRunRequest(@Nullable Path sessionRootPath,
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
                              @Nullable Integer exitCode) {
}
