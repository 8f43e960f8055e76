/*
 * Builds the model behind the changes view: a factory wires an update batcher into the model, and
 * loadSelection and updateRelatedFiles load a change item's contents against an anchor handle.
 * Both loading paths go through resolveFile and buildDiffResult, which may run a textconv command,
 * picks line separators and charsets, and hands everything to loadContents. loadDiffPair turns the
 * result into a StagingChange with notes on line separators, file mode and LFS, while loadDiffSide
 * keeps only the two texts for related-file diffs. Related files are diffed and stored in the
 * current snapshot's related-files model, and a canceled progress monitor surfaces as
 * CanceledException.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for the changes view; the diff settings kept here are passed to every content load made
 * for the selection or for related files.
 */
public final class ChangesDiffModel extends AbstractDiffModel {
    final DiffSettings settings;
    /**
     * Read once when the class loads and handed to every DiffSnapshotCopier that createModel
     * creates, as its recalc limit.
     */
    private static final int innerChangesRecalcLimit = AppProperties.getInt("changesview.innerChangesRecalcOnTheFlyLimit", 0, Integer.MAX_VALUE, 1024);

    /**
     * Same as createWithFactory with DefaultUpdateBatcher::new as the batcher factory.
     */
    public static ChangesDiffModel create(@NotNull List<ChangeItem> items, @NotNull DiffSettings settings, @NotNull RepositoryProvider repository, @NotNull Runnable onTick, @NotNull ViewState state) {
        return createWithFactory(items, settings, repository, onTick, state, DefaultUpdateBatcher::new);
    }

    static ChangesDiffModel createWithFactory(@NotNull List<ChangeItem> items, @NotNull DiffSettings settings, @NotNull RepositoryProvider repository, @NotNull Runnable onTick, @NotNull ViewState state, @NotNull Function<Consumer<ModelUpdate>, UpdateBatcher> batchFactory) {
        // The batcher is created before the model, so its callback reaches the model through a holder
        Holder<ChangesDiffModel> model = new Holder<>();
        // onTick runs only when handleUpdate reports true; the callback reads the holder, so it
        // depends on the holder being filled before any update is delivered.
        UpdateBatcher batch = batchFactory.apply(update -> {
            if (model.getRequired().handleUpdate(update)) {
                onTick.run();
            }
        });
        ChangesDiffModel result = new ChangesDiffModel(items, settings, batch, repository, state);
        // Filled only after construction, because the constructor already needs the batcher that
        // holds this callback.
        model.set(result);
        return result;
    }

    private ChangesDiffModel(@NotNull List<ChangeItem> items, @NotNull DiffSettings settings, @NotNull UpdateBatcher batch, @NotNull RepositoryProvider repository, @NotNull ViewState state) {
        super(items, batch, repository, state);
        this.settings = settings;
    }

    @Override
    protected DiffCopier createModel(@NotNull ViewSettings viewSettings, @NotNull AbstractFileChange entry) {
        // The entry is not consulted; every copier gets this model and the class-wide recalc
        // limit.
        return new DiffSnapshotCopier(viewSettings, this, innerChangesRecalcLimit);
    }

    @NotNull
    public ChangeHandle getContents(@NotNull DiffNode change) {
        // Both casts assume the node is a DiffSnapshot whose entry is a StagingChange, as built by
        // loadDiffPair; any other node type throws ClassCastException.
        return ((StagingChange) ((DiffSnapshot) change).getEntry()).handle;
    }

    @NotNull
    public ChangeResolver2 prepareSave(DiffNode change, @NotNull ViewSettings viewSettings) {
        log.debug("Preparing to save contents " + change);
        // The change must be a DiffSnapshot; the returned ContentSaver does the saving itself.
        return new ContentSaver(this, (DiffSnapshot) change, viewSettings);
    }

    boolean loadSelection(@Nullable ChangeItem item, @Nullable ChangeHandle handle, DiffOptions options, @Nullable PathFilter pathFilter, @NotNull ProgressMonitor progress, Repository workingCopy, @NotNull GitEnvironment environment, boolean altMode) throws IOException, CanceledException {
        // With no handle, loadDiff receives a null loader; otherwise the loader calls loadDiffPair
        // with the alternative flag chosen by loadDiff, and a null item makes it return null.
        return loadDiff(handle != null ? (alternative -> loadDiffPair(item, handle, progress, workingCopy, environment, settings, alternative)) : null, options, pathFilter, altMode, false, progress);
    }

