package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A relative, '/'-separated file name inside a store folder or repository. ROOT is the folder itself.
 */
public class StoreFileName {

    static final StoreFileName ROOT = new StoreFileName("");

    @NotNull
    private final String name;

    StoreFileName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    static StoreFileName of(@NotNull String name) {
        return new StoreFileName(name);
    }

    @NotNull
    public String name() {
        return name;
    }

    /**
     * The part after the last '.' of the last segment, or "" without one.
     */
    @NotNull
    public String getExtension() {
        String lastSegment = name.substring(name.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        return dot >= 0 ? lastSegment.substring(dot + 1) : "";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StoreFileName fileName && name.equals(fileName.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
