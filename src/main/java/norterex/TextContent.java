/*
 * Holds display text with '\n' breaks, capped at a length and flagged when cut; it serves the text
 * as UTF-8 bytes to stream consumers and as JGit RawText for diffs.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.diff.RawText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decoded text with '\n' line breaks; it reads as UTF-8.
 */
public class TextContent implements ContentSource {

    private final String text;
    private final boolean truncated;

    TextContent(String text, boolean truncated) {
        this.text = text;
        this.truncated = truncated;
    }

    /**
     * The text (null is empty) with its line breaks made '\n', cut at displayLimit characters.
     */
    static TextContent of(@Nullable String text, int displayLimit) {
        // "\r\n" is replaced first so it becomes one break, then each lone '\r': "a\r\nb\rc"
        // becomes "a\nb\nc".
        String normalized = text != null ? text.replace("\r\n", "\n").replace('\r', '\n') : "";
        // The limit counts chars, not code points, so a cut can fall inside a surrogate pair; a
        // negative limit makes substring throw.
        return normalized.length() > displayLimit ? new TextContent(normalized.substring(0, displayLimit), true) : new TextContent(normalized, false);
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getText() {
        return text;
    }

    RawText toRawText() {
        // The bytes are re-encoded from the text on each call, here and in read.
        return new RawText(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object read(@NotNull StreamConsumer consumer) throws IOException {
        return consumer.consume(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
