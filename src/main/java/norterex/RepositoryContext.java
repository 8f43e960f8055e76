package norterex;

/**
 * The repository that attribute and configuration lookups for an entry run against.
 */
public record RepositoryContext(Repository repository) {
}
