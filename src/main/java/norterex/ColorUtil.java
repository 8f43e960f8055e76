package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

final class ColorUtil {
    static final String DIMMED = "dimmed";

    /**
     * Moves each channel of base the given ratio towards over. The caller disposes the new Color.
     */
    static @NotNull Color blend(@NotNull Color base, @NotNull Color over, double ratio) {
        return new Color(base.getDevice(),
                mix(base.getRed(), over.getRed(), ratio),
                mix(base.getGreen(), over.getGreen(), ratio),
                mix(base.getBlue(), over.getBlue(), ratio));
    }

    private static int mix(int base, int over, double ratio) {
        return (int) Math.round(base + (over - base) * ratio);
    }
}
