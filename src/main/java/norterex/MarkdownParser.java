/*
 * Parses Markdown into a CommonMark node tree using one shared default parser.
 */
package norterex;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.jetbrains.annotations.NotNull;

final class MarkdownParser {
    private static final Parser parser = Parser.builder().build();

    static @NotNull Node parse(@NotNull String markdown) {
        return parser.parse(markdown);
    }
}
