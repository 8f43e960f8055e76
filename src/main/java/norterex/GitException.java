/*
 * Checked base exception for Git operations, built from a message or a cause.
 */
package norterex;

public class GitException extends Exception {

	public GitException(String message) {
		super(message);
	}

	public GitException(Throwable cause) {
		super(cause);
	}
}
