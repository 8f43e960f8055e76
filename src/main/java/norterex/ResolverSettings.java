package norterex;

/**
 * Settings of a resolver; it has none of its own yet and is only carried.
 */
final class ResolverSettings {
}
