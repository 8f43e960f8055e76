/*
 * Tests how change items are built for the index, the working tree and a commit range, each item
 * pairing a left and a right content stream. It also covers gitlink lookup in the index, writing
 * content back through FileChangeHandle, the working-tree-encoding option and TaggedKey matching.
 */
package norterex;

import static norterex.TestRepo.bytes;
import static norterex.TestRepo.text;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeListBuilderTest {

    @TempDir
    Path dir;

    /**
     * Each item as "path:left>right", reading both streams.
     */
    static List<String> describe(List<ChangeItem> items) throws IOException {
        List<String> result = new ArrayList<>();
        for (ChangeItem item : items) {
            // An absent side reads as empty text, so an added file shows as "add.txt:>new\n".
            result.add(item.rightPath + ":" + text(item.leftStream) + ">" + text(item.rightStream));
        }
        return result;
    }

    @Test
    void collectsStagedChangesButNoConflictOrGitlink() throws Exception {
        TestRepo repo = new TestRepo(dir).write("mod.txt", "a\n").write("gone.txt", "g\n").write("both.txt", "base\n");
        CommitId base = repo.commitAll();
        repo.git.checkout().setCreateBranch(true).setName("side").call();
        repo.write("both.txt", "side\n").commitAll();
        repo.git.checkout().setName("main").call();
        repo.write("both.txt", "main\n").commitAll();
        // Both side and main changed both.txt, so this merge leaves it unmerged in the index.
        repo.git.merge().include(repo.git.getRepository().resolve("side")).call();
        // The index now holds mod.txt as b, the new add.txt and a gitlink at sub, and gone.txt is
        // removed next. The working tree then moves mod.txt on to c.
        repo.write("mod.txt", "b\n").write("add.txt", "new\n").add("mod.txt").add("add.txt").gitlink("sub", base);
        repo.git.rm().addFilepattern("gone.txt").call();
        repo.write("mod.txt", "c\n");
        GitRepository git = repo.open();

        List<ChangeItem> items = ChangeListBuilder.collectStaged(git, FileStatus.collect(git));

        // Items come in path order, with the conflicted both.txt and the gitlink left out. mod.txt
        // shows the index's b, not the working tree's c.
        assertEquals(List.of("add.txt:>new\n", "gone.txt:g\n>", "mod.txt:a\n>b\n"), describe(items));
        // Reading mod.txt's streams in describe did not mark it changed.
        assertFalse(items.get(2).isChanged());
    }

    @Test
    void collectsUnstagedChangesButNoDirectoryOrSymlink() throws Exception {
        TestRepo repo = new TestRepo(dir).write("mod.txt", "a\n").write("gone.txt", "g\n").write("link.txt", "l\n").write("dir.txt", "d\n");
        repo.commitAll();
        repo.write("mod.txt", "b\n").write("new.txt", "n\n").write("dir.txt", "e\n");
        Files.delete(dir.resolve("gone.txt"));
        Files.delete(dir.resolve("link.txt"));
        // link.txt becomes a symlink to mod.txt.
        Files.createSymbolicLink(dir.resolve("link.txt"), Path.of("mod.txt"));
        GitRepository git = repo.open();
        List<FileStatus> status = FileStatus.collect(git);
        // replaced after the status was taken
        Files.delete(dir.resolve("dir.txt"));
        Files.createDirectory(dir.resolve("dir.txt"));

        // The symlink and the file replaced by a directory after status give no item, while the
        // untracked new.txt does.
        assertEquals(List.of("gone.txt:g\n>", "mod.txt:a\n>b\n", "new.txt:>n\n"), describe(ChangeListBuilder.collectUnstaged(git, status)));
    }

    @Test
    void collectsRenamesAndCopiesOfACommit() throws Exception {
        TestRepo repo = new TestRepo(dir).write("mod.txt", "a\n").write("old.txt", "same\nlines\n");
        CommitId first = repo.commitAll();
        Files.delete(dir.resolve("old.txt"));
        // The content of old.txt now lives in renamed.txt and copied.txt, so both items take
        // old.txt as their left path.
        CommitId second = repo.write("mod.txt", "b\n").write("renamed.txt", "same\nlines\n").write("copied.txt", "same\nlines\n").write("new.txt", "n\n").commitAll();
        GitRepository git = repo.open();

        List<String> paths = new ArrayList<>();
        for (ChangeItem item : ChangeListBuilder.collectRange(git, first, second)) {
            paths.add(item.leftPath + ">" + item.rightPath + ":" + text(item.leftStream) + ">" + text(item.rightStream));
        }
        // Items follow their right paths: copied, mod, renamed.
        assertEquals(List.of("old.txt>copied.txt:same\nlines\n>same\nlines\n", "mod.txt>mod.txt:a\n>b\n", "old.txt>renamed.txt:same\nlines\n>same\nlines\n"), paths);
        // With no start commit, the range yields no items.
        assertEquals(List.of(), ChangeListBuilder.collectRange(git, null, second));
    }

    @Test
    void readingAnLfsPointerMarksTheItemChanged() throws Exception {
        // The content begins with a Git LFS pointer header and is only staged.
        TestRepo repo = new TestRepo(dir).write("big.bin", "version https://git-lfs.github.com/spec/v1\nsize 1\n").add("big.bin");
        GitRepository git = repo.open();
        ChangeItem item = ChangeListBuilder.collectStaged(git, FileStatus.collect(git)).get(0);

        // isChanged may not be asked before the stream is read, and reading the stream marks the
        // item changed.
        assertThrows(IllegalStateException.class, item::isChanged);
        text(item.rightStream);
        assertTrue(item.isChanged());
    }

    @Test
    void findsGitlinksInTheIndex() throws Exception {
        TestRepo repo = new TestRepo(dir).write("a.txt", "a\n");
        CommitId commit = repo.commitAll();
        repo.gitlink("sub", commit);
        RepositoryIndex index = new RepositoryIndex(repo.git.getRepository().readDirCache());

        // find gives a reference for the gitlink path and null for a regular file or a path not in
        // the index.
        SubmoduleRef ref = SubmoduleRef.find(new RepoPath("sub"), index);
        assertEquals(new SubmoduleEntry(new RepoPath("sub"), ObjectId.fromString(commit.asString())), ref.getEntry());
        assertTrue(ref.isGitlink());
        assertNull(SubmoduleRef.find(new RepoPath("a.txt"), index));
        assertNull(SubmoduleRef.find(new RepoPath("none"), index));
    }

    @Test
    void handleListsItsSideAndWritesBack() throws Exception {
        TestRepo repo = new TestRepo(dir).write("f.txt", "a\n").write("s.txt", "abc");
        // Sets the modification time that the commit's index records for s.txt; the final check
        // depends on it.
        Files.setLastModifiedTime(dir.resolve("s.txt"), FileTime.fromMillis(1_000_000_000_000L));
        repo.commitAll();
        // f.txt is a in HEAD, b in the index and c in the working tree.
        repo.write("f.txt", "b\n").add("f.txt").write("f.txt", "c\n");
        GitRepository git = repo.open();
        RepositoryContext context = new RepositoryContext(git.getWorkingCopy());
        FileChangeHandle staged = new FileChangeHandle(context, new RepoPath("f.txt"), git, true);
        FileChangeHandle unstaged = new FileChangeHandle(context, new RepoPath("f.txt"), git, false);
        assertEquals(List.of("f.txt:a\n>b\n"), describe(staged.listChanges(git)));
        // The unstaged handle's item compares index b with working tree c.
        assertEquals(List.of("f.txt:b\n>c\n"), describe(List.of(unstaged.createItem(git, true, false))));
        assertNotNull(staged.getTreeEntry(git));
        assertNull(staged.findIndexEntry(() -> false));

        // Writes text as ISO-8859-1, one byte per character.
        FileMode latin1 = out -> new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
        ContentSink sink = new ContentSink(new RepoPath("f.txt"), "\u00e9\n");
        // The staged write puts é into the index as 0xE9 with a CRLF separator, as the first byte
        // check shows.
        staged.writeContent(sink, latin1, new ContentFilters(LineSeparator.CRLF), () -> false);
        // A cancelled write leaves the index as it was.
        staged.writeContent(new ContentSink(new RepoPath("f.txt"), "canceled"), latin1, new ContentFilters(LineSeparator.LF), () -> true);
        // The unstaged write goes to the working-tree file with LF, giving 0xE9 then \n.
        unstaged.writeToStream(sink, latin1, new ContentFilters(LineSeparator.LF), () -> false);

        assertArrayEquals(new byte[] {(byte) 0xE9, '\r', '\n'}, bytes(staged.listChanges(git).get(0).rightStream));
        assertArrayEquals(new byte[] {(byte) 0xE9, '\n'}, Files.readAllBytes(dir.resolve("f.txt")));
        // same length over a file that matched the index: the working tree must still count as changed
        new FileChangeHandle(context, new RepoPath("s.txt"), git, true).writeContent(new ContentSink(new RepoPath("s.txt"), "xyz"), latin1, new ContentFilters(LineSeparator.LF), () -> false);
        assertTrue(ChangeListBuilder.collectUnstaged(git, FileStatus.collect(git)).stream().anyMatch(item -> new RepoPath("s.txt").equals(item.rightPath)));
    }

    @Test
    void honorEncodingOptionFollowsItsProperty() {
        // The option defaults to true, and setting the property to "false" turns it off. The
        // property is cleared afterwards so other tests see the default.
        assertTrue(new HonorWorkingTreeEncodingOption().getValue());
        System.setProperty("changes.honorWorkingTreeEncodingOnStage", "false");
        try {
            assertFalse(new HonorWorkingTreeEncodingOption().getValue());
        } finally {
            System.clearProperty("changes.honorWorkingTreeEncodingOnStage");
        }
    }

    @Test
    void keysAreTheSameByTheirKeyOnly() {
        // Keys match on the key alone with tags ignored, and two nulls never match.
        assertTrue(TaggedKey.sameKey(new TaggedKey("k", 1), new TaggedKey("k", 2)));
        assertFalse(TaggedKey.sameKey(new TaggedKey("k", 1), new TaggedKey("j", 1)));
        assertFalse(TaggedKey.sameKey(null, null));
    }
}
