package norterex;

/**
 * The paths a view is limited to; carried with the snapshot.
 */
public class PathFilter {
}
