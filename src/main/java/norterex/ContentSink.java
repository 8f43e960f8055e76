package norterex;

/**
 * Text to write back to a file; its line breaks are '\n'.
 */
public record ContentSink(StoreFileName path, String text) {
}
