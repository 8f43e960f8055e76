package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface ContentReader {

	Object read(@NotNull ContentConsumer consumer) throws GitAccessException;

	/**
	 * The consumer's IOException rides through the reader in a GitAccessException and is rethrown
	 * as it was.
	 */
	static ContentStream toStream(ContentReader reader) {
		return consumer -> {
			try {
				return reader.read(in -> {
					try {
						return consumer.consume(in);
					} catch (IOException err) {
						throw new GitAccessException(err);
					}
				});
			} catch (GitAccessException err) {
				throw err.getCause() instanceof IOException cause ? cause : new IOException(err);
			}
		};
	}
}
