/*
 * Persists and restores an Agent session's storage as JSON text in a StoreFolder: the saved
 * request in prompt.json, steering prompts in steering.json, a run manifest in runs.json, a
 * conversation overview in overview.json, and one JSON-lines output file per run. Every static
 * loader first checks the session marker and the pending-delete file. It then checks the
 * pending-delete file again inside a StoreTransactions call and runs StoreRepair.repair before
 * reading. Every writer re-checks for pending deletion inside its transaction and holds a
 * FileLockManager lock while it writes. AgentEventLog is the write path for a live run: its
 * constructor empties the run file and records the run, append adds stream lines, and update
 * rewrites the manifest entry and the overview.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes the segmented Agent storage of a session: request, steering prompts,
 * run manifest, conversation overview and run output.
 */
public final class AgentEventStore {

    /**
     * Used only for debug messages: a skipped malformed output record, and an overview that names
     * a backend the registry does not know.
     */
    private static final LogChannel log = Logs.getLogger("norterex.agent.store");
    /**
     * Checked at the start of every loader and of persistRequest and addSteeringPrompt. When it is
     * absent, loaders return null or an empty result and those writers return without touching the
     * disk.
     */
    private static final StoreFileName sessionMarker = StoreFileName.ROOT;
    /**
     * Holds one conversation object. AgentEventLog.saveRun rewrites it whole from the most
     * recently saved run.
     */
    static final StoreFileName overviewFile = StoreFileName.of("overview.json");
    /**
     * Holds an object whose runs array lists one record per run file. It is read and rewritten
     * whole on every save.
     */
    static final StoreFileName runsFile = StoreFileName.of("runs.json");
    /**
     * Holds a single request object. Clearing a request deletes this file instead of writing an
     * empty object.
     */
    private static final StoreFileName promptFile = StoreFileName.of("prompt.json");
    /**
     * Holds an object whose prompts array lists the steering texts, newest first.
     */
    private static final StoreFileName steeringFile = StoreFileName.of("steering.json");
    /**
     * While this file exists, every loader returns null or empty and every writer returns without
     * writing. Its presence is tested before and again inside each transaction.
     */
    static final StoreFileName pendingDeleteFile = StoreFileName.of("_DELETE_PENDING");

    /**
     * Opens the segmented event log for one prepared Agent run.
     *
     * @param runRequest prepared run whose session root stores the Agent storage
     * @param lock lock manager for the storage
     * @return event log writer for the prepared run
     * @throws IOException if the run has no session root path or on storage failure
     */
    @NotNull
    public static AgentEventLog openLog(@NotNull AgentRunRequest runRequest, @NotNull FileLockManager lock)
            throws IOException {
        // Only the session root of the request is used to locate storage. The folder is created
        // before the log exists, because the constructor immediately writes the run file and the
        // manifest into it.
        Path sessionRootPath = runRequest.sessionRootPath();
        if (sessionRootPath == null) {
            throw new IOException("Agent event log requires a session root path.");
        }
        StoreFolder store = StoreFiles.sessionFolder(sessionRootPath);
        store.createDirectories();
        return new AgentEventLog(store, runRequest, lock);
    }

    /**
     * Loads the persisted request for a committed storage root.
     *
     * @param committedRootPath committed storage root path
     * @param selectedBackend backend id requested by the caller
     * @return persisted request, or {@code null}
     * @throws IOException when persisted request data cannot be read
     */
    @Nullable
    public static AgentRequest loadRequest(@Nullable Path committedRootPath, @NotNull String selectedBackend)
            throws IOException {
        // A null root means there is no committed storage, so null is returned without touching
        // the disk. Otherwise the backend's committed folder is read by the private loadRequest
        // overload.
        return committedRootPath != null
            ? loadRequest(StoreFiles.committedFolder(committedRootPath, selectedBackend))
            : null;
    }

    /**
     * Saves or clears the reusable request for a committed storage root.
     *
     * @param committedRootPath committed storage root path
     * @param selectedBackend backend id for the reusable request
     * @param request merged request to save, or {@code null} to clear it
     * @throws IOException on storage failure
     */
    public static void saveRequest(@Nullable Path committedRootPath,
                                   @NotNull String selectedBackend,
                                   @Nullable AgentRequest request)
            throws IOException {
        // The target folder is chosen from selectedBackend, so a non-null request must carry the
        // same backend id. A mismatch fails Preconditions.checkState before anything is written.
        if (request != null) {
            Preconditions.checkState(selectedBackend.equals(request.backendId()));
        }
        // With no committed root, both saving and clearing are skipped silently.
        if (committedRootPath != null) {
            updateRequest(StoreFiles.committedFolder(committedRootPath, selectedBackend), request);
        }
    }

    /**
     * Loads the persisted request for a session storage root.
     *
     * @param sessionRootPath session storage root path
     * @param selectedBackend backend id requested by the caller
     * @return persisted request, or {@code null}
     * @throws IOException when persisted request data cannot be read
     */
    @Nullable
    public static AgentRequest loadRequestFrom(@Nullable Path sessionRootPath, @NotNull String selectedBackend)
            throws IOException {
        // Reads the backend folder under the session root rather than the committed folder used by
        // loadRequest. A null root gives null.
        return sessionRootPath != null ? loadRequest(StoreFiles.backendFolder(sessionRootPath, selectedBackend)) : null;
    }

    /**
     * Loads the steering prompts for a storage root.
     *
     * @param committedRootPath storage root path
     * @param selectedBackend backend whose prompts should be restored
     * @return steering prompts, or an empty list
     * @throws IOException when persisted data cannot be read
     */
    @NotNull
    public static List loadSteeringPrompts(@Nullable Path committedRootPath,
                                              @NotNull String selectedBackend)
            throws IOException {
        // A null root gives an immutable empty list without any disk access.
        return committedRootPath != null
            ? loadSteeringPrompts(StoreFiles.backendFolder(committedRootPath, selectedBackend))
            : List.of();
    }

