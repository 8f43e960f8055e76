/*
 * Turns a transcript of output entries into StyledText content plus a map of header rows, then
 * paints those header rows directly onto the widget. renderTranscriptAt writes a one-space
 * placeholder line for each entry and, for expanded entries, the entry body below it, and records
 * which text line holds each header. During a paint event, paintOutput looks those line indices up
 * and draws the row background, gutter bar, disclosure triangle, title, status label and summary
 * with the event's GC. Header strings, including elapsed time and spinner frame, are fixed when
 * rendering, so only a new render advances them. diffSplice reduces two rendered texts to a single
 * replaced range.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless: all members are static and work only on their arguments plus the shared dimmed style
 * key.
 */
final class OutputRenderer {
    /**
     * Style used for the "..." that appendText puts in place of a hidden-output marker line.
     */
    private static final ThemeKey dimmedStyle = new ThemeKey(ColorUtil.DIMMED);

    /**
     * Uses the wall clock as the reference time for elapsed durations; tests can call
     * renderTranscriptAt with a fixed time.
     */
    static @NotNull RenderedOutput renderTranscript(@NotNull Transcript transcript, int tick) {
        return renderTranscriptAt(transcript, tick, System.currentTimeMillis());
    }

    /**
     * The line map is keyed by Integer text line index and holds only header rows. Body lines have
     * no key, so paintOutput skips them and StyledText draws them with the builder's styles.
     */
    static @NotNull RenderedOutput renderTranscriptAt(@NotNull Transcript transcript, int tick, long currentTimeMillis) {
        StyleBuilder builder = new StyleBuilder();
        LinkedHashMap lines = new LinkedHashMap<>();
        int lineIndex = 0;
        boolean previousDetail = false;
        for (OutputEntry entry : transcript.getEntries()) {
            // previousDetail is true once any entry has been emitted, so every header after the
            // first starts on a new line and the text never begins or ends with a break.
            if (previousDetail) {
                builder.appendLineBreaks(1);
            }
            lines.put(lineIndex, buildLine(entry, tick, currentTimeMillis));
            // The header row is a single space; its visible content is painted later by paintLine,
            // so this only reserves one text line.
            builder.append(" ");
            previousDetail = true;
            lineIndex++;
            // Blank output adds no body, so a collapsed or empty entry takes exactly one line.
            if (entry.isExpanded() && !entry.getOutput().isBlank()) {
                builder.appendLineBreaks(1);
                int detailStart = builder.getLength();
                appendEntry(builder, entry);
                lineIndex += countLines(builder.getText().substring(detailStart));
            }
        }
        // An empty transcript yields RenderedOutput.empty() rather than an empty text with an
        // empty map.
        return previousDetail
                ? new RenderedOutput(builder.getText(), builder, lines)
                : RenderedOutput.empty();
    }

    /**
     * The suffix is capped so that prefix and suffix never overlap in the shorter string. Example:
     * before "abc", after "abbc" gives prefix 2 and suffix min(3 - 2, 2) = 1, so the splice is
     * offset 2, remove 0, insert "b".
     */
    static @NotNull Splice diffSplice(@NotNull String before, @NotNull String after) {
        int prefix = DiffUtil.commonPrefixLength(before, after);
        int suffix = Math.min(Math.min(before.length(), after.length()) - prefix, DiffUtil.commonSuffixLength(before, after));
        return new Splice(
                prefix,
                before.length() - prefix - suffix,
                after.substring(prefix, after.length() - suffix)
        );
    }

    static void paintOutput(@NotNull RenderedOutput renderedOutput, @NotNull StyledText text, @Nullable Font boldMarkdownFont, @Nullable String selectedEntryId, @NotNull Event event) {
        // Nothing to paint when no entries were rendered; this also avoids line lookups on an
        // empty widget.
        if (renderedOutput.getLines().isEmpty()) {
            return;
        }
        Rectangle clientArea = text.getClientArea();
        // Only the part of the client area inside the GC clip is repainted, so only lines touched
        // by that region are visited.
        Rectangle drawingBounds = clientArea.intersection(event.gc.getClipping());
        int firstLine = text.getLineIndex(drawingBounds.y);
        int lastLine = text.getLineIndex(drawingBounds.y + drawingBounds.height);
        for (int lineIndex = firstLine; lineIndex <= lastLine; lineIndex++) {
            // Body lines have no map entry and return null here.
            RenderedLine line = renderedOutput.getLines().get(lineIndex);
            if (line != null) {
                paintLine(line, lineIndex, text, boldMarkdownFont, selectedEntryId, event, clientArea);
            }
        }
    }

