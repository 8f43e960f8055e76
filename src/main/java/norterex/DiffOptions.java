package norterex;

import org.eclipse.jgit.diff.RawTextComparator;

/**
 * How lines are compared.
 */
public record DiffOptions(RawTextComparator comparator) {
}