    /**
     * Merges a persisted request with current backend defaults.
     *
     * @param request persisted request, or {@code null}
     * @param backend backend the request is for
     * @param defaults defaults to fill omitted model fields with
     * @return backend-complete request
     */
    @NotNull
    public static AgentRequest mergeRequest(@Nullable AgentRequest request,
                                            @NotNull AgentBackend backend,
                                            @NotNull AgentDefaults defaults) {
        // With nothing persisted, the result has an empty prompt, the given backend's id and the
        // default model options.
        if (request == null) {
            return new AgentRequest("", backend.id(), defaults.defaultModelOptions());
        }
        // A request saved for another backend keeps its prompt text, but its model options are
        // replaced by the current backend's defaults.
        if (!request.backendId().equals(backend.id())) {
            return new AgentRequest(request.prompt(),
                backend.id(),
                defaults.defaultModelOptions());
        }

        // For the same backend each option is merged on its own. For example, a persisted model of
        // null with default model m yields m, while a persisted model is kept. Effort and tier
        // pass through the defaults' resolve methods, and contextWindow is kept exactly as
        // persisted, null included.
        AgentModelOptions selection = request.modelOptions();
        return new AgentRequest(request.prompt(),
            backend.id(),
            new AgentModelOptions(Objects.requireNonNullElse(selection.model(), defaults.defaultModel()),
                defaults.resolveReasoningEffort(selection.reasoningEffort()),
                defaults.resolveServiceTier(selection.serviceTier()),
                selection.contextWindow()));
    }

    /**
     * Stores or clears the request in a session.
     *
     * @param sessionDirectory session storage root
     * @param request request to persist, or {@code null} to clear it
     * @throws IOException on storage failure
     */
    public static void persistRequest(@NotNull StoreFolder sessionDirectory,
                                      @Nullable AgentRequest request)
            throws IOException {
        // Without the session marker nothing is written. Unlike updateRequest, this method never
        // creates the folder.
        if (!sessionDirectory.isDirectory(sessionMarker)) {
            return;
        }
        FileLockManager lock = new FileLockManager();
        // The pending-delete test is repeated inside the transaction, so a deletion marked after
        // the outer check still stops the write.
        StoreTransactions.run(sessionDirectory, () -> {
            if (sessionDirectory.exists(pendingDeleteFile)) {
                return;
            }
            // Clearing when no prompt file exists does nothing and does not take the lock.
            if (request == null && !sessionDirectory.exists(promptFile)) {
                return;
            }
            // The lock covers only the delete or write, and try-with-resources releases it even
            // when writing throws.
            try (FileLockHandle ignored = lock.lock(sessionDirectory)) {
                if (request == null) {
                    sessionDirectory.delete(promptFile);
                } else {
                    writeRequest(sessionDirectory, request);
                }
            }
        });
    }

    /**
     * Adds one steering prompt at the front of a session's prompt list.
     *
     * @param sessionDirectory session storage root
     * @param prompt submitted text
     * @throws IOException on storage failure
     */
    public static void addSteeringPrompt(@NotNull StoreFolder sessionDirectory,
                                         @NotNull String prompt)
            throws IOException {
        // A blank prompt such as "   " fails checkState before any disk access.
        Preconditions.checkState(!prompt.isBlank());
        if (!sessionDirectory.isDirectory(sessionMarker)) {
            return;
        }
        FileLockManager lock = new FileLockManager();
        StoreTransactions.run(sessionDirectory, () -> {
            if (sessionDirectory.exists(pendingDeleteFile)) {
                return;
            }
            try (FileLockHandle ignored = lock.lock(sessionDirectory)) {
                // parseSteeringPrompts returns an immutable copy, so it is wrapped in an ArrayList
                // to allow addFirst. A missing file starts an empty list. A malformed
                // steering.json throws here, and nothing is written.
                List prompts = sessionDirectory.isFile(steeringFile)
                    ? new ArrayList<>(parseSteeringPrompts(parseJsonObject(sessionDirectory.readString(steeringFile, StandardCharsets.UTF_8))))
                    : new ArrayList<>();
                // Newest first: an existing list [b, a] plus c becomes [c, b, a], and the whole
                // list is then rewritten.
                prompts.addFirst(prompt);
                writeSteering(sessionDirectory, prompts);
            }
        });
    }

    /**
     * Returns the manifest's runs with a conversation overview, or null when the session is
     * missing or pending deletion, runs.json is absent, or the manifest lists no runs. The
     * overview comes from overview.json when that file parses to a conversation. When the file is
     * absent or names an unknown backend, the overview is built from the last manifest entry,
     * keyed by the normalized folder name and stamped with that run's timestamp.
     */
    @Nullable
    static AgentRunSnapshot loadRunSnapshot(@NotNull StoreFolder storeFolder,
                                            @NotNull AgentBackendRegistry registry)
            throws IOException {
        if (!storeFolder.exists(sessionMarker) || storeFolder.exists(pendingDeleteFile)) {
            return null;
        }

        return StoreTransactions.call(storeFolder, () -> {
            if (storeFolder.exists(pendingDeleteFile)) {
                return null;
            }
            StoreRepair.repair(storeFolder);
            if (!storeFolder.isFile(runsFile)) {
                return null;
            }

            // parseRuns throws through SneakyThrows on a malformed manifest or an unknown backend,
            // so a bad manifest fails the whole load instead of yielding null.
            List runs = parseRuns(storeFolder, runsFile, registry);
            if (runs.isEmpty()) {
                return null;
            }
            AgentConversation conversation = loadConversation(storeFolder, registry);
            return new AgentRunSnapshot(conversation != null
                ? conversation
                : toConversation(toSessionKey(storeFolder.path()), (AgentRunRecord) runs.getLast()), runs);
        });
    }

