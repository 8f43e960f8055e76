/*
 * Builds throwaway Git repositories with JGit for tests. The constructor initializes a repository
 * on branch main, write puts files in the working tree, add and commitAll stage and commit them,
 * and gitlink puts a commit-pointer entry straight into the index. Most methods return the same
 * TestRepo, so calls chain before open hands the folder to GitRepository. The static helpers read
 * a ContentSource fully as bytes or as UTF-8 text.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.ObjectId;

/**
 * A Git repository in a temporary folder, made and changed through JGit.
 */
final class TestRepo {

    final Path root;
    final Git git;

    TestRepo(Path root) throws GitAPIException {
        this.root = root;
        this.git = Git.init().setDirectory(root.toFile()).setInitialBranch("main").call();
    }

    TestRepo write(String path, String text) throws IOException {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    TestRepo write(String path, byte[] bytes) throws IOException {
        // Creates missing parent folders so nested paths such as dir/sub/f.txt work; Files.write
        // replaces any existing file's content.
        Files.createDirectories(root.resolve(path).getParent());
        Files.write(root.resolve(path), bytes);
        return this;
    }

    TestRepo add(String pattern) throws GitAPIException {
        // The pattern "." stages every new or changed file under root.
        git.add().addFilepattern(pattern).call();
        return this;
    }

    /**
     * Stages every change of the working tree and commits it.
     */
    CommitId commitAll() throws GitAPIException {
        add(".");
        // setAll(true) also stages deletions of tracked files, which add alone leaves out; the
        // commit's hex name becomes the CommitId.
        return new CommitId(git.commit().setAll(true).setMessage("change").call().name());
    }

    TestRepo gitlink(String path, CommitId commit) throws IOException {
        // Locks the index for editing; editor.commit writes the new entry and releases the lock.
        DirCache index = git.getRepository().lockDirCache();
        DirCacheEditor editor = index.editor();
        editor.add(new DirCacheEditor.PathEdit(path) {
            @Override
            public void apply(DirCacheEntry entry) {
                // A GITLINK entry records a commit id at path as a submodule would, with nothing
                // written to the working tree; ObjectId.fromString needs a full 40-character hex
                // id.
                entry.setFileMode(org.eclipse.jgit.lib.FileMode.GITLINK);
                entry.setObjectId(ObjectId.fromString(commit.asString()));
            }
        });
        editor.commit();
        return this;
    }

    GitRepository open() throws IOException {
        return GitRepository.open(root);
    }

    static byte[] bytes(ContentSource source) throws IOException {
        // read applies the given function to the content stream; the cast fixes its result as
        // byte[].
        return (byte[]) source.read(in -> in.readAllBytes());
    }

    static String text(ContentSource source) throws IOException {
        // Decodes with UTF-8, the same charset write uses for text.
        return new String(bytes(source), StandardCharsets.UTF_8);
    }
}
