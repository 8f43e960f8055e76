/*
 * Lets long-running work poll whether it has been canceled.
 */
package norterex;

public interface ProgressMonitor {

	boolean isCanceled();
}
