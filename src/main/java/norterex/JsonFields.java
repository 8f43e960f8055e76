package norterex;

import java.io.IOException;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Typed reads of JSON object fields. A malformed field throws IOException undeclared, so the store's
 * loaders treat it like any other malformed record.
 */
final class JsonFields {

    @Nullable
    @SneakyThrows
    static <T> T optional(@NotNull JSONObject object, @NotNull String key, @NotNull Class<T> type) {
        Object value = object.get(key);
        if (value != null && !type.isInstance(value)) {
            throw new IOException("Field '" + key + "' is not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    @NotNull
    @SneakyThrows
    static <T> T required(@NotNull JSONObject object, @NotNull String key, @NotNull Class<T> type) {
        T value = optional(object, key, type);
        if (value == null) {
            throw new IOException("Missing field '" + key + "'.");
        }
        return value;
    }
}
