/*
 * Reads a file's lines last to first through a FileChannel, caching one block of up to 8192 bytes
 * that ends at the byte last asked for. readLine walks back to the previous '\n', reads that span
 * with one positional read, then moves end before it. Callers loop until readLine returns null or
 * hasRemaining is false; the channel is never closed here.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the UTF-8 lines of a file from its end back to its start, splitting them as BufferedReader does
 * for '\n' and "\r\n" endings.
 */
final class ReverseLineReader {

    private static final int BLOCK_SIZE = 8192;

    @NotNull
    private final FileChannel channel;
    private final ByteBuffer block = ByteBuffer.allocate(BLOCK_SIZE);
    /**
     * File offset of the first cached byte; block.limit() is the count cached from there.
     */
    private long blockStart;
    /**
     * End of the unread lines, at the '\n' after them; -1 once the first line is read.
     */
    private long end;

    ReverseLineReader(@NotNull FileChannel channel) throws IOException {
        this.channel = channel;
        block.limit(0);
        long size = channel.size();
        // A trailing '\n' ends the last line instead of starting an empty one: for "a\nb\n" (size
        // 4) end is 3; an empty file gets -1, so readLine returns null at once.
        end = size == 0 ? -1 : byteAt(size - 1) == '\n' ? size - 1 : size;
    }

    @Nullable
    String readLine() throws IOException {
        if (end < 0) {
            return null;
        }
        long start = end;
        // For "a\nb\n" with end 3 this stops at start 2, giving "b"; the next call goes from end 1
        // to start 0, giving "a".
        while (start > 0 && byteAt(start - 1) != '\n') {
            start--;
        }
        // Math.toIntExact throws ArithmeticException for a line over Integer.MAX_VALUE bytes.
        ByteBuffer line = ByteBuffer.allocate(Math.toIntExact(end - start));
        readFully(line, start);
        // Skips the '\n' before the line; at start 0 this yields -1 and ends reading.
        end = start - 1;
        String text = new String(line.array(), StandardCharsets.UTF_8);
        // Drops only the '\r' of a "\r\n" ending; a lone '\r' inside a line stays.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    boolean hasRemaining() {
        return end >= 0;
    }

    private byte byteAt(long position) throws IOException {
        if (position < blockStart || position >= blockStart + block.limit()) {
            // Reloads the block so it ends at position, keeping up to 8191 earlier bytes for the
            // backward scan; near the file start it begins at 0.
            blockStart = Math.max(0, position + 1 - BLOCK_SIZE);
            block.clear().limit(Math.toIntExact(position + 1 - blockStart));
            readFully(block, blockStart);
        }
        return block.get(Math.toIntExact(position - blockStart));
    }

    private void readFully(@NotNull ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            // A read at end of file means the file is now shorter than the size taken in the
            // constructor.
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("File shrank while it was read.");
            }
        }
    }
}
