/*
 * Answers per-file questions from the attributes JGit computes for one path, found by walking the
 * working tree and index filtered to that path. getLfsStatus combines the filter attribute with
 * whether the working file and indexed blob are LFS pointers; getEncodings and getTextconv read
 * the encoding and diff-driver attributes; detectLineSeparator tries the eol attribute, then text
 * with core.autocrlf and core.eol, and only then scans the contents.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.attributes.Attributes;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;
import org.jetbrains.annotations.Nullable;

/**
 * What the repository's attributes (.gitattributes) and configuration say about a file.
 */
final class DiffAttributes {

    /**
     * 16 << 20 is 16,777,216 bytes, the most detectLineSeparator scans.
     */
    private static final int SCAN_LIMIT = 16 << 20;

    /**
     * Null unless the file is stored with the LFS filter.
     */
    @Nullable
    static LfsStatus getLfsStatus(StoreFileName file, Repository repo) throws GitException {
        try {
            Attributes attributes = attributesOf(repo, file);
            // Only an exact filter=lfs counts; a missing or different filter gives null.
            if (!"lfs".equals(attributes.getValue("filter"))) {
                return null;
            }
            Path path = FileSystemPaths.resolve(repo.getRoot(), file);
            // A working file that is itself a pointer wins over anything the index holds.
            if (Files.isRegularFile(path)) {
                try (InputStream in = Files.newInputStream(path)) {
                    if (RevisionContentReader.isLfsPointer(in)) {
                        return LfsStatus.unexpanded;
                    }
                }
            }
            org.eclipse.jgit.lib.Repository git = repo.getDatabase().git();
            DirCacheEntry entry = git.readDirCache().getEntry(file.name());
            // Without an index entry this check is skipped; an indexed blob that is not a pointer
            // gives expected.
            if (entry != null) {
                try (InputStream in = git.open(entry.getObjectId()).openStream()) {
                    if (!RevisionContentReader.isLfsPointer(in)) {
                        return LfsStatus.expected;
                    }
                }
            }
            return attributes.isSet("lockable") ? LfsStatus.lockable : LfsStatus.handled;
        } catch (IOException err) {
            throw new GitAccessException(err);
        }
    }

    /**
     * The encoding of the stored contents (UTF-8 by default) and the working-tree encoding, or null.
     */
    static Pair getEncodings(RepositoryEntry entry, GitConfig config) throws IOException {
        Attributes attributes = attributesOf(entry.getRepoEntry().repository(), entry.getFile());
        String encoding = attributes.getValue("encoding");
        return new Pair(encoding != null ? encoding : "UTF-8", attributes.getValue("working-tree-encoding"));
    }

    /**
     * The textconv command of the file's diff driver, or null.
     */
    @Nullable
    static String getTextconv(RepositoryEntry entry, GitConfig config) throws IOException {
        String driver = attributesOf(entry.getRepoEntry().repository(), entry.getFile()).getValue("diff");
        // For example, diff=pdf reads diff.pdf.textconv; with no diff attribute the configuration
        // is not consulted.
        return driver != null ? config.config().getString("diff", driver, "textconv") : null;
    }

    /**
     * The separator the attributes or the configuration expect in the working tree; for a file
     * without end-of-line conversion, the one its contents have.
     */
    static LineSeparator detectLineSeparator(RepositoryEntry entry, ContentSource source, boolean workingTree, GitConfig config) throws IOException {
        Attributes attributes = attributesOf(entry.getRepoEntry().repository(), entry.getFile());
        String eol = attributes.getValue("eol");
        if (eol != null) {
            // The eol attribute wins: crlf gives CRLF and any other value LF.
            return eol.equals("crlf") ? LineSeparator.CRLF : LineSeparator.LF;
        }
        WorkingTreeOptions options = config.config().get(WorkingTreeOptions.KEY);
        // Applies unless text is explicitly unset, and only with a text attribute or core.autocrlf
        // other than false; then autocrlf=true or core.eol=crlf means CRLF, so autocrlf=input with
        // core.eol unset gives LF.
        if (!attributes.isUnset("text") && (attributes.containsKey("text") || options.getAutoCRLF() != CoreConfig.AutoCRLF.FALSE)) {
            return options.getAutoCRLF() == CoreConfig.AutoCRLF.TRUE || options.getEOL() == CoreConfig.EOL.CRLF ? LineSeparator.CRLF : LineSeparator.LF;
        }
        // Reads one byte over the limit so a longer file throws FileTooLargeException.
        byte[] bytes = (byte[]) source.read(in -> in.readNBytes(SCAN_LIMIT + 1));
        if (bytes.length > SCAN_LIMIT) {
            throw new FileTooLargeException();
        }
        // ISO-8859-1 maps each byte to one char, so CR and LF bytes are seen as they are and
        // decoding cannot fail.
        return LineSeparator.detect(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    private static Attributes attributesOf(Repository repo, StoreFileName file) throws IOException {
        org.eclipse.jgit.lib.Repository git = repo.getDatabase().git();
        try (TreeWalk walk = new TreeWalk(git)) {
            walk.addTree(new FileTreeIterator(git));
            walk.addTree(new DirCacheIterator(git.readDirCache()));
            walk.setFilter(org.eclipse.jgit.treewalk.filter.PathFilter.create(file.name()));
            walk.setRecursive(true);
            // A path found in neither tree gives empty attributes, so every lookup above finds
            // nothing.
            return walk.next() ? walk.getAttributes() : new Attributes();
        }
    }
}
