package norterex;

/**
 * A commit id as lower-case hex: 40 digits for SHA-1, 64 for SHA-256.
 */
public record CommitId(String asString) {
}
