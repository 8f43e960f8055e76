package norterex;

/**
 * The object database of a repository, read and written through JGit.
 */
public record ObjectDatabase(org.eclipse.jgit.lib.Repository git) {
}
