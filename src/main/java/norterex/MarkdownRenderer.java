package norterex;

import org.commonmark.node.Node;
import org.commonmark.renderer.text.TextContentRenderer;
import org.jetbrains.annotations.NotNull;

/**
 * Renders Markdown as plain text, one '\n' between lines and none after the last.
 */
final class MarkdownRenderer {
    private static final TextContentRenderer renderer = TextContentRenderer.builder().build();

    static void render(@NotNull Node document, @NotNull StyleBuilder builder, @NotNull ThemeKey background, @NotNull RenderMode renderMode, @NotNull TextMode textMode, boolean flag) {
        String text = renderer.render(document);
        // The caller has already broken the line for the body, so a body that renders to nothing
        // (a link definition, say) still fills that line and the line map stays in step.
        builder.append(text.isEmpty() ? " " : text);
    }

    static @NotNull String toPlainText(@NotNull String markdown) {
        return renderer.render(MarkdownParser.parse(markdown));
    }
}