    void updateRelatedFiles(@NotNull List<ChangeItem> items, @NotNull ChangeHandle anchor, @NotNull ProgressMonitor progress, @NotNull Repository workingCopy, @NotNull GitEnvironment environment) throws IOException, CanceledException {
        // Without a current snapshot there is no related-files model to update, so nothing is
        // loaded.
        DiffSnapshot snapshot = getCurrentSnapshot();
        if (snapshot == null) {
            return;
        }
        final RelatedFilesModel relatedFiles = snapshot.getViewModel().getRelatedFilesModel();
        if (items.isEmpty()) {
            // An empty item list clears the related files instead of leaving the previous ones
            // shown.
            relatedFiles.setRelatedFiles(List.of());
            return;
        }
        // The snapshot's own path filter and diff options are reused, so related files are diffed
        // the same way as the shown change.
        relatedFiles.setRelatedFiles(buildRelatedFiles(items, anchor, snapshot.getPathFilter(), snapshot.getDiffOptions(), progress, workingCopy, environment));
    }

    /**
     * Loads and diffs each item against the anchor and returns an unmodifiable list in item order.
     * Items without streams or with a null diff are left out, items over the size limit are
     * counted and logged, and any other IOException ends the whole build.
     */
    @NotNull
    private List buildRelatedFiles(@NotNull List<ChangeItem> items, @NotNull ChangeHandle anchor, @NotNull PathFilter pathFilter, @NotNull DiffOptions options, @NotNull ProgressMonitor progress, @NotNull Repository workingCopy, @NotNull GitEnvironment environment) throws IOException, CanceledException {
        // Only computeDiff gets this check; when the monitor is canceled it throws AbortSignal out
        // of the diff, and the outer catch turns that into CanceledException.
        ProgressCheck cancelCheck = i -> {
            if (progress.isCanceled()) {
                throw new AbortSignal();
            }
        };
        try {
            List result = new ArrayList<>();
            int skipped = 0;
            for (ChangeItem item : items) {
                final ContentPair contents;
                try {
                    contents = loadDiffSide(item, anchor, progress, workingCopy, environment, settings);
                } catch (IOException e) {
                    // files over the size limit are skipped and only counted
                    if (ExceptionUtil.getRootCause(e) instanceof FileTooLargeException) {
                        skipped++;
                        continue;
                    }
                    throw e;
                }
                if (contents == null) {
                    continue;
                }
                DiffResult diff = computeDiff(contents.getLeft(), contents.getRight(), pathFilter, options, cancelCheck);
                // A null diff result adds nothing. An added entry needs both paths non-null, or
                // Preconditions.checkNotNull is hit.
                if (diff != null) {
                    result.add(new RelatedFile(Preconditions.checkNotNull(item.leftPath), Preconditions.checkNotNull(item.rightPath), diff));
                }
            }
            if (skipped > 0) {
                log.debug("Skipping " + skipped + " related files as they exceed the file size limit.");
            }
            // List.copyOf rejects null elements, but every element added above is a new
            // RelatedFile, so the copy only makes the list unmodifiable.
            return List.copyOf(result);
        } catch (AbortSignal e) {
            throw new CanceledException();
        }
    }

    /**
     * Copies each entry of the partial selection in index order; an empty selection gives
     * PathSpecs.of an empty array.
     */
    @NotNull
    private static PathSpecs toPathSpecs(@NotNull PartialSelection partial) {
        String[] rawSpecs = new String[partial.size()];
        for (int i = 0, count = partial.size(); i < count; i++) {
            rawSpecs[i] = partial.get(i);
        }
        return PathSpecs.of(rawSpecs);
    }

