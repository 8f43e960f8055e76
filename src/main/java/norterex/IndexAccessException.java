/*
 * GitException for a failure to read the index; it always wraps a cause.
 */
package norterex;

public class IndexAccessException extends GitException {

	public IndexAccessException(Throwable cause) {
		super(cause);
	}
}
