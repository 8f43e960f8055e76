/*
 * A ContentSource type, returned by toDefaultEncoding and ContentReader.toStream.
 */
package norterex;

public interface ContentStream extends ContentSource {
}
