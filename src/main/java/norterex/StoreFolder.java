package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/**
 * A folder of store files, addressed by {@link StoreFileName}; {@link StoreFileName#ROOT} is the folder itself.
 */
public record StoreFolder(@NotNull Path path) {

    void createDirectories() throws IOException {
        Files.createDirectories(path);
    }

    void delete(@NotNull StoreFileName name) throws IOException {
        Files.delete(resolve(name));
    }

    boolean isDirectory(@NotNull StoreFileName name) {
        return Files.isDirectory(resolve(name));
    }

    boolean exists(@NotNull StoreFileName name) {
        return Files.exists(resolve(name));
    }

    boolean isFile(@NotNull StoreFileName name) {
        return Files.isRegularFile(resolve(name));
    }

    @NotNull
    String readString(@NotNull StoreFileName name, @NotNull Charset charset) throws IOException {
        return Files.readString(resolve(name), charset);
    }

    @NotNull
    BufferedReader newBufferedReader(@NotNull StoreFileName name, @NotNull Charset charset) throws IOException {
        return Files.newBufferedReader(resolve(name), charset);
    }

    @NotNull
    FileChannel openChannel(@NotNull StoreFileName name, OpenOption... options) throws IOException {
        return FileChannel.open(resolve(name), options);
    }

    /**
     * Writes a temp file beside the target and moves it over the target, so readers never see half a file.
     * A temp file left by a crash is removed by {@link StoreRepair}.
     */
    @SneakyThrows
    void writeString(@NotNull StoreFileName name, @NotNull String text, @NotNull Charset charset, OpenOption... options) {
        Path target = resolve(name);
        Path temp = path.resolve(name.name() + ".tmp");
        Files.writeString(temp, text, charset, options);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @NotNull
    private Path resolve(@NotNull StoreFileName name) {
        return path.resolve(name.name());
    }
}
