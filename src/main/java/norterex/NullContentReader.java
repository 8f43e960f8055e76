/*
 * Supplies empty content by giving the consumer an input stream with no bytes and returning
 * whatever the consumer returns.
 */
package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

class NullContentReader implements ContentReader {

	@Override
	public Object read (@NotNull ContentConsumer consumer) throws GitAccessException {
		return consumer.consume(InputStream.nullInputStream());
	}
}