    /**
     * Reads the run's output file forward and returns, in file order and as an immutable list,
     * each parsed line for which outputFilter.filter returns non-null. Returns an empty list when
     * the session or the run file is missing, or deletion is pending.
     */
    @NotNull
    static List loadRunOutput(@NotNull StoreFolder storeFolder,
                                         @NotNull AgentRunRecord run,
                                         @NotNull OutputFilter outputFilter)
            throws IOException {
        if (!storeFolder.exists(sessionMarker) || storeFolder.exists(pendingDeleteFile)) {
            return List.of();
        }

        List output = StoreTransactions.call(storeFolder, () -> {
            if (storeFolder.exists(pendingDeleteFile)) {
                return List.of();
            }
            StoreRepair.repair(storeFolder);
            StoreFileName outputFile = StoreFileName.of(run.file());
            if (!storeFolder.isFile(outputFile)) {
                return List.of();
            }
            long startedAt = Timings.start();
            List retained = new ArrayList<>();
            int totalLineCount = 0;
            long totalCharacterCount = 0L;
            try (BufferedReader reader = storeFolder.newBufferedReader(outputFile, StandardCharsets.UTF_8)) {
                String line = reader.readLine();
                while (line != null) {
                    totalLineCount++;
                    totalCharacterCount += line.length();
                    try {
                        // A blank line, a non-object, a wrong type value or a missing field all
                        // raise IOException, from parseJsonObject through SneakyThrows or from
                        // parseStreamLine. Each of these reaches the catch below.
                        OutputLine outputLine = outputFilter.filter(parseStreamLine(parseJsonObject(line), line));
                        if (outputLine != null) {
                            retained.add(outputLine);
                        }
                    } catch (IOException exception) {
                        // only a malformed record at the end of the file is tolerated
                        if (hasMoreContent(reader)) {
                            // Reached when a non-blank line follows the bad record. hasMoreContent
                            // has already consumed the rest of the reader, but the method exits
                            // either way.
                            throw exception;
                        }
                        // The logged number is the 1-based position of the malformed line, because
                        // the line was counted before it was parsed.
                        log.debug("Ignoring malformed Agent output record in " + outputFile + " at line " + totalLineCount, exception);
                        break;
                    }
                    line = reader.readLine();
                }
            }
            // Reported only when reading finishes without throwing. storedLines counts every line
            // read, including a skipped malformed last one, while retainedLines counts only the
            // lines the filter kept.
            Timings.report(startedAt,
                "store.load-output-lines",
                "file=" + outputFile.name() + " storedLines=" + totalLineCount + " retainedLines=" + retained.size()
                    + " storedCharacters=" + totalCharacterCount);
            return List.copyOf(retained);
        });
        // A null result from the transaction becomes an empty list, so callers never receive null.
        return output != null ? output : List.of();
    }

    /**
     * Loads the retained end of a persisted historic output file in chronological order.
     *
     * <p>The run file is read backward until a line is no longer accepted by the retention
     * predicate of the run's session.</p>
     */
    @NotNull
    static HistoricOutput loadHistoricOutput(@NotNull StoreFolder storeFolder,
                                             @NotNull AgentRunRecord run,
                                             @NotNull OutputScanner retainedTail)
            throws IOException {
        // Returns no lines, with outputOmitted false, when the session is missing or pending
        // deletion. The same empty result is returned inside the transaction when the run file
        // does not exist.
        if (!storeFolder.exists(sessionMarker) || storeFolder.exists(pendingDeleteFile)) {
            return new HistoricOutput(List.of(), false);
        }

        HistoricOutput output = StoreTransactions.call(storeFolder, () -> {
            if (storeFolder.exists(pendingDeleteFile)) {
                return new HistoricOutput(List.of(), false);
            }
            StoreRepair.repair(storeFolder);
            StoreFileName outputFile = StoreFileName.of(run.file());
            if (!storeFolder.isFile(outputFile)) {
                return new HistoricOutput(List.of(), false);
            }
            long startedAt = Timings.start();
            List candidates = new ArrayList<>();
            int storedLineCount = 0;
            long scannedCharacterCount = 0L;
            boolean outputOmitted = false;
            boolean ignoredFinalPartialRecord = false;
            // The first line returned by the reader is the file's last line, which is why
            // candidates are reversed after the scan.
            try (FileChannel channel = storeFolder.openChannel(outputFile, StandardOpenOption.READ)) {
                ReverseLineReader reader = new ReverseLineReader(channel);
                String line = reader.readLine();
                while (line != null) {
                    storedLineCount++;
                    scannedCharacterCount += line.length();
                    OutputLine outputLine;
                    try {
                        outputLine = parseStreamLine(parseJsonObject(line), line);
                    } catch (IOException exception) {
                        // one malformed record at the end of the file is tolerated
                        if (!candidates.isEmpty() || ignoredFinalPartialRecord && !line.isBlank()) {
                            // Rethrown when a record has already been accepted, even for a blank
                            // line, or when a second non-blank malformed line follows an earlier
                            // one. Blank lines before the first good record are skipped.
                            throw exception;
                        }
                        if (!line.isBlank()) {
                            // The flag allows only one non-blank partial record at the end. Blank
                            // lines never set it.
                            ignoredFinalPartialRecord = true;
                            log.debug("Ignoring malformed Agent output record at the end of " + outputFile, exception);
                        }
                        line = reader.readLine();
                        continue;
                    }
                    // The line is added before the predicate test, so the first line that fails
                    // the predicate is still returned as the oldest candidate.
                    candidates.add(outputLine);
                    // The predicate is fetched for the run's session id on every line. The first
                    // line that does not pass ends the backward scan.
                    if (!passesFilter(outputLine, retainedTail.predicateFor(run.sessionId()), ScanDirection.BACKWARD)) {
                        // True only when earlier lines remain unread. If the failing line is the
                        // file's first line, nothing was left out.
                        outputOmitted = reader.hasRemaining();
                        break;
                    }
                    line = reader.readLine();
                }
            }

            // Example: lines L1 to L5 with L5 truncated. L5 is skipped, L4 passes, L3 fails with
            // L1 and L2 still unread. candidates is then [L4, L3], becomes [L3, L4] here, and
            // outputOmitted is true.
            Collections.reverse(candidates);
            // The output filter runs after the reversal, in chronological order. It returns the
            // line to keep or null, so retainedLines can be fewer than scannedLines.
            OutputFilter outputFilter = retainedTail.outputFilter();
            List retained = new ArrayList<>(candidates.size());
            for (OutputLine candidate : (List<OutputLine>) candidates) {
                OutputLine filtered = outputFilter.filter(candidate);
                if (filtered != null) {
                    retained.add(filtered);
                }
            }
            Timings.report(startedAt,
                "store.load-historic-output-lines",
                "file=" + outputFile.name()
                    + " scannedLines=" + storedLineCount
                    + " retainedLines=" + retained.size()
                    + " scannedCharacters=" + scannedCharacterCount
                    + " outputOmitted=" + outputOmitted);
            return new HistoricOutput(retained, outputOmitted);
        });
        // A null transaction result becomes an empty output with outputOmitted false.
        return output != null ? output : new HistoricOutput(List.of(), false);
    }

