/*
 * Builds a text buffer plus themed runs recorded as offsets into it, then converts the runs to SWT
 * style ranges for a StyledText. Text must be appended in display order, since each run's offset
 * is fixed when appended and later text is never inserted before it.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Text plus the themed runs within it. Line breaks are always '\n'.
 */
final class StyleBuilder {
    private final StringBuilder text = new StringBuilder();
    private final List<Run> runs = new ArrayList<>();

    void append(@NotNull String value) {
        text.append(value);
    }

    void appendStyled(@NotNull String value, @NotNull ThemeKey style) {
        // The run starts at the length before appending: after "ab", appendStyled("cd", k) records
        // start 2, length 2.
        runs.add(new Run(text.length(), value.length(), style));
        text.append(value);
    }

    void appendLineBreaks(int count) {
        // A count of zero appends nothing; a negative count makes String.repeat throw.
        text.append("\n".repeat(count));
    }

    int getLength() {
        return text.length();
    }

    @NotNull String getText() {
        return text.toString();
    }

    /**
     * One foreground range per styled run, in text order, for StyledText.setStyleRanges.
     */
    @NotNull StyleRange[] toStyleRanges(@NotNull Display display) {
        StyleRange[] ranges = new StyleRange[runs.size()];
        for (int i = 0; i < ranges.length; i++) {
            Run run = runs.get(i);
            // Each range gets a new Color from ThemeColors and no background; an unknown key
            // throws IllegalArgumentException.
            ranges[i] = new StyleRange(run.start(), run.length(), ThemeColors.getColor(run.style().key(), display), null);
        }
        return ranges;
    }

    private record Run(int start, int length, ThemeKey style) {
    }
}
