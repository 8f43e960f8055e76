/*
 * Finds the first backend whose id equals the given one; a null or unknown id gives null.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

record AgentBackendRegistry(List<AgentBackend> backends) {

    @Nullable
    AgentBackend find(@Nullable String id) {
        return backends.stream().filter(backend -> backend.id().equals(id)).findFirst().orElse(null);
    }
}