    /**
     * Builds a conversation overview from a persisted run, stamped with the run's timestamp.
     *
     * @param sessionKey key of the session the run belongs to
     * @param run run supplying prompt, model, and execution context
     * @return conversation overview
     */
    @NotNull
    static AgentConversation toConversation(@NotNull String sessionKey, @NotNull AgentRunRecord run) {
        return toConversation(sessionKey, run, run.timestampMillis());
    }

    @NotNull
    @SneakyThrows
    static JSONObject parseJsonObject(@NotNull String line) {
        String trimmedLine = line.stripLeading();
        if (trimmedLine.isEmpty() || trimmedLine.charAt(0) != '{') {
            throw new IOException("Unexpected event log line (JSON object expected): " + line);
        }

        Object parsed;
        try {
            parsed = new JSONParser().parse(trimmedLine);
        } catch (ParseException exception) {
            throw new IOException("Failed to parse event log JSON: " + line, exception);
        }

        if (parsed instanceof JSONObject object) {
            return object;
        }

        throw new IOException("Unexpected event log object (JSON object expected): " + line);
    }

    /**
     * Zero-padded to at least four digits: index 7 gives run-0007.jsonl and 12345 gives
     * run-12345.jsonl. Locale.ROOT keeps the digits ASCII whatever the default locale is.
     */
    @NotNull
    static String runFileName(int promptIndex) {
        return "run-" + String.format(Locale.ROOT, "%04d", promptIndex) + ".jsonl";
    }

