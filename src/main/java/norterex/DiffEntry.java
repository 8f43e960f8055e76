package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * One changed path of a tree diff. The path is the new one, or the old one for a removal.
 */
record DiffEntry(RepoPath getPath, ChangeType getChangeType, DiffSource getSource, @Nullable FileType getOldType, @Nullable FileType getNewType) {
}
