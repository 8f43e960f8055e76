package norterex;

/**
 * Longer texts are truncated to displayLimit characters; bigger contents are not loaded.
 */
public record DiffSettings(int displayLimit, long maxFileSize) {
}
