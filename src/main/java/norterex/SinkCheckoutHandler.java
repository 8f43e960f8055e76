/*
 * Turns a content sink's text into checkout bytes, using the filters' line separator and the file
 * mode's writer.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

class SinkCheckoutHandler {

	final ContentSink sink;
	private final FileMode mode;
	private final ContentFilters filters;

	SinkCheckoutHandler(ContentSink sink, FileMode mode, ContentFilters filters) {
		this.sink = sink;
		this.mode = mode;
		this.filters = filters;
	}

	/**
	 * The sink's text with the filters' line breaks, encoded by the mode's writer.
	 */
	byte[] encode() throws IOException {
		// CRLF and CR map to their sequences; every other separator gives "\n".
		String lineBreak = switch (filters.separator()) {
			case CRLF -> "\r\n";
			case CR -> "\r";
			default -> "\n";
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the writer flushes it, so toByteArray afterwards holds all encoded bytes.
		try (Writer writer = mode.create(out)) {
			writer.write(sink.text().replace("\n", lineBreak));
		}
		return out.toByteArray();
	}
}
