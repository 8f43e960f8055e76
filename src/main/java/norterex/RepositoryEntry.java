package norterex;

/**
 * A file of a repository; the identity of a loaded change.
 */
public record RepositoryEntry(RepositoryContext getRepoEntry, StoreFileName getFile) {
}
