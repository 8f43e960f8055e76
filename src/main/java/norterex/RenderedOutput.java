package norterex;

import java.util.Map;

import lombok.Value;
import org.jetbrains.annotations.NotNull;

/**
 * The rendered text, its styles and the header row of each StyledText line that has one.
 */
@Value
class RenderedOutput {
    String text;
    StyleBuilder styles;
    Map<Integer, RenderedLine> lines;

    static @NotNull RenderedOutput empty() {
        return new RenderedOutput("", new StyleBuilder(), Map.of());
    }
}
