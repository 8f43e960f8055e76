/*
 * One stage of a resolve: takes a result and returns a new one, or fails.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface ResolveStep {
    @NotNull
    ResolveResult apply(@NotNull ResolveResult result, @NotNull ResolveContext context) throws ResolveException;
}
