/*
 * Tests ChangesDiffModel on real repositories by loading staged or unstaged selections into
 * snapshots with line and inner edits. Loads carry notes for line separators, file modes,
 * encodings, LFS pointers and textconv, and flags for binary, undecodable and truncated contents.
 * It also checks the related-files list under a size limit, saving a snapshot's right text back
 * through its handle, and byte-order-mark conversion.
 */
package norterex;

import static norterex.TestRepo.bytes;
import static norterex.TestRepo.text;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangesDiffModelTest {

    /**
     * The default comparator, so whitespace counts in every comparison.
     */
    static final DiffOptions OPTIONS = new DiffOptions(RawTextComparator.DEFAULT);

    @TempDir
    Path dir;
    GitRepository git;
    GitEnvironment environment;
    final ViewSettings view = new ViewSettings();
    /**
     * Counts calls of the callback passed to create.
     */
    int ticks;

    ChangesDiffModel model(long maxFileSize) throws Exception {
        // Opens the repository afresh and sets git and environment, which the helpers below rely
        // on, so it must run before them.
        git = GitRepository.open(dir);
        environment = new GitEnvironment(git.getWorkingCopy().getConfig());
        // The last DiffSettings value is the size limit that the related-files test lowers to 20.
        return ChangesDiffModel.create(List.of(), new DiffSettings(10, maxFileSize), git::getWorkingCopy, () -> ticks++, new ViewState(view));
    }

    /**
     * Returns the item from the handle's list whose right path has this name, or throws
     * AssertionError if there is none.
     */
    ChangeItem item(String path, boolean staged) throws Exception {
        for (ChangeItem item : handle(path, staged).listChanges(git)) {
            if (item.rightPath.name().equals(path)) {
                return item;
            }
        }
        throw new AssertionError(path);
    }

    FileChangeHandle handle(String path, boolean staged) {
        return new FileChangeHandle(new RepositoryContext(git.getWorkingCopy()), new RepoPath(path), git, staged);
    }

    StagingChange load(ChangesDiffModel model, String path, boolean staged) throws Exception {
        // loadSelection must report true, and the loaded entry is then read from the current
        // snapshot.
        assertTrue(model.loadSelection(item(path, staged), handle(path, staged), OPTIONS, new PathFilter(), () -> false, git.getWorkingCopy(), environment, false));
        return (StagingChange) model.getCurrentSnapshot().getEntry();
    }

    @Test
    void loadsStagedAndUnstagedItemsAndClears() throws Exception {
        new TestRepo(dir).write("f.txt", "a\nb\n").commitAll();
        // HEAD holds a b, the index a B, and the working tree a B c.
        new TestRepo(dir).write("f.txt", "a\nB\n").add("f.txt").write("f.txt", "a\nB\nc\n");
        ChangesDiffModel model = model(100);

        StagingChange staged = load(model, "f.txt", true);
        assertEquals(List.of("a\nb\n", "a\nB\n"), List.of(staged.left.getText(), staged.right.getText()));
        DiffResult result = model.getCurrentSnapshot().getResult();
        assertEquals(EditList.singleton(new Edit(1, 2, 1, 2)), result.edits());
        assertEquals(List.of(EditList.singleton(new Edit(0, 1, 0, 1))), result.innerEdits());
        StagingChange unstaged = load(model, "f.txt", false);
        assertEquals(List.of("a\nB\n", "a\nB\nc\n"), List.of(unstaged.left.getText(), unstaged.right.getText()));
        assertEquals(EditList.singleton(new Edit(2, 2, 2, 3)), model.getCurrentSnapshot().getResult().edits());
        assertEquals(2, ticks);

        assertFalse(model.loadSelection(null, null, OPTIONS, new PathFilter(), () -> false, git.getWorkingCopy(), environment, false));
        assertNull(model.getCurrentSnapshot());
        // Each load ticked once, and clearing with a null selection returns false and ticks a
        // third time.
        assertEquals(3, ticks);
        // A fresh model with no size limit loads the same file in full.
        assertEquals("a\nB\nc\n", load(model(Long.MAX_VALUE), "f.txt", false).right.getText());
    }

    @Test
    void notesSeparatorsModesEncodingsLfsAndTextconv() throws Exception {
        // x.lat is stored as ISO-8859-1 in the working tree, and t.up is compared through a
        // textconv that upper-cases a and b.
        TestRepo repo = new TestRepo(dir).write(".gitattributes", "*.lat working-tree-encoding=ISO-8859-1\n*.up diff=upper\n")
            .write("eol.txt", "a\nb\n").write("run.sh", "echo\n").write("x.lat", "\u00e9\n").write("t.up", "ab\n");
        repo.commitAll();
        StoredConfig config = repo.git.getRepository().getConfig();
        config.setString("diff", "upper", "textconv", "sed y/ab/AB/");
        config.save();
        // Staged are a CRLF rewrite of eol.txt, an LFS pointer and a new t.up. Unstaged are
        // run.sh, edited and made executable, and x.lat in Latin-1 bytes.
        repo.write("eol.txt", "a\r\nb\r\n").write("lfs.bin", "version https://git-lfs.github.com/spec/v1\n").write("t.up", "abc\n").add(".")
            .write("run.sh", "echo hi\n").write("x.lat", "\u00e9!\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.setPosixFilePermissions(dir.resolve("run.sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
        ChangesDiffModel model = model(100);

        // The notes come back through these path getters: separators, LFS and the executable mode.
        assertEquals("LF vs. CRLF", load(model, "eol.txt", true).getSourcePath());
        assertEquals("LFS Object", load(model, "lfs.bin", true).getOriginalPath());
        StagingChange converted = load(model, "t.up", true);
        // textconv runs on both sides, turning ab into AB and abc into ABc.
        assertEquals(List.of("AB\n", "ABc\n"), List.of(converted.left.getText(), converted.right.getText()));
        assertEquals("Executable - expected Regular", load(model, "run.sh", false).getTargetPath());
        StagingChange encoded = load(model, "x.lat", false);
        assertEquals(StandardCharsets.ISO_8859_1, encoded.rightCharset);
        // Decoded as Latin-1, both sides show é.
        assertEquals(List.of("\u00e9\n", "\u00e9!\n"), List.of(encoded.left.getText(), encoded.right.getText()));
    }

    @Test
    void flagsBinaryUndecodableAndTruncatedContents() throws Exception {
        // bin holds a NUL byte, latin the lone byte 0xE9, and long a CRLF line followed by ten
        // digits.
        new TestRepo(dir).write("bin", "a\0").write("latin", "a\n").write("long", "a\n").commitAll();
        new TestRepo(dir).write("bin", "b\0").write("latin", new byte[] {(byte) 0xE9}).write("long", "a\r\n0123456789\n");
        ChangesDiffModel model = model(100);

        assertTrue(load(model, "bin", false).binary);
        StagingChange latin = load(model, "latin", false);
        // The lone 0xE9 leaves latin non-textual, with a message.
        assertFalse(latin.textual);
        assertNotNull(latin.message);
        StagingChange cut = load(model, "long", false);
        // The right text is cut to ten characters, and the CR of the first line is not among them.
        assertEquals("a\n01234567", cut.right.getText());
        assertTrue(cut.right.isTruncated());
        assertNull(cut.getSourcePath());
    }

    @Test
    void collectsRelatedFilesUnderTheSizeLimit() throws Exception {
        // At limit 20, big.txt's new 22-byte content is over the limit while a.txt and b.txt stay
        // under.
        new TestRepo(dir).write("a.txt", "a\n").write("b.txt", "b\n").write("big.txt", "big\n").commitAll();
        new TestRepo(dir).write("a.txt", "A\n").write("b.txt", "b\nB\n").write("big.txt", "0123456789\n0123456789\n");
        ChangesDiffModel model = model(20);
        load(model, "a.txt", false);
        List<ChangeItem> items = handle("a.txt", false).listChanges(git);
        RelatedFilesModel related = view.getRelatedFilesModel();

        model.updateRelatedFiles(items, handle("a.txt", false), () -> false, git.getWorkingCopy(), environment);
        assertEquals(List.of(new RelatedFile(new RepoPath("a.txt"), new RepoPath("a.txt"), new DiffResult(EditList.singleton(new Edit(0, 1, 0, 1)), List.of())),
            new RelatedFile(new RepoPath("b.txt"), new RepoPath("b.txt"), new DiffResult(EditList.singleton(new Edit(1, 1, 1, 2)), List.of()))), related.getRelatedFiles());
        // A cancel check that answers true aborts with CanceledException.
        assertThrows(CanceledException.class, () -> model.updateRelatedFiles(items, handle("a.txt", false), () -> true, git.getWorkingCopy(), environment));
        model.updateRelatedFiles(List.of(), handle("a.txt", false), () -> false, git.getWorkingCopy(), environment);
        // An empty item list clears the related files.
        assertEquals(List.of(), related.getRelatedFiles());
    }

    @Test
    void savesTheRightTextThroughTheHandle() throws Exception {
        TestRepo repo = new TestRepo(dir).write("f.txt", "a\n");
        repo.commitAll();
        // HEAD holds a, the index b, and the working tree x and y with CRLF separators.
        repo.write("f.txt", "b\n").add("f.txt").write("f.txt", "x\r\ny\r\n");
        ChangesDiffModel model = model(100);
        TaggedKey key = new TaggedKey("k", 0);

        load(model, "f.txt", false);
        DiffSnapshot unstaged = model.getCurrentSnapshot();
        assertEquals(handle("f.txt", false), model.getContents(unstaged));
        // The file changes after loading. Resolving the saver writes the snapshot's right text
        // back, CRLFs included, and returns the key it was given.
        repo.write("f.txt", "changed\n");
        ChangeResolver2 saver = model.prepareSave(unstaged, view);
        assertEquals(git.getWorkingCopy(), saver.getRepository());
        assertSame(key, saver.resolve(() -> false, key));
        assertEquals("x\r\ny\r\n", Files.readString(dir.resolve("f.txt")));

        load(model, "f.txt", true);
        DiffSnapshot staged = model.getCurrentSnapshot();
        repo.write("f.txt", "other\n").add("f.txt");
        // The staged snapshot's right text, b, overwrites the newer index content.
        model.prepareSave(staged, view).resolve(() -> false, key);
        assertEquals("b\n", text(item("f.txt", true).rightStream));
    }

    @Test
    void convertsByteOrderMarkedContentsToUtf8() throws Exception {
        byte[] latin = {(byte) 0xE9};
        // With a UTF-8 BOM, the mark is dropped and the rest decoded. With the UTF-16LE BOM FF FE,
        // the pair E9 00 becomes é. Without a BOM, the bytes are returned unchanged.
        assertEquals("\u00e9", text(ChangesDiffModel.toDefaultEncoding(stream(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC3, (byte) 0xA9}))));
        assertEquals("\u00e9", text(ChangesDiffModel.toDefaultEncoding(stream(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xE9, 0}))));
        assertArrayEquals(latin, bytes(ChangesDiffModel.toDefaultEncoding(stream(latin))));
    }

    static ContentStream stream(byte[] bytes) {
        // Each consume gets a new stream over the same bytes, so the content can be read more than
        // once.
        return consumer -> consumer.consume(new ByteArrayInputStream(bytes));
    }
}
