/*
 * Checked exception carrying the cause of a failed resolve.
 */
package norterex;

public class ResolveException extends Exception {

	public ResolveException(Throwable cause) {
		super(cause);
	}
}
