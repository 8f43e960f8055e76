/*
 * Loads a file change lazily; the result may be null, and loading can be canceled.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface EntryLoader {

    @Nullable
    AbstractFileChange load(boolean altMode) throws IOException, CanceledException;
}
