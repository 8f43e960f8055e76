/*
 * Callback for each changed entry of a tree diff, plus a hook to check for cancellation.
 */
package norterex;

interface DiffVisitor {

	void visit(DiffEntry change) throws GitAccessException;

	void checkCancelled();
}
