package norterex;

/**
 * How text is written back: the line separator each '\n' becomes.
 */
public record ContentFilters(LineSeparator separator) {
}
