/*
 * Checked exception reporting that work stopped because its progress monitor was canceled.
 */
package norterex;

public class CanceledException extends Exception {
}
