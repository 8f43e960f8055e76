/*
 * Tests how RelatedFileCollector.collect and ChangeResolver build file lists from small Git
 * repositories made in a JUnit temporary folder. Each test writes files through the repository
 * helper, which stages them and opens a working copy. It then checks the exact lists handed to a
 * sink, the returned list, or the files and graphs of a ResolveResult. Related files appear as
 * ../related/r.txt because both repositories are sibling folders under the same temp folder. The
 * last test pins the null-argument messages and the cast failure for a wrong list element.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelatedFileCollectorTest {

    /**
     * JUnit injects a fresh empty directory for each test, so the repositories of one test never
     * see those of another.
     */
    @TempDir
    Path dir;

    /**
     * Minimal source entry over a repository: the component name makes the record's accessor
     * getSource(), and describe ignores the context and returns the repository root as text.
     */
    record Entry(Repository getSource) implements SourceEntry {
        @Override
        public String describe(DescriptionContext context) {
            return getSource.getRoot().toString();
        }
    }

    /**
     * Takes alternating path and content arguments, e.g. ("a.txt", "same", "b.txt", "same") writes
     * two files with equal content; an odd count throws ArrayIndexOutOfBoundsException at files[i
     * + 1]. Files are staged but not committed before the working copy is opened.
     */
    private Repository repository(String name, String... files) throws Exception {
        TestRepo repo = new TestRepo(dir.resolve(name));
        for (int i = 0; i < files.length; i += 2) {
            repo.write(files[i], files[i + 1]);
        }
        return repo.add(".").open().getWorkingCopy();
    }

    @Test
    void collectWithoutRelatedEntriesKeepsPrimaryDuplicates() throws Exception {
        Repository primary = repository("primary", "a.txt", "same", "b.txt", "same", "c.txt", "other");
        List<List> published = new ArrayList<>();
        Consumer<List> sink = published::add;

        // With no related entries, the sink first gets all three primary files, then only a.txt
        // and b.txt, which hold identical content; c.txt is unique and dropped, and the last list
        // is also returned.
        List files = RelatedFileCollector.collect(primary, context -> List.of(), new ResolveContext(), sink);

        assertEquals(List.of(List.of("a.txt", "b.txt", "c.txt"), List.of("a.txt", "b.txt")), published);
        assertEquals(List.of("a.txt", "b.txt"), files);
    }

    @Test
    void collectWithRelatedEntryKeepsFilesWithAnIdenticalFileOnTheOtherSide() throws Exception {
        Repository primary = repository("primary", "a.txt", "only here", "b.txt", "shared");
        Repository related = repository("related", "r.txt", "shared", "s.txt", "only there");
        List<List> published = new ArrayList<>();
        RelatedFilesReceiver receiver = published::add;
        // Each published list passes through the receiver's setRelatedFiles before it reaches
        // published.
        Consumer<List> sink = receiver::setRelatedFiles;

        List files = RelatedFileCollector.collect(primary, context -> List.of(new Entry(related)), new ResolveContext(), sink);

        // Expected sequence: primary files, then related files appended, then a.txt dropped
        // because nothing on the related side matches it, then s.txt dropped; b.txt and r.txt both
        // hold "shared" and survive.
        assertEquals(List.of(
                List.of("a.txt", "b.txt"),
                List.of("a.txt", "b.txt", "../related/r.txt", "../related/s.txt"),
                List.of("b.txt", "../related/r.txt", "../related/s.txt"),
                List.of("b.txt", "../related/r.txt")), published);
        assertEquals(published.getLast(), files);
    }

    @Test
    void resolveRelatedAppendsRelatedFilesInOrderAndLeavesTheResultAlone() throws Exception {
        Repository primary = repository("primary", "a.txt", "a");
        Repository related = repository("related", "r.txt", "r");
        ChangeResolver resolver = new ChangeResolver();
        ResolveResult existing = resolver.resolve(primary, ResolveStrategy.PRIMARY, new ResolveContext());

        // The same entry is passed twice: merged lists r.txt twice, yet the related graph ends
        // with one node, and existing keeps its own single file.
        ResolveResult merged = resolver.resolveRelated(existing, List.of(new Entry(related), new Entry(related)), new ResolveContext());

        Path r = related.getRoot().resolve("r.txt");
        assertEquals(List.of(primary.getRoot().resolve("a.txt")), existing.files());
        assertEquals(List.of(primary.getRoot().resolve("a.txt"), r, r), merged.files());
        assertEquals(existing.primaryGraph().nodes(), merged.primaryGraph().nodes());
        assertEquals(1, merged.relatedGraph().nodes().size());
    }

    @Test
    void wrongArgumentsFail() throws Exception {
        Repository primary = repository("primary", "a.txt", "a");
        ChangeResolver resolver = new ChangeResolver();
        ResolveResult existing = resolver.resolve(primary, ResolveStrategy.PRIMARY, new ResolveContext());

        // Messages give the zero-based position of the null parameter, so primary is argument 0
        // and the sink is argument 3.
        assertEquals("Argument 0 for @NotNull parameter must not be null", assertThrows(IllegalArgumentException.class,
                () -> RelatedFileCollector.collect(null, context -> List.of(), new ResolveContext(), list -> {})).getMessage());
        assertEquals("Argument 3 for @NotNull parameter must not be null", assertThrows(IllegalArgumentException.class,
                () -> RelatedFileCollector.collect(primary, context -> List.of(), new ResolveContext(), null)).getMessage());
        assertEquals("Argument 1 for @NotNull parameter must not be null", assertThrows(IllegalArgumentException.class,
                () -> resolver.resolve(primary, null, new ResolveContext())).getMessage());
        assertEquals("Argument 2 for @NotNull parameter must not be null", assertThrows(IllegalArgumentException.class,
                () -> resolver.resolveRelated(existing, List.of(), null)).getMessage());
        // The list of strings is accepted at compile time, so the wrong element type only shows up
        // at run time as ClassCastException.
        assertThrows(ClassCastException.class, () -> resolver.resolveRelated(existing, List.of("not an entry"), new ResolveContext()));
    }
}
