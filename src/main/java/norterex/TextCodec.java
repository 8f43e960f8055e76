/*
 * A file mode that decodes bytes through a reader factory and encodes text through a wrapped
 * writer mode. decode reads the whole content; under REPORT it re-encodes the text and returns it
 * only if the bytes come back identical, null otherwise.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Decodes contents and encodes text back. With REPORT, contents that do not encode back to the
 * same bytes do not decode.
 */
class TextCodec implements FileMode {

    private final ReaderFactory readers;
    private final FileMode writers;
    private final CodingErrorAction action;

    TextCodec(ReaderFactory readers, FileMode writers, CodingErrorAction action) {
        this.readers = readers;
        this.writers = writers;
        this.action = action;
    }

    @Override
    public Writer create(OutputStream out) {
        // Encoding is delegated entirely to the wrapped mode; decode reuses it for the round trip.
        return writers.create(out);
    }

    /**
     * Null when the contents cannot be decoded without loss.
     */
    @Nullable
    String decode(byte[] bytes) throws IOException {
        StringWriter text = new StringWriter();
        try (Reader reader = readers.create(new ByteArrayInputStream(bytes))) {
            // Reader errors propagate as IOException rather than turning into null.
            reader.transferTo(text);
        }
        // Other actions, such as REPLACE, return the decoded text even when characters were
        // replaced.
        if (action != CodingErrorAction.REPORT) {
            return text.toString();
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (Writer writer = create(encoded)) {
            writer.write(text.toString());
        } catch (CharacterCodingException e) {
            return null;
        }
        // Any byte difference, such as a malformed sequence that decoded to a replacement
        // character, yields null.
        return Arrays.equals(encoded.toByteArray(), bytes) ? text.toString() : null;
    }
}
