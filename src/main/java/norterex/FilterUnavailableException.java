/*
 * GitAccessException with a fixed message, used when no content filter exists.
 */
package norterex;

class FilterUnavailableException extends GitAccessException {

	FilterUnavailableException() {
		super("No content filter is available");
	}
}
