/*
 * Fixed table of RGB values by theme key, which StyleBuilder uses to colour styled runs. getColor
 * looks up a key and builds an SWT Color for the given display; an unknown key fails at once.
 */
package norterex;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

final class ThemeColors {
    /**
     * Map.ofEntries rejects duplicate keys when the class loads, so ColorUtil.DIMMED must differ
     * from every literal key or class initialisation fails.
     */
    private static final Map<String, RGB> colors = Map.ofEntries(
            Map.entry("agent.output.result.background", new RGB(221, 241, 223)),
            Map.entry("agent.output.result.foreground", new RGB(22, 92, 38)),
            Map.entry("agent.output.failure.background", new RGB(250, 222, 222)),
            Map.entry("agent.output.failure.foreground", new RGB(150, 24, 24)),
            Map.entry("agent.output.prompt.background", new RGB(224, 232, 250)),
            Map.entry("agent.output.prompt.foreground", new RGB(24, 44, 112)),
            Map.entry("agent.output.header.background", new RGB(240, 240, 240)),
            Map.entry("agent.output.header.foreground", new RGB(40, 40, 40)),
            Map.entry("agent.output.header.secondaryForeground", new RGB(118, 118, 118)),
            Map.entry("agent.output.skippedRuns.bar", new RGB(204, 170, 60)),
            Map.entry("agent.output.status.running", new RGB(40, 120, 220)),
            Map.entry("agent.output.status.completed", new RGB(56, 160, 80)),
            Map.entry("agent.output.status.failed", new RGB(212, 60, 60)),
            Map.entry("agent.output.errorForeground", new RGB(190, 30, 30)),
            Map.entry("markdown.background", new RGB(250, 250, 250)),
            Map.entry(ColorUtil.DIMMED, new RGB(150, 150, 150)));

    static @NotNull Color getColor(@NotNull String key, @NotNull Display display) {
        RGB rgb = colors.get(key);
        // There is no fallback colour, so a mistyped ThemeKey shows up on its first lookup.
        if (rgb == null) {
            throw new IllegalArgumentException("No theme color " + key);
        }
        // Each call returns a new Color, never a cached one.
        return new Color(display, rgb);
    }
}
