package norterex;

/**
 * The context a resolve runs in; only carried through the steps.
 */
public class ResolveContext {
}