    /**
     * CREATE with TRUNCATE_EXISTING replaces the file contents whole, so no tail of an earlier,
     * longer JSON text can remain.
     */
    static void writeConversation(@NotNull StoreFolder folder,
                                    @NotNull StoreFileName fileName,
                                    @NotNull AgentConversation conversation) {
        folder.writeString(fileName, conversationToJson(conversation).toJSONString(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Writes the complete manifest, replacing the file contents the same way writeConversation
     * does.
     */
    static void writeRuns(@NotNull StoreFolder folder,
                            @NotNull StoreFileName fileName,
                            @NotNull List runs) {
        folder.writeString(fileName, runsToJson(runs).toJSONString(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Returns null instead of throwing when overview.json names a backend the registry does not
     * know, which lets loadRunSnapshot fall back to the last run. Other parse errors still throw.
     */
    @Nullable
    static AgentConversation loadConversation(@NotNull StoreFolder folder,
                                                @NotNull AgentBackendRegistry registry)
            throws IOException {
        if (!folder.exists(sessionMarker) || folder.exists(pendingDeleteFile)) {
            return null;
        }
        return StoreTransactions.call(folder, () -> {
            if (folder.exists(pendingDeleteFile)) {
                return null;
            }
            StoreRepair.repair(folder);
            if (!folder.isFile(overviewFile)) {
                return null;
            }
            return parseConversation(parseJsonObject(folder.readString(overviewFile, StandardCharsets.UTF_8)), registry);
        });
    }

    /**
     * Clearing needs the session marker and never creates anything. Saving creates the folder
     * first, so a first save into fresh storage succeeds.
     */
    private static void updateRequest(@NotNull StoreFolder sessionDirectory,
                                      @Nullable AgentRequest request)
            throws IOException {
        if (request == null && !sessionDirectory.isDirectory(sessionMarker)) {
            return;
        }
        if (request != null) {
            sessionDirectory.createDirectories();
        }
        FileLockManager lock = new FileLockManager();
        StoreTransactions.run(sessionDirectory, () -> {
            if (sessionDirectory.exists(pendingDeleteFile)) {
                return;
            }
            if (request == null && !sessionDirectory.exists(promptFile)) {
                return;
            }
            try (FileLockHandle ignored = lock.lock(sessionDirectory)) {
                if (request == null) {
                    // Returning here leaves the try-with-resources, so the lock is released before
                    // the transaction body ends.
                    sessionDirectory.delete(promptFile);
                    return;
                }
                writeRequest(sessionDirectory, request);
            }
        });
    }

    /**
     * Copies the run's fields into an overview but uses the given time instead of the run's own
     * timestamp. The session key becomes the conversation id.
     */
    @NotNull
    private static AgentConversation toConversation(@NotNull String sessionKey,
                                                    @NotNull AgentRunRecord run,
                                                    long timestampMillis) {
        return new AgentConversation(sessionKey,
            run.prompt(),
            run.backend(),
            run.modelOptions(),
            run.sessionId(),
            run.executionBranch(),
            run.managedWorktree(),
            run.targetCommits(),
            run.state(),
            timestampMillis);
    }

    /**
     * Reads prompt.json from the folder. Returns null when the marker is not a directory, deletion
     * is pending, the file is missing, or parseRequest finds no prompt or backend.
     */
    @Nullable
    private static AgentRequest loadRequest(@NotNull StoreFolder storeFolder) throws IOException {
        if (!storeFolder.isDirectory(sessionMarker) || storeFolder.exists(pendingDeleteFile)) {
            return null;
        }
        return StoreTransactions.call(storeFolder, () -> {
            if (storeFolder.exists(pendingDeleteFile)) {
                return null;
            }
            StoreRepair.repair(storeFolder);
            if (!storeFolder.isFile(promptFile)) {
                return null;
            }
            return parseRequest(parseJsonObject(storeFolder.readString(promptFile, StandardCharsets.UTF_8)));
        });
    }

    /**
     * Returns an immutable empty list when the folder is not a session, deletion is pending or
     * steering.json is missing. Any null from the transaction is also turned into an empty list.
     */
    @NotNull
    private static List loadSteeringPrompts(@NotNull StoreFolder storeFolder) throws IOException {
        if (!storeFolder.isDirectory(sessionMarker) || storeFolder.exists(pendingDeleteFile)) {
            return List.of();
        }
        List prompts = StoreTransactions.call(storeFolder, () -> {
            if (storeFolder.exists(pendingDeleteFile)) {
                return List.of();
            }
            StoreRepair.repair(storeFolder);
            if (!storeFolder.isFile(steeringFile)) {
                return List.of();
            }
            return parseSteeringPrompts(parseJsonObject(storeFolder.readString(steeringFile, StandardCharsets.UTF_8)));
        });
        return prompts != null ? prompts : List.of();
    }

    /**
     * Only the last path element is used after normalization, so two session folders with the same
     * name under different parents get the same key.
     */
    @NotNull
    private static String toSessionKey(@NotNull Path sessionRootPath) {
        return FileNameNormalizer.normalize(sessionRootPath.getFileName().toString());
    }

    /**
     * Requires a runs array whose every element is an object naming a backend the registry knows.
     * Any other element, or an unknown backend, throws IOException through SneakyThrows. An empty
     * array yields an empty immutable list, which loadRunSnapshot treats as no snapshot.
     */
    @NotNull
    @SneakyThrows
    private static List parseRuns(@NotNull StoreFolder storeFolder,
                                         @NotNull StoreFileName fileName,
                                         @NotNull AgentBackendRegistry registry) {
        JSONObject root = parseJsonObject(storeFolder.readString(fileName, StandardCharsets.UTF_8));
        JSONArray runsJson = JsonFields.required(root, "runs", JSONArray.class);
        List runs = new ArrayList<>(runsJson.size());
        for (Object value : runsJson) {
            if (value instanceof JSONObject runObject) {
                runs.add(parseRun(runObject, registry));
            } else {
                throw new IOException("Invalid run manifest entry: " + value);
            }
        }
        return List.copyOf(runs);
    }

    /**
     * Consumes lines until it finds a non-blank one or reaches the end. The reader is left past
     * that line, so this is only called just before the read loop ends.
     */
    private static boolean hasMoreContent(@NotNull BufferedReader reader) throws IOException {
        String nextLine = reader.readLine();
        while (nextLine != null) {
            if (!nextLine.isBlank()) {
                return true;
            }
            nextLine = reader.readLine();
        }
        return false;
    }

    /**
     * Needs both prompt and backend and returns null if either is absent, so a partial prompt.json
     * reads as no request. All four model fields are optional, and context_window must fit an int.
     */
    @Nullable
    private static AgentRequest parseRequest(@NotNull JSONObject root) {
        String prompt = JsonFields.optional(root, "prompt", String.class);
        String agentId = JsonFields.optional(root, "backend", String.class);
        if (prompt == null || agentId == null) {
            return null;
        }
        return new AgentRequest(prompt,
                agentId,
                new AgentModelOptions(JsonFields.optional(root, "model", String.class),
                        JsonFields.optional(root, "reasoning_effort", String.class),
                        JsonFields.optional(root, "service_tier", String.class),
                        readOptionalInt(root, "context_window")));
    }

    @NotNull
    @SneakyThrows
    private static List parseSteeringPrompts(@NotNull JSONObject root) {
        JSONArray values = JsonFields.optional(root, "prompts", JSONArray.class);
        if (values == null) {
            return List.of();
        }
        List prompts = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof String prompt) {
                prompts.add(prompt);
            } else {
                throw new IOException("Invalid steering prompt: " + value);
            }
        }
        return List.copyOf(prompts);
    }

    /**
     * Any channel other than STDOUT is written as stderr, and parseStreamLine reads any stream
     * value other than stderr as stdout. Both known channels therefore round-trip. The keys must
     * match those parseStreamLine requires.
     */
    @NotNull
    private static JSONObject streamLineToJson(@NotNull OutputLine outputLine,
                                               long capturedAtMillis) {
        JSONObject line = new JSONObject();
        line.put("type", "stream.line");
        line.put("seq", outputLine.sequence());
        line.put("prompt_index", outputLine.promptIndex());
        line.put("stream",
            outputLine.channel() == OutputChannel.STDOUT ? "stdout" : "stderr");
        line.put("line", outputLine.text());
        line.put("timestamp_millis", capturedAtMillis);
        return line;
    }

    /**
     * Null model options are written as JSON null. parseRequest reads all four with
     * JsonFields.optional.
     */
    @NotNull
    private static JSONObject requestToJson(@NotNull AgentRequest request) {
        JSONObject root = new JSONObject();
        root.put("prompt", request.prompt());
        root.put("backend", request.backendId());
        root.put("model", request.modelOptions().model());
        root.put("reasoning_effort", request.modelOptions().reasoningEffort());
        root.put("service_tier", request.modelOptions().serviceTier());
        root.put("context_window", request.modelOptions().contextWindow());
        return root;
    }

    /**
     * Copies the prompts in list order, so the newest-first order from addSteeringPrompt is
     * preserved on disk.
     */
    @NotNull
    private static JSONObject steeringToJson(@NotNull List prompts) {
        JSONObject root = new JSONObject();
        JSONArray promptArray = new JSONArray();
        promptArray.addAll(prompts);
        root.put("prompts", promptArray);
        return root;
    }

    /**
     * Called only with the lock held, from persistRequest and updateRequest.
     */
    private static void writeRequest(@NotNull StoreFolder sessionDirectory, @NotNull AgentRequest request) {
        sessionDirectory.writeString(promptFile, requestToJson(request).toJSONString(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static void writeSteering(@NotNull StoreFolder sessionDirectory, @NotNull List prompts) {
        sessionDirectory.writeString(steeringFile, steeringToJson(prompts).toJSONString(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Keys and state strings mirror parseConversation. agent_type stores the backend id, which the
     * registry resolves back to a backend on load.
     */
    @NotNull
    private static JSONObject conversationToJson(@NotNull AgentConversation conversation) {
        JSONObject root = new JSONObject();
        JSONArray targetCommits = new JSONArray();
        targetCommits.addAll(conversation.targetCommits().stream().map(CommitId::asString).toList());
        root.put("conversation_id", conversation.conversationId());
        root.put("prompt", conversation.prompt());
        root.put("agent_type", conversation.backend().id());
        root.put("model", conversation.modelOptions().model());
        root.put("reasoning_effort", conversation.modelOptions().reasoningEffort());
        root.put("service_tier", conversation.modelOptions().serviceTier());
        root.put("context_window", conversation.modelOptions().contextWindow());
        root.put("session_id", conversation.sessionId());
        root.put("agent_execution_branch", conversation.executionBranch().asString());
        root.put("managed_worktree", conversation.managedWorktree());
        root.put("target_commits", targetCommits);
        root.put("state", runStateToString(conversation.state()));
        root.put("timestamp_millis", conversation.timestampMillis());
        return root;
    }

    /**
     * Keeps manifest order, so entries appear in the order saveRun first added them.
     */
    @NotNull
    private static JSONObject runsToJson(@NotNull List<AgentRunRecord> runs) {
        JSONObject manifest = new JSONObject();
        JSONArray runArray = new JSONArray();
        runArray.addAll(runs.stream().map(AgentEventStore::runToJson).toList());
        manifest.put("runs", runArray);
        return manifest;
    }

    /**
     * process_exit_code is left out when null, while error_message is always written, null
     * included. Keys mirror parseRun.
     */
    @NotNull
    private static JSONObject runToJson(@NotNull AgentRunRecord run) {
        JSONObject manifestRun = new JSONObject();
        JSONArray commandLineArray = new JSONArray();
        commandLineArray.addAll(run.commandLine());
        JSONArray targetCommits = new JSONArray();
        targetCommits.addAll(run.targetCommits().stream().map(CommitId::asString).toList());
        manifestRun.put("file", run.file());
        manifestRun.put("prompt_index", run.promptIndex());
        manifestRun.put("prompt", run.prompt());
        manifestRun.put("rendered_prompt", run.renderedPrompt());
        manifestRun.put("execution_root_path", run.executionRootPath().toString());
        manifestRun.put("command_line", commandLineArray);
        manifestRun.put("agent_type", run.backend().id());
        manifestRun.put("model", run.modelOptions().model());
        manifestRun.put("reasoning_effort", run.modelOptions().reasoningEffort());
        manifestRun.put("service_tier", run.modelOptions().serviceTier());
        manifestRun.put("context_window", run.modelOptions().contextWindow());
        manifestRun.put("session_id", run.sessionId());
        manifestRun.put("agent_execution_branch", run.executionBranch().asString());
        manifestRun.put("managed_worktree", run.managedWorktree());
        manifestRun.put("target_commits", targetCommits);
        manifestRun.put("state", runStateToString(run.state()));
        manifestRun.put("error_message", run.errorMessage());
        if (run.exitCode() != null) {
            manifestRun.put("process_exit_code", run.exitCode());
        }
        manifestRun.put("timestamp_millis", run.timestampMillis());
        return manifestRun;
    }

    /**
     * The timestamp is taken from the clock when the record is built, not from the request.
     */
    @NotNull
    private static AgentRunRecord newRun(@NotNull String runFile, @NotNull AgentRunRequest run) {
        return new AgentRunRecord(runFile,
            run.promptIndex(),
            run.prompt(),
            run.renderedPrompt(),
            run.executionRootPath(),
            run.commandLine(),
            run.backend(),
            run.modelOptions(),
            run.sessionId(),
            run.executionBranch(),
            run.managedWorktree(),
            run.targetCommits(),
            run.state(),
            run.errorMessage(),
            run.exitCode(),
            System.currentTimeMillis());
    }

    /**
     * Keeps the previous file name so saveRun finds and replaces the same manifest entry. Every
     * other field comes from the new request, and the timestamp is refreshed to the time of the
     * update.
     */
    @NotNull
    private static AgentRunRecord updateRun(@NotNull AgentRunRecord previous, @NotNull AgentRunRequest run) {
        return new AgentRunRecord(previous.file(),
                run.promptIndex(),
                run.prompt(),
                run.renderedPrompt(),
                run.executionRootPath(),
                run.commandLine(),
                run.backend(),
                run.modelOptions(),
                run.sessionId(),
                run.executionBranch(),
                run.managedWorktree(),
                run.targetCommits(),
                run.state(),
                run.errorMessage(),
                run.exitCode(),
                System.currentTimeMillis());
    }

    /**
     * A missing or unknown agent_type is fatal here, unlike in parseConversation. prompt_index,
     * context_window and process_exit_code are narrowed with Math.toIntExact and throw
     * ArithmeticException outside int range.
     */
    @NotNull
    private static AgentRunRecord parseRun(@NotNull JSONObject runJson,
                                           @NotNull AgentBackendRegistry registry)
                throws IOException{
        String type = JsonFields.optional(runJson, "agent_type", String.class);
        AgentBackend backend = registry.find(type);
        if (backend == null) {
            throw new IOException("Unknown agent backend '" + type + "'.");
        }
        return new AgentRunRecord(
                JsonFields.required(runJson, "file", String.class),
                readInt(runJson, "prompt_index"),
                JsonFields.required(runJson, "prompt", String.class),
                JsonFields.required(runJson, "rendered_prompt", String.class),
                Path.of(JsonFields.required(runJson, "execution_root_path", String.class)),
                parseCommandLine(runJson),
                backend,
                new AgentModelOptions(JsonFields.optional(runJson, "model", String.class),
                        JsonFields.optional(runJson, "reasoning_effort", String.class),
                        JsonFields.optional(runJson, "service_tier", String.class),
                        readOptionalInt(runJson, "context_window")),
                JsonFields.optional(runJson, "session_id", String.class),
                readEnumField(runJson, "agent_execution_branch"),
                JsonFields.required(runJson, "managed_worktree", Boolean.class),
                parseTargetCommits(runJson),
                parseRunState(JsonFields.required(runJson, "state", String.class)),
                JsonFields.optional(runJson, "error_message", String.class),
                readOptionalInt(runJson, "process_exit_code"),
                JsonFields.required(runJson, "timestamp_millis", Long.class));
    }

    /**
     * Returns null only for an unknown backend. Any missing required field or bad state, commit or
     * branch value still throws.
     */
    @Nullable
    private static AgentConversation parseConversation(@NotNull JSONObject conversationJson,
                                                         @NotNull AgentBackendRegistry registry)
            throws IOException {
        String type = JsonFields.optional(conversationJson, "agent_type", String.class);
        AgentBackend backend = registry.find(type);
        if (backend == null) {
            log.debug("Unknown agent backend '" + type + "'.");
            return null;
        }
        return new AgentConversation(JsonFields.required(conversationJson, "conversation_id", String.class),
            JsonFields.required(conversationJson, "prompt", String.class),
            backend,
            new AgentModelOptions(JsonFields.optional(conversationJson, "model", String.class),
                JsonFields.optional(conversationJson, "reasoning_effort", String.class),
                JsonFields.optional(conversationJson, "service_tier", String.class),
                readOptionalInt(conversationJson, "context_window")),
            JsonFields.optional(conversationJson, "session_id", String.class),
            readEnumField(conversationJson, "agent_execution_branch"),
            JsonFields.required(conversationJson, "managed_worktree", Boolean.class),
            parseTargetCommits(conversationJson),
            parseRunState(JsonFields.required(conversationJson, "state", String.class)),
            JsonFields.required(conversationJson, "timestamp_millis", Long.class));
    }

    /**
     * The field is required, and its string is handed to ProviderKind.parse.
     */
    @NotNull
    private static ProviderKind readEnumField(@NotNull JSONObject runJson, @NotNull String fieldName) {
        return ProviderKind.parse(JsonFields.required(runJson, fieldName, String.class));
    }

    /**
     * Accepts only lines of type stream.line, and the raw line is used only in error messages. seq
     * stays a long, while prompt_index must fit an int.
     */
    @NotNull
    private static OutputLine parseStreamLine(@NotNull JSONObject root, @NotNull String line) throws IOException {
        if (!"stream.line".equals(JsonFields.required(root, "type", String.class))) {
            throw new IOException("Unexpected event log line type in segmented run file: " + line);
        }

        long timestamp = JsonFields.required(root, "timestamp_millis", Long.class);
        long sequenceNumber = JsonFields.required(root, "seq", Long.class);
        int promptIndex = readInt(root, "prompt_index");
        String stream = JsonFields.required(root, "stream", String.class);
        return new OutputLine(sequenceNumber,
            promptIndex,
            "stderr".equals(stream) ? OutputChannel.STDERR : OutputChannel.STDOUT,
            JsonFields.required(root, "line", String.class),
            timestamp);
    }

    /**
     * Every element must be a string. The list returned is mutable, unlike the copies made by
     * parseRuns and parseSteeringPrompts.
     */
    @NotNull
    @SneakyThrows
    private static List parseCommandLine(@NotNull JSONObject runJson) {
        JSONArray values = JsonFields.required(runJson, "command_line", JSONArray.class);
        List commandLine = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof String commandLineValue) {
                commandLine.add(commandLineValue);
            } else {
                throw new IOException("Invalid command_line entry: " + value);
            }
        }
        return commandLine;
    }

    /**
     * target_commits is required. A non-string element or a value neither resolver matches fails
     * with IOException through SneakyThrows.
     */
    @NotNull
    @SneakyThrows
    private static List parseTargetCommits(@NotNull JSONObject runJson) {
        JSONArray values = JsonFields.required(runJson, "target_commits", JSONArray.class);
        List targetCommits = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof String commitValue) {
                targetCommits.add(parseTargetCommit(commitValue));
            } else {
                throw new IOException("Invalid target_commits entry: " + value);
            }
        }
        return targetCommits;
    }

    /**
     * PRIMARY is tried first, so a value that both resolvers match is parsed by PRIMARY.
     */
    @NotNull
    private static CommitId parseTargetCommit(@NotNull String rawValue) throws IOException {
        if (CommitResolvers.PRIMARY.matches(rawValue)) {
            return CommitResolvers.PRIMARY.parse(rawValue);
        }
        if (CommitResolvers.FALLBACK.matches(rawValue)) {
            return CommitResolvers.FALLBACK.parse(rawValue);
        }
        throw new IOException("Invalid target commit: " + rawValue);
    }

    /**
     * Accepts exactly the four lowercase names runStateToString writes. Any other spelling, such
     * as Running, fails with IOException.
     */
    @NotNull
    private static RunState parseRunState(@NotNull String rawValue) throws IOException {
        RunState result;
        switch (rawValue) {
            case "running" -> result = RunState.RUNNING;
            case "completed" -> result = RunState.COMPLETED;
            case "failed" -> result = RunState.FAILED;
            case "cancelled" -> result = RunState.CANCELLED;
            default -> throw new IOException("Unsupported run state: " + rawValue);
        }
        return result;
    }

    /**
     * Inverse of parseRunState. The default branch is reached only by a state outside these four.
     */
    @NotNull
    private static String runStateToString(@NotNull RunState state) {
        String result;
        switch (state) {
            case RUNNING -> result = "running";
            case COMPLETED -> result = "completed";
            case FAILED -> result = "failed";
            case CANCELLED -> result = "cancelled";
            default -> throw new MatchException(null, null);
        }
        return result;
    }

    /**
     * The JSON number is read as a Long and narrowed with Math.toIntExact, so 2147483648 throws
     * ArithmeticException instead of wrapping.
     */
    private static int readInt(@NotNull JSONObject root, @NotNull String key) {
        return Math.toIntExact(JsonFields.required(root, key, Long.class));
    }

    /**
     * When JsonFields.optional yields null the result is null. Otherwise the value is narrowed
     * exactly as in readInt.
     */
    @Nullable
    private static Integer readOptionalInt(@NotNull JSONObject root, @NotNull String key) {
        Long value = JsonFields.optional(root, key, Long.class);
        return value != null ? Math.toIntExact(value) : null;
    }

    /**
     * A line passes only when the predicate accepts it and every rule in the result is allowed for
     * the scan direction. An empty rule list passes.
     */
    private static boolean passesFilter(@NotNull OutputLine line,
                                        @NotNull EventPredicate retainedEventPredicate,
                                        @NotNull ScanDirection direction) {
        FilterResult result;
        try {
            result = retainedEventPredicate.accept(line);
        } catch (IOException | UnsupportedOperationException exception) {
            // lines that cannot be classified are kept only when they are not stdout
            return line.channel() != OutputChannel.STDOUT;
        }
        // A single rule the direction does not allow returns false, which ends the backward scan
        // in loadHistoricOutput.
        for (OutputRule rule : result.rules()) {
            if (!direction.allows(rule)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one run of a session: its output lines to the run file, its record to the run manifest and the
     * overview. Nothing is written while the session is pending deletion.
     */
    public static final class AgentEventLog {

        /**
         * Every access to this folder goes through write(), which supplies the transaction, the
         * pending-delete check and the lock.
         */
        @NotNull
        private final StoreFolder store;
        @NotNull
        private final FileLockManager lock;
        /**
         * Replaced on each update. Its file name is fixed at construction, and saveRun uses that
         * name to find the manifest entry.
         */
        @NotNull
        private AgentRunRecord run;

        /**
         * The record is built before anything is written. Then, in one locked transaction, the run
         * file is emptied and the record saved. When deletion is pending both steps are skipped,
         * but the log is still returned.
         */
        AgentEventLog(@NotNull StoreFolder store, @NotNull AgentRunRequest runRequest, @NotNull FileLockManager lock)
                throws IOException {
            this.store = store;
            this.lock = lock;
            run = newRun(runFileName(runRequest.promptIndex()), runRequest);
            // Opening with TRUNCATE_EXISTING and closing at once creates the file or empties it,
            // so later appends start from an empty file.
            write(() -> {
                // A run file left from an earlier run with the same prompt index starts over.
                store.openChannel(StoreFileName.of(run.file()),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING).close();
                saveRun();
            });
        }

        /**
         * The JSON line is encoded before the transaction, outside the lock. Each call reopens the
         * file in append mode, so lines land after earlier appends. The loop repeats because
         * FileChannel.write may write fewer bytes than remain.
         */
        public void append(@NotNull OutputLine line) throws IOException {
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(streamLineToJson(line, line.timestampMillis()).toJSONString() + "\n");
            write(() -> {
                try (FileChannel channel = store.openChannel(StoreFileName.of(run.file()),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND)) {
                    while (bytes.hasRemaining()) {
                        channel.write(bytes);
                    }
                }
            });
        }

        /**
         * The in-memory record is replaced even when the write is skipped for pending deletion, so
         * later saves use the newest record.
         */
        public void update(@NotNull AgentRunRequest runRequest) throws IOException {
            run = updateRun(run, runRequest);
            write(this::saveRun);
        }

        /**
         * parseRuns gets a registry holding only this run's backend, so every manifest entry must
         * name that backend or the save fails with IOException. The manifest is read, changed and
         * rewritten whole while the caller holds the lock.
         */
        private void saveRun() throws IOException {
            List<AgentRunRecord> runs = new ArrayList<>();
            if (store.isFile(runsFile)) {
                runs.addAll(parseRuns(store, runsFile, new AgentBackendRegistry(List.of(run.backend()))));
            }
            // Entries are matched by file name. For example, with [run-0000, run-0001], saving
            // run-0001 replaces index 1 and saving run-0002 appends a third entry.
            int index = runs.stream().map(AgentRunRecord::file).toList().indexOf(run.file());
            if (index >= 0) {
                runs.set(index, run);
            } else {
                runs.add(run);
            }
            writeRuns(store, runsFile, runs);
            // The overview always mirrors the run saved last, with that run's refreshed timestamp.
            // loadRunSnapshot prefers this file over building an overview from the manifest.
            writeConversation(store, overviewFile, toConversation(toSessionKey(store.path()), run));
        }

        /**
         * Every mutation runs here: inside the store transaction, skipped when deletion is
         * pending, and under the lock for its whole body.
         */
        private void write(@NotNull StoreTransactions.VoidBody body) throws IOException {
            StoreTransactions.run(store, () -> {
                if (store.exists(pendingDeleteFile)) {
                    return;
                }
                try (FileLockHandle ignored = lock.lock(store)) {
                    body.run();
                }
            });
        }
    }
}
