/*
 * Supplies a Repository when asked.
 */
package norterex;

@FunctionalInterface
public interface RepositoryProvider {

    Repository getRepository();
}