    private static void appendEntry(@NotNull StyleBuilder builder, @NotNull OutputEntry entry) {
        // Trailing whitespace is stripped so the body adds no empty last line, which would shift
        // the line count used in renderTranscriptAt.
        String body = entry.getOutput().stripTrailing();
        if (isMarkdownKind(entry)) {
            MarkdownRenderer.render(MarkdownParser.parse(body), builder, new ThemeKey("markdown.background"), RenderMode.DEFAULT, TextMode.DEFAULT, false);
        } else if (entry.getKind() == EntryKind.STDERR || entry.getKind() == EntryKind.TERMINAL) {
            builder.appendStyled(body, new ThemeKey("agent.output.errorForeground"));
        } else {
            appendText(builder, body);
        }
    }

    private static void appendText(@NotNull StyleBuilder builder, @NotNull String body) {
        // The -1 limit keeps empty lines, and rejoining with "\n" keeps the line count equal to
        // the input's.
        String[] lines = body.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                builder.append("\n");
            }
            String line = lines[i];
            // Only a line that matches the marker exactly is replaced; lines with surrounding
            // spaces are printed unchanged.
            if (line.equals("Older output hidden")) {
                builder.appendStyled("...", dimmedStyle);
            } else {
                builder.append(line);
            }
        }
    }

    private static boolean isMarkdownKind(@NotNull OutputEntry entry) {
        // The default branch makes any kind not listed here render as plain text.
        switch (entry.getKind()) {
            case TOOL_USE:
            case BASH:
            case LAUNCHER:
            case LAUNCH_PARAMETERS:
            case FILE_CHANGE:
            case STDERR:
            case TERMINAL:
            case OTHER:
                return false;
            case PROMPT:
            case ASSISTANT_OUTPUT:
            case REASONING:
            case PLAN_UPDATE:
            case WEB_SEARCH:
            case MCP_TOOL:
                return true;
            default:
                return false;
        }
    }

    private static @NotNull RenderedLine buildLine(@NotNull OutputEntry entry, int tick, long currentTimeMillis) {
        // Running groups and skipped-run entries become note rows: a title only, with no summary,
        // status label or disclosure marker.
        if (EntryGrouping.isRunningGroup(entry)) {
            String title = escapeControls(runningTitle(entry, tick, currentTimeMillis));
            return buildNoteLine(entry, title);
        }
        if (EntryGrouping.isSkippedRuns(entry)) {
            String title = escapeControls(entry.getTitle());
            return buildNoteLine(entry, title);
        }
        boolean isResult = EntryGrouping.isResult(entry);
        // A completed result entry shows "Result" as its title instead of the entry's own title.
        boolean successfulResult = isResult && entry.getStatus() == EntryStatus.COMPLETED;
        return new RenderedLine(
                entry.getId(),
                escapeControls(entryTitle(entry, currentTimeMillis, successfulResult)),
                escapeControls(summaryLine(entry)),
                statusLabel(entry.getStatus(), tick),
                entry.getStatus(),
                isResult,
                entry.getKind() == EntryKind.PROMPT,
                entry.isExpanded(),
                true,
                false);
    }

    private static @NotNull RenderedLine buildNoteLine(@NotNull OutputEntry entry, @NotNull String title) {
        // Only the last flag is true, which paintLine reads through isNote. The title is passed
        // through unchanged, so callers escape it first.
        return new RenderedLine(entry.getId(), title, "", "", entry.getStatus(), false, false, false, false, true);
    }

    private static @NotNull String entryTitle(@NotNull OutputEntry entry, long currentTimeMillis, boolean successfulResult) {
        return withElapsed(successfulResult ? "Result" : entry.getTitle(), entry.getStartTime(), currentTimeMillis);
    }

    private static @NotNull String withElapsed(@NotNull String title, long startedAtMillis, long currentTimeMillis) {
        // A start time of zero or less means no start time is known, and the title is shown
        // without a duration.
        if (startedAtMillis <= 0L) {
            return title;
        }
        // Negative elapsed time, when the given time is earlier than the start, is clamped to 0
        // and shows as "0s". Example: start 1000, now 126000 gives 125000 ms, shown as "Title (2m
        // 5s)".
        long elapsedMillis = Math.max(0L, currentTimeMillis - startedAtMillis);
        return title + " (" + formatDuration(elapsedMillis) + ")";
    }

    private static @NotNull String titleWithElapsed(@NotNull OutputEntry entry, long currentTimeMillis) {
        return withElapsed(entry.getTitle(), entry.getStartTime(), currentTimeMillis);
    }

    private static @NotNull String runningTitle(@NotNull OutputEntry entry, int tick, long currentTimeMillis) {
        return titleWithElapsed(entry, currentTimeMillis) + " " + spinnerFrame(tick);
    }

    private static @NotNull String statusLabel(@NotNull EntryStatus status, int tick) {
        // A switch expression with no default, so each EntryStatus constant needs a case here.
        return switch (status) {
            case IN_PROGRESS -> "Running " + spinnerFrame(tick);
            case COMPLETED -> "done";
            case FAILED -> "failed";
        };
    }

    private static @NotNull String spinnerFrame(int tick) {
        // The tick argument drives the spinner frame. floorMod keeps negative values in 0..3, so
        // tick -1 gives frame 3, "|".
        return switch (Math.floorMod(tick, 4)) {
            case 0 -> "/";
            case 1 -> "-";
            case 2 -> "\\";
            default -> "|";
        };
    }

    private static @NotNull String summaryLine(@NotNull OutputEntry entry) {
        // splitLines drops blank lines, so firstItem yields the first non-blank line of output.
        List lines = splitLines(entry.getOutput());
        // There is no default here either, so each EntryKind constant must be listed in some case.
        String summary = switch (entry.getKind()) {
            case ASSISTANT_OUTPUT -> trimLaunchPrefix(firstItem(lines));
            case REASONING -> trimLaunchPrefix(firstItem(lines));
            case PLAN_UPDATE -> trimLaunchPrefix(firstItem(lines));
            // A non-blank command wins; otherwise the last output line that is neither an echoed
            // "$ " command nor an exit-code line is used.
            case TOOL_USE, BASH -> trimLaunchPrefix(!entry.getCommand().isBlank()
                    ? entry.getCommand()
                    : lastNonMatching(lines, "$ ", "Exit code: "));
            case LAUNCHER -> trimLaunchPrefix(lastNonMatching(lines, "Repository: ", "$ "));
            case WEB_SEARCH -> trimLaunchPrefix(firstItem(lines));
            case MCP_TOOL -> trimLaunchPrefix(firstItem(lines));
            case FILE_CHANGE -> trimLaunchPrefix(joinNames(lines));
            case PROMPT, LAUNCH_PARAMETERS, STDERR, TERMINAL, OTHER -> trimLaunchPrefix(firstItem(lines));
        };
        if (isMarkdownKind(entry)) {
            // Markdown kinds are reduced to plain text after the first trim, then trimmed and
            // capped again, since conversion can change length and leading space.
            summary = trimLaunchPrefix(MarkdownRenderer.toPlainText(summary));
        }
        // The summary is dropped if it would repeat the end of the title. Example: title "Run: npm
        // test" with summary "npm test" gives "". Blank is checked first because every title ends
        // with "".
        return summary.isBlank() || summary.equals(entry.getTitle()) || entry.getTitle().endsWith(summary)
                ? ""
                : summary;
    }

    private static @NotNull String joinNames(@NotNull List paths) {
        StringJoiner joiner = new StringJoiner(", ");
        for (String path : (List<String>) paths) {
            joiner.add(baseName(path));
        }
        return joiner.toString();
    }

    private static @NotNull String baseName(@NotNull String path) {
        // Text up to the first space is dropped, then the path up to the last slash of either
        // kind. Example: "M src/app/Main.java" gives "Main.java".
        int space = path.indexOf(' ');
        String candidate = (space >= 0 ? path.substring(space + 1) : path).trim();
        int slash = Math.max(candidate.lastIndexOf('/'), candidate.lastIndexOf('\\'));
        return slash >= 0 ? candidate.substring(slash + 1) : candidate;
    }

    private static @NotNull String formatDuration(long durationMillis) {
        // Each unit truncates and only the next smaller unit is kept. Examples: 59999 ms gives
        // "59s", 3661 s gives "1h 1m" with the seconds dropped, and 90000 s gives "1d 1h".
        long seconds = durationMillis / 1000L;
        if (seconds < 60L) {
            return seconds + "s";
        } else {
            long minutes = seconds / 60L;
            long remainingSeconds = seconds % 60L;
            if (minutes < 60L) {
                return remainingSeconds == 0L
                        ? minutes + "m"
                        : minutes + "m " + remainingSeconds + "s";
            } else {
                long hours = minutes / 60L;
                long remainingMinutes = minutes % 60L;
                if (hours < 24L) {
                    return remainingMinutes == 0L
                            ? hours + "h"
                            : hours + "h " + remainingMinutes + "m";
                } else {
                    long days = hours / 24L;
                    long remainingHours = hours % 24L;
                    return remainingHours == 0L
                            ? days + "d"
                            : days + "d " + remainingHours + "h";
                }
            }
        }
    }

    private static void paintLine(@NotNull RenderedLine renderedLine, int lineIndex, @NotNull StyledText text, @Nullable Font boldMarkdownFont, @Nullable String selectedEntryId, @NotNull Event event, @NotNull Rectangle clientArea) {
        // Pixel positions come from the widget, so they follow its scroll offset and current font.
        int lineOffset = text.getOffsetAtLine(lineIndex);
        Point lineStart = text.getLocationAtOffset(lineOffset);
        int paintY = text.getLinePixel(lineIndex);
        int lineHeight = text.getLineHeight(lineOffset);
        int charWidth = TextMetrics.getCharWidth(text);
        GC gc = event.gc;
        // Result styling applies only to result entries; a prompt or ordinary header in FAILED
        // status keeps the header colors.
        boolean completed = renderedLine.isResult() && renderedLine.getStatus() == EntryStatus.COMPLETED;
        boolean failed = renderedLine.isResult() && renderedLine.getStatus() == EntryStatus.FAILED;
        boolean boldHeader = completed || failed || renderedLine.isPrompt();
        // True only for result rows still IN_PROGRESS; their title uses the status accent color
        // instead of the header foreground.
        boolean dimSecondary = !boldHeader && renderedLine.isResult();
        Color rowBackground;
        Color foreground;
        // Colors are chosen in priority order: completed result, failed result, prompt, then the
        // plain header.
        if (completed) {
            rowBackground = ThemeColors.getColor("agent.output.result.background", event.display);
            foreground = ThemeColors.getColor("agent.output.result.foreground", event.display);
        } else if (failed) {
            rowBackground = ThemeColors.getColor("agent.output.failure.background", event.display);
            foreground = ThemeColors.getColor("agent.output.failure.foreground", event.display);
        } else if (renderedLine.isPrompt()) {
            rowBackground = ThemeColors.getColor("agent.output.prompt.background", event.display);
            foreground = ThemeColors.getColor("agent.output.prompt.foreground", event.display);
        } else {
            rowBackground = ThemeColors.getColor("agent.output.header.background", event.display);
            foreground = ThemeColors.getColor("agent.output.header.foreground", event.display);
        }
        Color secondaryForeground = ThemeColors.getColor("agent.output.header.secondaryForeground", event.display);
        Color gutterColor = lineAccent(event.display, renderedLine);
        boolean selected = Objects.equals(selectedEntryId, renderedLine.getEntryId());
        // Note rows get no marker, bracketed status or summary. Only skipped-run notes get a
        // gutter bar, and their text starts where header titles start.
        if (renderedLine.isNote()) {
            gc.setBackground(rowBackground);
            gc.fillRectangle(clientArea.x, paintY, clientArea.width, lineHeight);
            paintSelection(gc, clientArea, paintY, lineHeight, event.display, selected);
            if (EntryGrouping.isSkippedRunsId(renderedLine.getEntryId())) {
                gc.setBackground(gutterColor);
                gc.fillRectangle(clientArea.x, paintY, gutterWidth(charWidth), lineHeight);
            }
            gc.setForeground(secondaryForeground);
            int textX = badgeAdvance(lineStart.x, lineHeight, charWidth);
            paintText(gc, renderedLine.getTitle(), textX, paintY, lineHeight);
        } else {
            // The fill order matters: row background, then selection tint, then gutter, so the
            // gutter bar stays untinted.
            gc.setBackground(rowBackground);
            gc.fillRectangle(clientArea.x, paintY, clientArea.width, lineHeight);
            paintSelection(gc, clientArea, paintY, lineHeight, event.display, selected);

            gc.setBackground(gutterColor);
            gc.fillRectangle(clientArea.x, paintY, gutterWidth(charWidth), lineHeight);
            // Layout is six character widths of indent, the marker, and six more before the title.
            // badgeAdvance repeats this sum for note rows.
            int markerX = lineStart.x + 6 * charWidth;
            Color markerForeground = boldHeader ? foreground : gutterColor;
            int nextX = paintMarker(gc, markerForeground, markerX, paintY, lineHeight, renderedLine.isExpanded(), charWidth);
            int textX = nextX + 6 * charWidth;
            // The bold font, if given, applies only to the title; the previous font is restored
            // before the status and summary are drawn.
            Font previousFont = gc.getFont();
            if (boldMarkdownFont != null) {
                gc.setFont(boldMarkdownFont);
            }
            gc.setForeground(boldHeader ? foreground : (dimSecondary ? gutterColor : foreground));
            nextX = paintText(gc, renderedLine.getTitle(), textX, paintY, lineHeight);
            gc.setFont(previousFont);
            gc.setForeground(boldHeader ? foreground : gutterColor);
            // Each paintText call returns the x after its text, so title, status and summary are
            // drawn one after another on the same row.
            nextX = paintText(gc, "  [" + renderedLine.getStatusLabel() + "]", nextX, paintY, lineHeight);
            if (!renderedLine.getSummary().isBlank()) {
                gc.setForeground(boldHeader ? foreground : secondaryForeground);
                paintText(gc, "  " + renderedLine.getSummary(), nextX, paintY, lineHeight);
            }
        }
    }

    private static void paintSelection(@NotNull GC gc, @NotNull Rectangle clientArea, int paintY, int lineHeight, @NotNull Display display, boolean selected) {
        if (!selected) {
            return;
        }
        Color previousBackground = gc.getBackground();
        // Mixes 15 percent of the system list selection color into the row background that is
        // currently set.
        Color highlight = ColorUtil.blend(previousBackground, display.getSystemColor(SWT.COLOR_LIST_SELECTION), 0.15);
        try {
            gc.setBackground(highlight);
            gc.fillRectangle(clientArea.x, paintY, clientArea.width, lineHeight);
        } finally {
            // The blended color is disposed right after the fill, and the background is restored
            // even if painting throws.
            highlight.dispose();
            gc.setBackground(previousBackground);
        }
    }

    private static int gutterWidth(int charWidth) {
        // For a positive char width this is three character widths, e.g. 24 px for width 8.
        return Math.max(charWidth, 3 * charWidth);
    }

    /**
     * Uses the same formula as paintMarker's size. With charWidth 8 and lineHeight 20 the image
     * width is min(48, 10) = 10 and text starts 106 px right of textX.
     */
    private static int badgeAdvance(int textX, int lineHeight, int charWidth) {
        int imageWidth = Math.min(6 * charWidth, lineHeight / 2);
        return textX + 6 * charWidth + imageWidth + 6 * charWidth;
    }

    private static @NotNull Color lineAccent(@NotNull Display display, @NotNull RenderedLine renderedLine) {
        // Accent priority: skipped runs bar, prompt background, failed-result background, then the
        // color for the status.
        if (EntryGrouping.isSkippedRunsId(renderedLine.getEntryId())) {
            return ThemeColors.getColor("agent.output.skippedRuns.bar", display);
        } else if (renderedLine.isPrompt()) {
            return ThemeColors.getColor("agent.output.prompt.background", display);
        } else if (renderedLine.isResult() && renderedLine.getStatus() == EntryStatus.FAILED) {
            return ThemeColors.getColor("agent.output.failure.background", display);
        } else {
            return statusColor(display, renderedLine.getStatus());
        }
    }

    private static @NotNull Color statusColor(@NotNull Display display, @NotNull EntryStatus status) {
        // Same exhaustiveness rule as statusLabel: each EntryStatus needs a case.
        return switch (status) {
            case IN_PROGRESS -> ThemeColors.getColor("agent.output.status.running", display);
            case COMPLETED -> ThemeColors.getColor("agent.output.status.completed", display);
            case FAILED -> ThemeColors.getColor("agent.output.status.failed", display);
        };
    }

    // Draws a downward triangle when expanded, a rightward one otherwise.
    private static int paintMarker(@NotNull GC gc, @NotNull Color color, int markerX, int paintY, int lineHeight, boolean expanded, int charWidth) {
        // Sized to the smaller of six character widths and half the line height. With charWidth 8
        // and lineHeight 20 the size is 10, so the collapsed triangle is 10 high and 5 wide.
        int visualSize = Math.min(6 * charWidth, lineHeight / 2);
        int centerY = paintY + lineHeight / 2;
        gc.setBackground(color);
        if (expanded) {
            gc.fillPolygon(new int[]{
                    markerX, centerY - visualSize / 4,
                    markerX + visualSize, centerY - visualSize / 4,
                    markerX + visualSize / 2, centerY + visualSize / 3
            });
        } else {
            gc.fillPolygon(new int[]{
                    markerX, centerY - visualSize / 2,
                    markerX, centerY + visualSize / 2,
                    markerX + visualSize / 2, centerY
            });
        }
        // Returns the full marker size as the advance in both states, so the title does not shift
        // when an entry expands or collapses.
        return markerX + visualSize;
    }

    private static int paintText(@NotNull GC gc, @NotNull String text, int paintX, int paintY, int lineHeight) {
        // Empty text is neither measured nor drawn, and the x position passes through unchanged.
        if (text.isEmpty()) {
            return paintX;
        }
        Point textSize = gc.stringExtent(text);
        // Centers the text vertically; a padding that would be negative is clamped to 0 so text
        // never starts above the row.
        int yPadding = Math.max(0, (lineHeight - textSize.y) / 2);
        // The true flag draws transparently, keeping the row and selection fills behind the text.
        gc.drawText(text, paintX, paintY + yPadding, true);
        return paintX + textSize.x;
    }

    private static @NotNull List splitLines(@NotNull String value) {
        List result = new ArrayList();
        // CRLF is handled before lone CR so that a CRLF pair becomes one break instead of two.
        String normalized = value.replace("\r\n", "\n").replace('\r', '\n');
        for (String line : normalized.split("\n")) {
            if (!line.isBlank()) {
                result.add(line);
            }
        }
        return result;
    }

    private static @NotNull String firstItem(@NotNull List items) {
        return items.isEmpty() ? "" : (String)items.getFirst();
    }

    private static @NotNull String lastNonMatching(@NotNull List lines, @NotNull String... prefixes) {
        // Scans from the end, so the latest qualifying line wins.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = (String)lines.get(i);
            boolean matched = false;
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return line;
            }
        }
        // If every line starts with one of the prefixes, the last line is returned anyway. An
        // empty list gives "".
        return lines.isEmpty() ? "" : (String)lines.getLast();
    }

    private static @NotNull String trimLaunchPrefix(@Nullable String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        if (text.startsWith("LAUNCHER: ")) {
            text = text.substring("LAUNCHER: ".length());
        }
        // Caps the result at 160 characters: 157 kept plus "...". Example: a 200-character value
        // becomes 160 characters.
        if (text.length() > 160) {
            text = text.substring(0, 157) + "...";
        }
        return text;
    }

    // Replaces line breaks, tabs, control characters and line/paragraph separators with visible escapes.
    private static @NotNull String escapeControls(@NotNull String value) {
        // The builder is created only at the first character that needs escaping, so strings
        // without any return the same instance unchanged.
        StringBuilder result = null;
        for (int i = 0; i < value.length(); i++) {
            String escaped = escapeChar(value.charAt(i));
            if (escaped == null) {
                if (result != null) {
                    result.append(value.charAt(i));
                }
            } else {
                if (result == null) {
                    result = new StringBuilder(value.length() + 8);
                    // Copies the plain characters before i that were skipped while no builder
                    // existed.
                    result.append(value, 0, i);
                }
                result.append(escaped);
            }
        }
        return result != null ? result.toString() : value;
    }

    private static @Nullable String escapeChar(char c) {
        return switch (c) {
            // A null result means the character is kept as it is.
            case '\n' -> "\\n";
            case '\r' -> "\\r";
            case '\t' -> "\\t";
            // Locale.ROOT fixes the hex digits to ASCII. Example: char 0x07 becomes a backslash
            // followed by "u0007".
            default -> isControlChar(c)
                    ? String.format(Locale.ROOT, "\\u%04x", (int)c)
                    : null;
        };
    }

    private static boolean isControlChar(char c) {
        int type = Character.getType(c);
        // Besides ISO controls, line and paragraph separators count as control characters.
        return Character.isISOControl(c) || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR;
    }

    private static int countLines(@NotNull String value) {
        // Empty text counts as zero lines; otherwise the count is newlines plus one. Example:
        // "a\nb" gives 2, matching how the body extends the widget's line count.
        if (value.isEmpty()) {
            return 0;
        } else {
            int count = 1;
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == '\n') {
                    count++;
                }
            }
            return count;
        }
    }
}
