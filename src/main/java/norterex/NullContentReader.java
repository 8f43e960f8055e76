package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reader for a side that does not exist. The consumer always receives an empty stream.
 */
class NullContentReader implements ContentReader {

	@Override
	public Object read (@NotNull ContentConsumer reader) throws GitAccessException {
		return reader.consume(InputStream.nullInputStream());
	}
}
