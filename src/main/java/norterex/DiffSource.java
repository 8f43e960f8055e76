/*
 * Single-method interface that supplies the repository path a diff refers to.
 */
package norterex;

@FunctionalInterface
interface DiffSource {

	RepoPath getPath();
}
