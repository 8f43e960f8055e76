/*
 * Builds a fresh ResolverSettings on each call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class SettingsFactory {

    @NotNull
    static ResolverSettings create() {
        return new ResolverSettings();
    }
}
