/*
 * Runs external commands and creates temporary files for a repository. execute starts the process
 * and writes and closes all of stdin. It then pumps stdout and stderr on virtual threads and polls
 * every 50 ms, so a cancel through the progress monitor destroys the process. getGit and
 * getTempFiles return this record itself, so callers reach both services through one object.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs programs for a repository (such as textconv commands) and makes their temporary files.
 */
public record GitEnvironment(GitConfig getConfig) {

    GitEnvironment getGit() {
        return this;
    }

    GitEnvironment getTempFiles() {
        return this;
    }

    /**
     * Runs the command in dir with the given stdin; stdout goes to the sink. A failed or canceled
     * run throws GitException.
     */
    void execute(List<String> command, Path dir, OutputSink out, OutputStream err, InputStream in, ProgressMonitor progress, ExecutionMode mode) throws GitException, IOException {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).start();
        // Closing stdin tells the command that its input has ended.
        try (OutputStream stdin = process.getOutputStream()) {
            in.transferTo(stdin);
        }
        Thread stdout = pump(process.getInputStream(), out.stream());
        Thread stderr = pump(process.getErrorStream(), err);
        try {
            // Checks for cancellation every 50 ms. On cancel it destroys the process and throws
            // right away, without waiting for the pump threads.
            while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
                if (progress.isCanceled()) {
                    process.destroy();
                    throw new GitException(command.get(0) + " was canceled");
                }
            }
            // Joins both pumps, so all output has reached the sinks before the exit code is
            // checked.
            stdout.join();
            stderr.join();
        } catch (InterruptedException e) {
            process.destroy();
            throw new InterruptedIOException();
        }
        // Any nonzero exit code, such as 1, becomes a GitException naming the program, which is
        // the first element of the command.
        if (process.exitValue() != 0) {
            throw new GitException(command.get(0) + " failed with exit code " + process.exitValue());
        }
    }

    private static Thread pump(InputStream from, OutputStream to) {
        return Thread.startVirtualThread(() -> {
            try (from) {
                from.transferTo(to);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    Path createTempFile(String extension, String suffix) throws IOException {
        // The file name starts with "textconv" and ends with "." + extension + suffix. For
        // example, "txt" with an empty suffix ends in ".txt". The file is removed when the JVM
        // exits.
        Path file = Files.createTempFile("textconv", "." + extension + suffix);
        file.toFile().deleteOnExit();
        return file;
    }
}
