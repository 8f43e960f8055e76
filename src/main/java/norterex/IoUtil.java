/*
 * Charset lookup with a UTF-8 fallback, encoders with a chosen error policy, and stream copying.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

final class IoUtil {

    /**
     * An unknown name is logged and gives UTF-8.
     */
    static Charset toCharset(String name, LogChannel log) {
        try {
            return Charset.forName(name);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            log.debug("Unknown encoding " + name + ", using UTF-8", e);
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * One action covers both malformed and unmappable input: REPORT makes the writer throw, and
     * REPLACE writes the encoder's replacement bytes.
     */
    static Writer createWriter(Charset charset, CodingErrorAction action, OutputStream out) {
        return new OutputStreamWriter(out, charset.newEncoder().onMalformedInput(action).onUnmappableCharacter(action));
    }

    /**
     * Copies until the input is exhausted and closes neither stream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
