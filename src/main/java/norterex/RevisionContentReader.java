/*
 * Opens a blob from the object database and hands its stream to a consumer, first peeking at its
 * start to record whether it is a Git LFS pointer. The flag is set on every read and kept
 * volatile, so isStaged reports the latest read and is false before any.
 */
package norterex;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * Reads a blob of a revision or of the index.
 */
class RevisionContentReader implements ContentReader {

	private static final byte[] LFS_POINTER = "version https://git-lfs.github.com/spec/v1".getBytes(StandardCharsets.US_ASCII);

	private final GitRepository repo;
	private final ObjectId blob;
	private final ContentSpec spec;
	private volatile boolean staged;

	RevisionContentReader(GitRepository repo, ObjectId blob, ContentSpec spec) {
		this.repo = repo;
		this.blob = blob;
		this.spec = spec;
	}

	@Override
	public Object read(@NotNull ContentConsumer consumer) throws GitAccessException {
		try (InputStream in = new BufferedInputStream(repo.git.open(blob, Constants.OBJ_BLOB).openStream())) {
			// The mark covers the peeked bytes, so reset lets the consumer see the blob from its
			// first byte.
			in.mark(LFS_POINTER.length);
			staged = isLfsPointer(in);
			in.reset();
			return consumer.consume(in);
		} catch (IOException err) {
			// I/O errors, including a missing object, become GitAccessException.
			throw new GitAccessException(err);
		}
	}

	/**
	 * True once a read found the blob to be an LFS pointer.
	 */
	boolean isStaged() {
		return staged;
	}

	ContentSpec getSpec() {
		return spec;
	}

	static boolean isLfsPointer(InputStream in) throws IOException {
		// readNBytes returns fewer bytes for a shorter blob, which then never matches.
		return Arrays.equals(in.readNBytes(LFS_POINTER.length), LFS_POINTER);
	}
}