    /**
     * Loads both sides of an item into a StagingChange that carries the view's notes. Returns null
     * for a null item or one with no streams, and rethrows GitException from any step as
     * IOException, so callers only see IOException and CanceledException.
     */
    @Nullable
    private static StagingChange loadDiffPair(@Nullable ChangeItem item, @NotNull ChangeHandle anchor, @NotNull ProgressMonitor progress, Repository workingCopy, GitEnvironment environment, @NotNull DiffSettings settings, boolean altMode) throws IOException, CanceledException {
        try {
            // The context is read before the null checks, so the anchor is queried even when
            // nothing gets loaded.
            final RepositoryContext context = anchor.getContext();
            if (item == null) {
                return null;
            }
            if (item.leftStream == null && item.rightStream == null) {
                return null;
            }
            final StoreFileName file = resolveFile(item, anchor);
            final RepositoryEntry entry = new RepositoryEntry(context, file);
            // LFS status is looked up only for leftOnly items; for all others it starts null and
            // may be set to handled inside the callback.
            final Holder<LfsStatus> lfsDetected = new Holder<>(item.leftOnly ? DiffAttributes.getLfsStatus(file, workingCopy) : null);
            final String modeLabel = describeModeChange(entry, item, workingCopy);
            // Encodings are read once and passed to buildDiffResult as predecodedEncoding, so the
            // charsets stored on the change match the ones used for decoding; the right charset
            // falls back to the first encoding when there is no second.
            final Pair encoding = DiffAttributes.getEncodings(entry, environment.getGit().getConfig());
            final Charset leftCharset = IoUtil.toCharset((String) encoding.first, log);
            final Charset rightCharset = IoUtil.toCharset(encoding.second != null ? (String) encoding.second : (String) encoding.first, log);
            // loadContents calls this with the loaded sides and their metadata; the holder lets
            // the lambda update the LFS status.
            return (StagingChange) buildDiffResult(item, context, file, (originalTruncated, modifiedTruncated, binary, textual, message, leftWriter, rightWriter, leftInfo, rightInfo, leftFound, rightFound, leftWrite, rightWrite, expected, expectedRight, originalOnly) -> {
                ContentPair backing = new ContentPair(originalTruncated, modifiedTruncated);
                // For example, a changed item that is not leftOnly starts with null status,
                // becomes handled here, and describeLfsStatus then yields "LFS Object".
                if (lfsDetected.get() == null && item.isChanged()) {
                    lfsDetected.set(LfsStatus.handled);
                }
                // The line-separator note is built only for textual contents where neither
                // side is truncated.
                String encodingNote = textual && (!originalTruncated.isTruncated() && !modifiedTruncated.isTruncated()) ? describeChange(leftFound, rightFound, expected, item.leftOnly) : null;
                String lfsNote = describeLfsStatus(lfsDetected);
                return new StagingChange(context, file, backing, binary, textual, message, leftWriter, rightWriter,
                        leftInfo, rightInfo, leftWrite, rightWrite, encodingNote, modeLabel, lfsNote, anchor, originalOnly, leftCharset, rightCharset);
            }, progress, workingCopy, environment, settings, altMode, encoding);
        } catch (GitException e) {
            throw new IOException(e);
        }
    }

    /**
     * Lighter load for related files: only the two possibly truncated texts are kept, altMode is
     * false, and buildDiffResult reads the encodings itself.
     */
    @Nullable
    private static ContentPair loadDiffSide(@NotNull ChangeItem item, @NotNull ChangeHandle anchor, @NotNull ProgressMonitor progress, Repository workingCopy, GitEnvironment environment, @NotNull DiffSettings settings) throws IOException, CanceledException {
        if (item.leftStream == null && item.rightStream == null) {
            return null;
        }
        final StoreFileName file = resolveFile(item, anchor);
        return (ContentPair) buildDiffResult(item, anchor.getContext(), file, (originalTruncated, modifiedTruncated, binary, textual, message, leftWriter, rightWriter, leftInfo, rightInfo, leftFound, rightFound, leftWrite, rightWrite, expected, expectedRight, originalOnly) -> new ContentPair(originalTruncated, modifiedTruncated), progress, workingCopy, environment, settings, false, null);
    }

    @NotNull
    private static StoreFileName resolveFile(@NotNull ChangeItem item, @NotNull ChangeHandle anchor) {
        // Prefers the right path, then the left, then the anchor's revision; for a rename from a
        // to b, b is used.
        return item.rightPath != null ? item.rightPath : (item.leftPath != null ? item.leftPath : anchor.getRevision());
    }

