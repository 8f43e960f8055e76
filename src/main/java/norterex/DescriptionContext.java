package norterex;

/**
 * The context a SourceEntry describes itself in.
 */
public interface DescriptionContext {
}
