package norterex;

import static norterex.EntryKind.*;
import static norterex.EntryStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class OutputRendererTest {
    private static final long NOW = 1_000_000_000L;

    private static OutputEntry entry(String id, EntryKind kind, String title, String output, EntryStatus status, boolean expanded) {
        return new OutputEntry(id, kind, title, output, "", status, 0, expanded);
    }

    private static RenderedOutput render(OutputEntry... entries) {
        return OutputRenderer.renderTranscriptAt(new Transcript(List.of(entries)), 1, NOW);
    }

    private static String header(RenderedLine line) {
        return line.getTitle() + "|" + line.getSummary() + "|" + line.getStatusLabel() + (line.isNote() ? "|note" : "");
    }

    @Test
    void rendersOneHeaderRowPerEntryAndTheExpandedBodies() {
        RenderedOutput out = render(
                new OutputEntry("p", PROMPT, "Prompt", "Fix **the** bug", "", COMPLETED, NOW - 5_000, true),
                entry("a", ASSISTANT_OUTPUT, "Answer", "# Plan\n\nStep *one*\n\nStep two\n", COMPLETED, true),
                new OutputEntry("b", BASH, "Shell", "Older output hidden\n$ ls\nfile", "ls -la", COMPLETED, NOW - 65_000, true),
                entry("f", FILE_CHANGE, "Edit", "M src/a/B.java\nA C.txt", COMPLETED, false),
                entry("s", STDERR, "Errors", "boom\n\n", FAILED, true),
                new OutputEntry("running-group:1", TOOL_USE, "2 tools", "", "", IN_PROGRESS, NOW - 3_000, false),
                entry("skipped-runs:1", OTHER, "3 runs skipped", "", COMPLETED, false),
                entry("result:1", ASSISTANT_OUTPUT, "Final", "All *done*", COMPLETED, false),
                entry("result:2", ASSISTANT_OUTPUT, "Run failed", "Crash", FAILED, false));

        assertEquals(" \nFix the bug\n \nPlan\nStep one\nStep two\n \n...\n$ ls\nfile\n \n \nboom\n \n \n \n ", out.getText());
        assertEquals(List.of(0, 2, 6, 10, 11, 13, 14, 15, 16), List.copyOf(out.getLines().keySet()));
        assertEquals(List.of(
                "Prompt (5s)|Fix the bug|done",
                "Answer|Plan|done",
                "Shell (1m 5s)|ls -la|done",
                "Edit|B.java, C.txt|done",
                "Errors|boom|failed",
                "2 tools (3s) -|||note",
                "3 runs skipped|||note",
                "Result|All done|done",
                "Run failed|Crash|failed"), out.getLines().values().stream().map(OutputRendererTest::header).toList());
        RenderedLine prompt = out.getLines().get(0);
        assertTrue(prompt.isPrompt() && prompt.isExpanded() && !prompt.isResult());
        assertTrue(out.getLines().get(16).isResult());
    }

    @Test
    void aBodyThatRendersToNothingKeepsItsLine() {
        RenderedOutput out = render(entry("l", REASONING, "Refs", "[a]: /url", COMPLETED, true), entry("n", OTHER, "Next", "", COMPLETED, false));
        assertEquals(" \n \n ", out.getText());
        assertEquals(List.of(0, 2), List.copyOf(out.getLines().keySet()));
    }

    @Test
    void splicesOneRenderIntoTheNext() {
        OutputEntry first = entry("a", BASH, "A", "one", COMPLETED, false);
        String before = render(first, entry("b", BASH, "B", "two\nlines", COMPLETED, false)).getText();
        String after = render(first, entry("b", BASH, "B", "two\nlines", COMPLETED, true)).getText();
        Splice splice = OutputRenderer.diffSplice(before, after);
        assertEquals(new Splice(3, 0, "\ntwo\nlines"), splice);
        assertEquals(after, before.substring(0, splice.start()) + splice.inserted() + before.substring(splice.start() + splice.removedLength()));
        // The suffix never overlaps the prefix.
        assertEquals(new Splice(2, 0, "a"), OutputRenderer.diffSplice("aa", "aaa"));
        assertEquals(new Splice(0, 2, ""), OutputRenderer.diffSplice("ab", ""));
    }

    @Test
    void paintsHeaderRowsButNotTheBodyUnderThem() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image image = new Image(display, 300, 120);
        try {
            StyledText text = new StyledText(shell, SWT.READ_ONLY);
            text.setBounds(0, 0, 300, 120);
            RenderedOutput out = render(entry("s", STDERR, "Errors", "boom", FAILED, true));
            text.setText(out.getText());
            text.setStyleRanges(out.getStyles().toStyleRanges(display));
            text.addListener(SWT.Paint, event -> OutputRenderer.paintOutput(out, text, null, null, event));
            shell.open();
            GC gc = new GC(image);
            text.print(gc);
            gc.dispose();

            assertEquals(new RGB(190, 30, 30), text.getStyleRangeAtOffset(2).foreground.getRGB());
            ImageData data = image.getImageData();
            int headerY = text.getLinePixel(0) + text.getLineHeight() / 2;
            RGB headerBackground = new RGB(240, 240, 240);
            RGB marker = new RGB(212, 60, 60);
            assertEquals(headerBackground, data.palette.getRGB(data.getPixel(290, headerY)));
            for (int y = text.getLinePixel(1); y < text.getLinePixel(2); y++) {
                for (int x = 0; x < 300; x++) {
                    RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                    assertFalse(rgb.equals(headerBackground) || rgb.equals(marker), "body pixel " + x + "," + y + " is " + rgb);
                }
            }
        } finally {
            image.dispose();
            shell.dispose();
        }
    }

    @Test
    void escapesControlCharactersInTitlesAndSummaries() {
        RenderedLine line = render(entry("o", OTHER, "a\nb\tc\rd\u0007e\u2028", "x\u0001y", COMPLETED, false)).getLines().get(0);
        assertEquals("a\\nb\\tc\\rd\\u0007e\\u2028", line.getTitle());
        assertEquals("x\\u0001y", line.getSummary());
    }

    @Test
    void formatsElapsedTimeInAtMostTwoUnits() {
        Map<Long, String> cases = Map.of(59_999L, "T (59s)", 65_000L, "T (1m 5s)", 120_000L, "T (2m)",
                3_725_000L, "T (1h 2m)", 90_000_000L, "T (1d 1h)", -5_000L, "T (0s)", NOW, "T");
        cases.forEach((elapsed, title) -> assertEquals(title,
                render(new OutputEntry("o", OTHER, "T", "", "", COMPLETED, NOW - elapsed, false)).getLines().get(0).getTitle()));
    }

    @Test
    void summaryDropsRepeatsOfTheTitleAndIsCapped() {
        String longLine = "x".repeat(200);
        RenderedOutput out = render(
                entry("1", OTHER, "Run tests", "\n  Run tests  ", COMPLETED, false),
                new OutputEntry("2", BASH, "Bash: npm test", "", "npm test", COMPLETED, 0, false),
                entry("3", BASH, "Make", "$ make\nbuilt\nExit code: 0", COMPLETED, false),
                entry("4", LAUNCHER, "Launch", "LAUNCHER: started\nRepository: /r", COMPLETED, false),
                entry("5", OTHER, "Long", longLine, COMPLETED, false));
        assertEquals(List.of("", "", "built", "started", "x".repeat(157) + "..."),
                out.getLines().values().stream().map(RenderedLine::getSummary).toList());
    }

    @Test
    void noEntriesGiveTheEmptyOutput() {
        RenderedOutput out = OutputRenderer.renderTranscript(new Transcript(List.of()), 0);
        assertEquals("", out.getText());
        assertTrue(out.getLines().isEmpty());
    }
}
