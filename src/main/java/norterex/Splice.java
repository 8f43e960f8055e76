package norterex;

/**
 * A single text replacement, as StyledText.replaceTextRange takes it.
 */
record Splice(int start, int removedLength, String inserted) {
}
