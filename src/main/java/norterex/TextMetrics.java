/*
 * Measures the average character width of a StyledText's font in pixels, rounded to the nearest
 * int.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

final class TextMetrics {
    static int getCharWidth(@NotNull StyledText text) {
        GC gc = new GC(text);
        try {
            return (int) Math.round(gc.getFontMetrics().getAverageCharacterWidth());
        } finally {
            // The GC holds a native resource, so it is disposed even when measuring throws.
            gc.dispose();
        }
    }
}