    /**
     * Shared loader for both paths. It applies textconv, picks line separators and charsets, and
     * passes everything to loadContents, whose onResult callback builds the returned object.
     * Returns null when both streams are null.
     */
    @Nullable
    private static Object buildDiffResult(@NotNull ChangeItem item, @NotNull RepositoryContext context, @NotNull StoreFileName file, @NotNull ContentCallback onResult, @NotNull ProgressMonitor progress, Repository workingCopy, GitEnvironment environment, @NotNull DiffSettings settings, boolean altMode, @Nullable Pair predecodedEncoding) throws IOException, CanceledException {
        ContentSource leftInputStream = item.leftStream;
        ContentSource rightInputStream = item.rightStream;
        boolean leftStaged = item.leftStaged;
        boolean rightStaged = item.rightStaged;
        if (leftInputStream == null && rightInputStream == null) {
            return null;
        }
        RepositoryEntry entry = new RepositoryEntry(context, file);
        GitConfig config = environment.getGit().getConfig();
        final String textconv = DiffAttributes.getTextconv(entry, config);
        if (textconv != null) {
            log.debug("Applying textconv '" + textconv + "'");
            // Each side is converted on its own; a missing side stays null and a failed run also
            // returns null.
            final ContentSource textconvedLeftInputStream = runTextconv(leftInputStream, file.getExtension(), textconv, environment, progress);
            final ContentSource textconvedRightInputStream = runTextconv(rightInputStream, file.getExtension(), textconv, environment, progress);
            // the converted contents are used only if every present side could be converted
            if ((leftInputStream == null || textconvedLeftInputStream != null) && (rightInputStream == null || textconvedRightInputStream != null)) {
                leftInputStream = textconvedLeftInputStream;
                rightInputStream = textconvedRightInputStream;
                // After conversion neither side is treated as staged.
                leftStaged = false;
                rightStaged = false;
            }
        }
        LineSeparator prev;
        LineSeparator next;
        LineSeparator original;
        LineSeparator modified;
        // For leftOnly items the separator is detected from the right stream, or from the left one
        // when the right is missing; a file too large for detection leaves base null.
        if (item.leftOnly) {
            LineSeparator base = null;
            try {
                base = DiffAttributes.detectLineSeparator(entry, rightInputStream != null ? rightInputStream : Preconditions.checkNotNull(leftInputStream), true, workingCopy.getConfig());
            } catch (FileTooLargeException ignored) {
            }
            // A MIXED base sets prev to LF, and any other base leaves prev null, while next and
            // original take the base; for other items prev and next are LF with no original
            // separator.
            prev = base == LineSeparator.MIXED ? LineSeparator.LF : null;
            next = base;
            original = base;
            modified = null;
        } else {
            prev = LineSeparator.LF;
            next = LineSeparator.LF;
            original = null;
            modified = null;
        }
        // loadDiffPair passes its own pair here, so the encodings are not read twice for one load.
        Pair encoding = predecodedEncoding != null ? predecodedEncoding : DiffAttributes.getEncodings(entry, config);
        Charset originalCharset = IoUtil.toCharset((String) encoding.first, log);
        ReaderFactory originalDecoder = bytes -> new InputStreamReader(bytes, originalCharset);
        // Both encoders are created with CodingErrorAction.REPORT, as are the codecs below.
        FileMode originalEncoder = chars -> IoUtil.createWriter(originalCharset, CodingErrorAction.REPORT, chars);
        Charset modifiedCharset = IoUtil.toCharset(encoding.second != null ? (String) encoding.second : (String) encoding.first, log);
        ReaderFactory modifiedDecoder = bytes -> new InputStreamReader(bytes, modifiedCharset);
        FileMode modifiedEncoder = chars -> IoUtil.createWriter(modifiedCharset, CodingErrorAction.REPORT, chars);
        TextCodec originalCodec = new TextCodec(originalDecoder, originalEncoder, CodingErrorAction.REPORT);
        TextCodec modifiedCodec = new TextCodec(modifiedDecoder, modifiedEncoder, CodingErrorAction.REPORT);
        FileMode leftWriter = originalCodec;
        FileMode rightWriter = modifiedCodec;
        // For items that honor the encoding on stage and have a second encoding, the plain modified
        // encoder replaces one writer. It replaces the left one when the item is also leftOnly, and
        // the right one otherwise.
        if (item.honorEncodingOnStage && encoding.second != null) {
            if (item.leftOnly) {
                leftWriter = modifiedEncoder;
            } else {
                rightWriter = modifiedEncoder;
            }
        }
        // leftStaged and rightStaged are false here if textconv output was used.
        return loadContents(settings, originalCodec, modifiedCodec, leftWriter, rightWriter, leftInputStream, rightInputStream, original, modified, prev, next, leftStaged, rightStaged, progress, onResult, altMode);
    }
    /**
     * Maps the LFS status to the note shown in the view; lockable reads the same as handled, and
     * any other non-null value throws UnexpectedValueException.
     */
    @Nullable
    private static String describeLfsStatus(Holder<LfsStatus> lfsDetected) {
        LfsStatus lfsStatus = lfsDetected.get();
        if (lfsStatus == null) {
            return null;
        } else if (lfsStatus == LfsStatus.expected) {
            return "should be LFS Object";
        } else if (lfsStatus == LfsStatus.unexpanded) {
            return "is unexpanded LFS Object";
        } else if (lfsStatus == LfsStatus.handled || lfsStatus == LfsStatus.lockable) {
            return "LFS Object";
        } else {
            throw new UnexpectedValueException();
        }
    }

