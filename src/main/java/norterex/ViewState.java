package norterex;

/**
 * The view state a model loads its snapshots for.
 */
public record ViewState(ViewSettings getViewSettings) {
}
