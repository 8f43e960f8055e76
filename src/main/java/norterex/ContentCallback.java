package norterex;

@FunctionalInterface
interface ContentCallback {

    /**
     * The found separators are those detected in the texts; the write separators are those to
     * write back with; the expected ones come from the attributes or the configuration, or are null.
     */
    Object apply(TextContent left, TextContent right, boolean binary, boolean textual, String message, FileMode leftWriter, FileMode rightWriter,
                 ContentFilters leftInfo, ContentFilters rightInfo, LineSeparator leftFound, LineSeparator rightFound, LineSeparator leftWrite, LineSeparator rightWrite,
                 LineSeparator expected, LineSeparator expectedRight, boolean originalOnly);
}
