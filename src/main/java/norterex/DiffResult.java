/*
 * Holds the line edits of a diff and can refine each replacing edit into character edits.
 * withInnerEdits cuts each replaced block of lines out of both texts as strings and runs JGit's
 * histogram diff over them one character at a time, through the private Chars sequence and the
 * CHARS comparator. Edits that only insert or delete get an empty list, so innerEdits stays
 * index-aligned with edits.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.Sequence;
import org.eclipse.jgit.diff.SequenceComparator;

/**
 * The changed lines of a diff and, when computed, one list of changed characters per edit (empty
 * unless the edit replaces lines).
 */
record DiffResult(EditList edits, List<EditList> innerEdits) {

    /**
     * Compares characters by exact UTF-16 code unit, so the comparator in DiffOptions does not
     * apply here: case and whitespace changes always show up as character edits.
     */
    private static final SequenceComparator<Chars> CHARS = new SequenceComparator<>() {
        @Override
        public boolean equals(Chars a, int ai, Chars b, int bi) {
            return a.text.charAt(ai) == b.text.charAt(bi);
        }

        @Override
        public int hash(Chars sequence, int index) {
            // The char value itself is the hash, which agrees with equals.
            return sequence.text.charAt(index);
        }
    };

    /**
     * Counts each edit as the larger of its two sides. For example, 2 lines replaced by 5 count 5,
     * and an insertion of 3 lines counts 3.
     */
    int changedLines() {
        return edits.stream().mapToInt(edit -> Math.max(edit.getLengthA(), edit.getLengthB())).sum();
    }

    /**
     * left and right must be the texts the line edits were computed on, or the edit ranges point
     * at the wrong lines. The method returns a new result and leaves this one unchanged.
     */
    DiffResult withInnerEdits(TextContent left, TextContent right) {
        RawText a = left.toRawText();
        RawText b = right.toRawText();
        List<EditList> inner = new ArrayList<>();
        for (Edit edit : edits) {
            // getString with false keeps the trailing line feeds of the block, so a changed line
            // ending shows up as a character edit.
            inner.add(edit.getType() != Edit.Type.REPLACE ? new EditList() : DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(CHARS, new Chars(a.getString(edit.getBeginA(), edit.getEndA(), false)), new Chars(b.getString(edit.getBeginB(), edit.getEndB(), false))));
        }
        return new DiffResult(edits, inner);
    }

    /**
     * Exposes a String as a JGit Sequence whose elements are its chars.
     */
    private static final class Chars extends Sequence {

        final String text;

        Chars(String text) {
            this.text = text;
        }

        @Override
        public int size() {
            return text.length();
        }
    }
}
