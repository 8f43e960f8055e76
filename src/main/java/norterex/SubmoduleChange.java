/*
 * Immutable Lombok value with a repository path and two flags, workingTreeChange and gitlinkOnly,
 * plus getters, equals and hashCode.
 */
package norterex;

@lombok.Value
public class SubmoduleChange {

	boolean workingTreeChange;
	boolean gitlinkOnly;
	RepoPath filePath;
}
