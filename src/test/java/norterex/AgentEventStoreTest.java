/*
 * Tests AgentEventStore against temporary session folders, where each run is logged to its own
 * numbered JSONL file. Loads rebuild the run list, the conversation and the output from those
 * files. Requests, steering prompts and model-option merging are checked as well. So are a torn
 * final record, leftover temp files, an unknown backend, and the _DELETE_PENDING marker that
 * silences writes and empties loads.
 */
package norterex;

import static norterex.OutputChannel.STDERR;
import static norterex.OutputChannel.STDOUT;
import static norterex.RunState.COMPLETED;
import static norterex.RunState.RUNNING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentEventStoreTest {

    /**
     * Backend whose single method returns "agent". The registry holds only this backend, which is
     * what lets logs written through it load again.
     */
    private static final AgentBackend BACKEND = () -> "agent";
    private static final AgentBackendRegistry REGISTRY = new AgentBackendRegistry(List.of(BACKEND));
    /**
     * The first two model options are null and the last two are set, so the merge test can show
     * which fields the defaults fill.
     */
    private static final AgentRequest REQUEST = new AgentRequest("fix it", "agent", new AgentModelOptions(null, null, "fast", 1000));
    /**
     * An empty rule list never rejects a line, so a scan with this predicate reads the whole run.
     */
    private static final EventPredicate KEEP_ALL = line -> new FilterResult(List.of());

    @Test
    void recordsRunsAndReadsThemBack(@TempDir Path root) throws IOException {
        Path session = root.resolve("session");
        FileLockManager lock = new FileLockManager();
        // Both runs share one lock manager, and the update finishes the first run before the
        // second opens.
        AgentEventStore.AgentEventLog first = AgentEventStore.openLog(request(session, 0, RUNNING), lock);
        first.append(line(1, STDOUT, "old"));
        // The helper gives non-running requests exit code 0, which the manifest reports back.
        first.update(request(session, 0, COMPLETED));
        AgentEventStore.AgentEventLog second = AgentEventStore.openLog(request(session, 1, RUNNING), lock);
        for (int seq = 1; seq <= 4; seq++) {
            second.append(line(seq, seq == 2 ? STDERR : STDOUT, "l" + seq));
        }

        StoreFolder store = StoreFiles.sessionFolder(session);
        AgentRunSnapshot snapshot = AgentEventStore.loadRunSnapshot(store, REGISTRY);
        List<AgentRunRecord> runs = snapshot.runs();
        assertEquals(List.of("run-0000.jsonl", "run-0001.jsonl"), runs.stream().map(AgentRunRecord::file).toList());
        assertEquals(List.of(COMPLETED, RUNNING), runs.stream().map(AgentRunRecord::state).toList());
        assertEquals(0, runs.getFirst().exitCode());
        // The request stored the id in upper-case hex, yet it reads back equal to the lower-case
        // form.
        assertEquals(List.of(new CommitId("ab".repeat(20))), runs.getFirst().targetCommits());
        // The conversation id is the session folder's name, and the prompt is the second run's
        // "p1".
        assertEquals("session", snapshot.conversation().conversationId());
        assertEquals("p1", snapshot.conversation().prompt());

        AgentRunRecord run = runs.getLast();
        // A filter returning null drops the line, so stderr's l2 goes and l1, l3 and l4 remain.
        List<OutputLine> output = AgentEventStore.loadRunOutput(store, run, line -> line.channel() == STDERR ? null : line);
        assertEquals(List.of("l1", "l3", "l4"), output.stream().map(OutputLine::text).toList());
        assertEquals(line(3, STDOUT, "l3"), output.get(1));

        // the scan stops at the first line the predicate rejects and keeps it
        HistoricOutput tail = AgentEventStore.loadHistoricOutput(store, run,
            scanner(line -> new FilterResult(line.text().equals("l2") ? List.of(new OutputRule(Set.of())) : List.of())));
        // Only the tail from l2 on is kept; l1, before the stop, is left out, and outputOmitted
        // reports that.
        assertEquals(List.of("l2", "l3", "l4"), tail.lines().stream().map(OutputLine::text).toList());
        assertTrue(tail.outputOmitted());
    }

    @Test
    void savesLoadsAndClearsCommittedRequest(@TempDir Path root) throws IOException {
        // Saving under the backend id "agent" makes the request loadable by either method, while
        // another id finds nothing.
        AgentEventStore.saveRequest(root, "agent", REQUEST);
        assertEquals(REQUEST, AgentEventStore.loadRequest(root, "agent"));
        assertEquals(REQUEST, AgentEventStore.loadRequestFrom(root, "agent"));
        assertNull(AgentEventStore.loadRequest(root, "other"));

        // Saving null removes the stored request.
        AgentEventStore.saveRequest(root, "agent", null);
        assertNull(AgentEventStore.loadRequest(root, "agent"));
    }

    @Test
    void persistsRequestAndSteeringPromptsInSessionFolder(@TempDir Path root) throws IOException {
        StoreFolder folder = StoreFiles.backendFolder(root, "agent");
        // The backend folder is created before anything is persisted into it.
        folder.createDirectories();
        AgentEventStore.persistRequest(folder, REQUEST);
        assertEquals(REQUEST, AgentEventStore.loadRequestFrom(root, "agent"));
        AgentEventStore.persistRequest(folder, null);
        assertNull(AgentEventStore.loadRequestFrom(root, "agent"));

        AgentEventStore.addSteeringPrompt(folder, "first");
        AgentEventStore.addSteeringPrompt(folder, "second");
        // Prompts come back newest first.
        assertEquals(List.of("second", "first"), AgentEventStore.loadSteeringPrompts(root, "agent"));
    }

    @Test
    void mergesRequestWithDefaults() {
        AgentDefaults defaults = new AgentDefaults("model", "high", "standard");
        // With no request, the result has an empty prompt, the backend's id and the defaults, with
        // the fourth option left null.
        assertEquals(new AgentRequest("", "agent", new AgentModelOptions("model", "high", "standard", null)),
            AgentEventStore.mergeRequest(null, BACKEND, defaults));
        // For the same backend, the null fields take "model" and "high" from the defaults, while
        // "fast" and 1000 are kept.
        assertEquals(new AgentRequest("fix it", "agent", new AgentModelOptions("model", "high", "fast", 1000)),
            AgentEventStore.mergeRequest(REQUEST, BACKEND, defaults));
        // For another backend, the defaults replace the request's options wholesale, while its
        // prompt is kept.
        assertEquals(new AgentRequest("fix it", "other", defaults.defaultModelOptions()),
            AgentEventStore.mergeRequest(REQUEST, () -> "other", defaults));
    }

    @Test
    void toleratesOnlyTornLastRecordAndRemovesLeftoverTempFiles(@TempDir Path root) throws IOException {
        AgentEventStore.AgentEventLog log = AgentEventStore.openLog(request(root, 0, RUNNING), new FileLockManager());
        log.append(line(1, STDOUT, "a"));
        log.append(line(2, STDOUT, "b"));
        StoreFolder store = StoreFiles.sessionFolder(root);
        // A half-written manifest temp file is left over, and loading the snapshot deletes it.
        Files.writeString(root.resolve("runs.json.tmp"), "{\"ru");
        AgentRunRecord run = AgentEventStore.loadRunSnapshot(store, REGISTRY).runs().getFirst();
        assertFalse(Files.exists(root.resolve("runs.json.tmp")));

        Path file = root.resolve(run.file());
        List<String> records = Files.readAllLines(file);
        // An unterminated partial record after the last full one is ignored, so both lines still
        // load.
        Files.writeString(file, String.join("\n", records) + "\n{\"type\":\"stream.li");
        assertEquals(2, AgentEventStore.loadRunOutput(store, run, line -> line).size());
        assertEquals(2, AgentEventStore.loadHistoricOutput(store, run, scanner(KEEP_ALL)).lines().size());

        // An invalid record between two good ones is not tolerated, and both loaders throw
        // IOException.
        Files.writeString(file, records.get(0) + "\n{}\n" + records.get(1) + "\n");
        assertThrows(IOException.class, () -> AgentEventStore.loadRunOutput(store, run, line -> line));
        assertThrows(IOException.class, () -> AgentEventStore.loadHistoricOutput(store, run, scanner(KEEP_ALL)));
    }

    @Test
    void unknownBackendFailsManifestButNotOverview(@TempDir Path root) throws IOException {
        AgentEventStore.openLog(request(root, 0, RUNNING), new FileLockManager());
        StoreFolder store = StoreFiles.sessionFolder(root);
        AgentBackendRegistry other = new AgentBackendRegistry(List.of(() -> "other"));
        // For a run whose backend the registry lacks, the overview loads as null but the full
        // snapshot throws.
        assertNull(AgentEventStore.loadConversation(store, other));
        assertThrows(IOException.class, () -> AgentEventStore.loadRunSnapshot(store, other));
    }

    @Test
    void pendingDeleteEmptiesLoadsAndSkipsWrites(@TempDir Path root) throws IOException {
        AgentEventStore.AgentEventLog log = AgentEventStore.openLog(request(root, 0, RUNNING), new FileLockManager());
        log.append(line(1, STDOUT, "a"));
        StoreFolder store = StoreFiles.sessionFolder(root);
        AgentRunRecord run = AgentEventStore.loadRunSnapshot(store, REGISTRY).runs().getFirst();

        // While the marker exists, the append, update, request and steering writes below are
        // skipped.
        Path marker = Files.createFile(root.resolve("_DELETE_PENDING"));
        log.append(line(2, STDOUT, "b"));
        log.update(request(root, 0, COMPLETED));
        AgentEventStore.persistRequest(store, REQUEST);
        AgentEventStore.addSteeringPrompt(store, "steer");
        // Every load reports nothing: the snapshot and conversation are null and the output is
        // empty.
        assertNull(AgentEventStore.loadRunSnapshot(store, REGISTRY));
        assertNull(AgentEventStore.loadConversation(store, REGISTRY));
        assertEquals(List.of(), AgentEventStore.loadRunOutput(store, run, line -> line));
        assertEquals(new HistoricOutput(List.of(), false), AgentEventStore.loadHistoricOutput(store, run, scanner(KEEP_ALL)));

        Files.delete(marker);
        // With the marker gone, only the line written before it is present and the run is still
        // RUNNING. The skipped writes left no prompt.json or steering.json.
        assertEquals(1, AgentEventStore.loadRunOutput(store, run, line -> line).size());
        assertEquals(RUNNING, AgentEventStore.loadConversation(store, REGISTRY).state());
        assertFalse(Files.exists(root.resolve("prompt.json")));
        assertFalse(Files.exists(root.resolve("steering.json")));
    }

    @Test
    void refusesBlankSteeringPromptAndMismatchedBackend(@TempDir Path root) {
        StoreFolder missing = StoreFiles.sessionFolder(root.resolve("missing"));
        // A whitespace-only prompt is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AgentEventStore.addSteeringPrompt(missing, " "));
        // REQUEST names backend "agent", so saving it under "other" is refused.
        assertThrows(IllegalStateException.class, () -> AgentEventStore.saveRequest(null, "other", REQUEST));
    }

    /**
     * Builds a run request whose prompt is "p" plus the index and whose target is one upper-case
     * commit id. Its exit code is null while running and 0 otherwise.
     */
    private static AgentRunRequest request(Path session, int promptIndex, RunState state) {
        return new AgentRunRequest(session, promptIndex, "p" + promptIndex, "rendered", session, List.of("agent", "run"),
            BACKEND, new AgentModelOptions("model", null, null, null), "sid", ProviderKind.parse("local"), false,
            List.of(new CommitId("AB".repeat(20))), state, null, state == RUNNING ? null : 0);
    }

    private static OutputLine line(long sequence, OutputChannel channel, String text) {
        // The timestamp is 1000 plus the sequence, so equal arguments give equal lines.
        return new OutputLine(sequence, 0, channel, text, 1000 + sequence);
    }

    private static OutputScanner scanner(EventPredicate predicate) {
        // Scanner that returns the given predicate for any session id and passes output through
        // unchanged.
        return new OutputScanner() {
            @Override
            public EventPredicate predicateFor(String sessionId) {
                return predicate;
            }

            @Override
            public OutputFilter outputFilter() {
                return line -> line;
            }
        };
    }
}
