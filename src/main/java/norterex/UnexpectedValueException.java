/*
 * Unchecked exception carrying no message, cause or other state.
 */
package norterex;

class UnexpectedValueException extends RuntimeException {
}
