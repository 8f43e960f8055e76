package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a stored output line to the line to show, or drops it with {@code null}.
 */
@FunctionalInterface
interface OutputFilter {

    @Nullable
    OutputLine filter(OutputLine line) throws IOException;
}
