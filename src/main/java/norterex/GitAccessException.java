/*
 * Git access failure, built from a message or from a wrapped cause.
 */
package norterex;

public class GitAccessException extends GitException {

	public GitAccessException(String message) {
		super(message);
	}

	public GitAccessException(Throwable cause) {
		super(cause);
	}
}
