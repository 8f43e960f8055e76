package norterex;

import org.jetbrains.annotations.NotNull;

final class SettingsFactory {

    private SettingsFactory() {
    }

    @NotNull
    static ResolverSettings create() {
        return new ResolverSettings();
    }
}
