/*
 * Maps store roots to StoreFolders: the session folder is its root itself, a backend folder is a
 * root plus the backend id, and committed folders use that same layout under their own root.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class StoreFiles {

    @NotNull
    static StoreFolder sessionFolder(@NotNull Path sessionRootPath) {
        return new StoreFolder(sessionRootPath);
    }

    @NotNull
    static StoreFolder backendFolder(@NotNull Path rootPath, @NotNull String backendId) {
        // The backend id resolves as a relative path, so "b1" under /store gives /store/b1.
        return new StoreFolder(rootPath.resolve(backendId));
    }

    @NotNull
    static StoreFolder committedFolder(@NotNull Path committedRootPath, @NotNull String backendId) {
        return backendFolder(committedRootPath, backendId);
    }
}
