package norterex;

/**
 * A path inside a repository.
 */
public class RepoPath extends StoreFileName {

	RepoPath(String name) {
		super(name);
	}
}
