package norterex;

import java.util.function.BiPredicate;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Tells whether two files, given by their blob ids, are related.
 */
interface RelationFilter extends BiPredicate<ObjectId, ObjectId> {
}
