package norterex;

import java.util.List;

/**
 * The files found for a resolve and the graphs that relate them. primary and secondary are only
 * carried along.
 */
record ResolveResult(Repository primary, ResolveStrategy secondary, FileGraph primaryGraph, FileGraph relatedGraph, List files) {
}