    /**
     * Runs the textconv command on one side. The command is split on single spaces and the temp
     * input file path is added as the last argument; for "conv --flag" the call is conv, --flag,
     * <input file>. Stdin is empty, stdout is written to the output file, and the process runs in
     * the input file's directory. A null input gives null; a GitException is logged and also gives
     * null, so buildDiffResult keeps the unconverted sides.
     */
    @Nullable
    private static ContentSource runTextconv(@Nullable ContentSource inputStream, @NotNull String extension, @NotNull String command, @NotNull GitEnvironment environment, @NotNull ProgressMonitor progress) throws IOException {
        if (inputStream == null) {
            return null;
        }
        List<String> cmdArgs = new ArrayList<>(Arrays.asList(command.split(" ")));
        final Path inFile = environment.getTempFiles().createTempFile(extension, ".in");
        final Path outFile = environment.getTempFiles().createTempFile(extension, ".out");
        cmdArgs.add(PathUtil.toOsString(inFile));
        inputStream.read(bytes -> {
            try (OutputStream out = Files.newOutputStream(inFile)) {
                IoUtil.copy(bytes, out);
            }

            return null;
        });
        ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
        try (OutputStream stdOut = Files.newOutputStream(outFile)) {
            environment.getGit().execute(cmdArgs, inFile.getParent(), new OutputSink(stdOut), stdErr, new ByteArrayInputStream(new byte[0]), progress, ExecutionMode.DEFAULT);
            return new PathContentSource(outFile);
        } catch (GitException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * With an expected type E, a right type R that differs gives "R - expected E". Without one, a
     * left type L that is not NONE and differs from R gives "L vs. R". Otherwise R is shown only
     * when showFirst is set, and an empty text turns into null.
     */
    @Nullable
    private static String describeChange(LineSeparator leftType, LineSeparator rightType, @Nullable LineSeparator expectedType, boolean showFirst) {
        StringBuilder text = new StringBuilder();
        if (expectedType != null) {
            if (rightType != expectedType) {
                text.append(rightType);
                text.append(" - expected ");
                text.append(expectedType);
            } else if (showFirst) {
                text.append(rightType);
            }
        } else {
            if (leftType != LineSeparator.NONE && leftType != rightType) {
                text.append(leftType);
                text.append(" vs. ");
                text.append(rightType);
            } else if (showFirst) {
                text.append(rightType);
            }
        }
        return DiffUtil.nullIfEmpty(text.toString());
    }

    /**
     * Modes come from the side's revision spec, or from the working tree when the spec is null,
     * and a side without a stream counts as absent. If either mode is absent or both match, only
     * an executable new mode is reported; regular to executable gives "Executable - expected
     * Regular".
     */
    @Nullable
    private static String describeModeChange(@NotNull RepositoryEntry entry, @NotNull ChangeItem item, @NotNull Repository workingCopy) throws IOException {
        try {
            FileType oldMode = item.leftStream != null ? fileModeOf(entry.getFile(), item.leftSpec, item.repo, workingCopy) : null;
            FileType newMode = item.rightStream != null ? fileModeOf(entry.getFile(), item.rightSpec, item.repo, workingCopy) : null;
            if (oldMode == null || newMode == null || oldMode == newMode) {
                return newMode == FileType.EXECUTABLE_FILE ? modeName(newMode) : null;
            }
            return modeName(newMode) + " - expected " + modeName(oldMode);
        } catch (GitException e) {
            throw new IOException(e);
        }
    }

    /**
     * Any other type, including null, shows as "?".
     */
    private static String modeName(FileType type) {
        if (type == FileType.EXECUTABLE_FILE) {
            return "Executable";
        } else if (type == FileType.REGULAR_FILE) {
            return "Regular";
        } else if (type == FileType.TREE) {
            return "Directory";
        } else if (type == FileType.GITLINK) {
            return "Gitlink";
        } else {
            return "?";
        }
    }

    /**
     * With a revision, the repository is asked. Without one, the working-tree file decides:
     * missing gives null, a directory TREE, an executable file EXECUTABLE_FILE, and anything else
     * REGULAR_FILE.
     */
    @Nullable
    private static FileType fileModeOf(StoreFileName file, @Nullable ContentSpec rev, GitRepository repo, Repository workingCopy) throws GitException {
        if (rev != null) {
            FileType type = repo.getFileType(file, rev);
            // gitlinks are reported as directories
            return type != FileType.GITLINK ? type : FileType.TREE;
        }

        Path path = FileSystemPaths.resolve(workingCopy.getRoot(), file);
        if (!Files.exists(path)) {
            return null;
        }
        if (Files.isDirectory(path)) {
            return FileType.TREE;
        }
        if (Files.isExecutable(path)) {
            return FileType.EXECUTABLE_FILE;
        }
        return FileType.REGULAR_FILE;
    }
}
