/*
 * Per-run model choices; any may be null, and AgentDefaults fills a null effort or tier from its
 * defaults.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public record AgentModelOptions(@Nullable String model,
                                @Nullable String reasoningEffort,
                                @Nullable String serviceTier,
                                @Nullable Integer contextWindow) {
}
