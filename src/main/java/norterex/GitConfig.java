package norterex;

import org.eclipse.jgit.lib.Config;

/**
 * The effective Git configuration of a repository.
 */
public record GitConfig(Config config) {
}
