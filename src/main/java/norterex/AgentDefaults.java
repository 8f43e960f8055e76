/*
 * Default model settings for an agent; the resolve methods prefer an explicitly given value and
 * fall back to the default, and defaultModelOptions builds options from the defaults with no
 * context window.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record AgentDefaults(@NotNull String defaultModel,
                            @Nullable String defaultReasoningEffort,
                            @Nullable String defaultServiceTier) {

    @NotNull
    AgentModelOptions defaultModelOptions() {
        return new AgentModelOptions(defaultModel, defaultReasoningEffort, defaultServiceTier, null);
    }

    @Nullable
    String resolveReasoningEffort(@Nullable String reasoningEffort) {
        return reasoningEffort != null ? reasoningEffort : defaultReasoningEffort;
    }

    @Nullable
    String resolveServiceTier(@Nullable String serviceTier) {
        return serviceTier != null ? serviceTier : defaultServiceTier;
    }
}
