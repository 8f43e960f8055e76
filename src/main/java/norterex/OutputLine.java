/*
 * One stored output line: sequence, prompt index, stream, text and timestamp.
 */
package norterex;

public record OutputLine(long sequence, int promptIndex, OutputChannel channel, String text, long timestampMillis) {
}
