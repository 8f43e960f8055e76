/*
 * One agent conversation: its prompt, backend and model options, an optional session id, where it
 * runs and which commits it targets, with its state and a millisecond timestamp.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

record AgentConversation(String conversationId,
                         String prompt,
                         AgentBackend backend,
                         AgentModelOptions modelOptions,
                         @Nullable String sessionId,
                         ProviderKind executionBranch,
                         boolean managedWorktree,
                         List<CommitId> targetCommits,
                         RunState state,
                         long timestampMillis) {
}
