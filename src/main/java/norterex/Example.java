/*
 * Command-line demo that takes a repository directory and an agent store folder. It collects the
 * status once and builds staged and unstaged change lists from it. It then loads the first change
 * into a diff model and prints its paths and changed-line count. Next it saves and reloads an
 * agent request and a steering prompt. Finally it renders a two-entry transcript and prints the
 * line titles.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.eclipse.jgit.diff.RawTextComparator;

/**
 * The README's example: the change lists and the first loaded change of a working copy, an agent
 * request and steering prompt saved under a folder, and the headers of a rendered transcript.
 */
final class Example {

    public static void main(String[] args) throws Exception {
        GitRepository git = GitRepository.open(Path.of(args[0]));
        List<FileStatus> status = FileStatus.collect(git);
        List<ChangeItem> staged = ChangeListBuilder.collectStaged(git, status);
        List<ChangeItem> unstaged = ChangeListBuilder.collectUnstaged(git, status);
        System.out.println("staged: " + staged.stream().map(item -> item.rightPath).toList());
        System.out.println("unstaged: " + unstaged.stream().map(item -> item.rightPath).toList());

        // Staged changes win, and an empty staged list falls back to unstaged. The identity test
        // items == staged below tells the handle which side was picked.
        List<ChangeItem> items = staged.isEmpty() ? unstaged : staged;
        if (!items.isEmpty()) {
            ChangeItem item = items.getFirst();
            Repository workingCopy = git.getWorkingCopy();
            // The handle is staged exactly when the staged list was chosen, so it compares HEAD to
            // index rather than index to working tree.
            ChangeHandle handle = new FileChangeHandle(new RepositoryContext(workingCopy), item.rightPath, git, items == staged);
            // Display limit is 100000 characters, and the size cap is 10 << 20 = 10485760 bytes
            // (10 MiB).
            ChangesDiffModel model = ChangesDiffModel.create(items, new DiffSettings(100_000, 10 << 20), git::getWorkingCopy, () -> {}, new ViewState(new ViewSettings()));
            model.loadSelection(item, handle, new DiffOptions(RawTextComparator.DEFAULT), new PathFilter(), () -> false, workingCopy, new GitEnvironment(workingCopy.getConfig()), false);
            DiffSnapshot snapshot = model.getCurrentSnapshot();
            // The cast assumes that the entry loaded through this handle is a StagingChange.
            StagingChange change = (StagingChange) snapshot.getEntry();
            // Source, target and original path may each be null; only the present ones are
            // printed.
            List<String> notes = Stream.of(change.getSourcePath(), change.getTargetPath(), change.getOriginalPath()).filter(Objects::nonNull).toList();
            System.out.println("loaded " + change.getRepoEntry().getFile() + ": notes " + notes + ", changed lines "
                    + (snapshot.getResult() != null ? snapshot.getResult().changedLines() : 0));
        }

        Path agentFolder = Path.of(args[1]);
        AgentEventStore.saveRequest(agentFolder, "example", new AgentRequest("Explain the change", "example", new AgentModelOptions(null, null, null, null)));
        AgentEventStore.addSteeringPrompt(StoreFiles.backendFolder(agentFolder, "example"), "Keep it short");
        System.out.println("request: " + AgentEventStore.loadRequest(agentFolder, "example").prompt());
        System.out.println("steering prompts: " + AgentEventStore.loadSteeringPrompts(agentFolder, "example"));

        // The second id starts with "result:", so EntryGrouping.isResult counts it as a result
        // entry.
        Transcript transcript = new Transcript(List.of(
                new OutputEntry("prompt:1", EntryKind.PROMPT, "Prompt", "Explain the change", "", EntryStatus.COMPLETED, 0, true),
                new OutputEntry("result:1", EntryKind.ASSISTANT_OUTPUT, "Answer", "It *adds* a line.", "", EntryStatus.COMPLETED, 0, false)));
        RenderedOutput output = OutputRenderer.renderTranscript(transcript, 0);
        System.out.println("headers: " + output.getLines().values().stream().map(RenderedLine::getTitle).toList());
    }
}
