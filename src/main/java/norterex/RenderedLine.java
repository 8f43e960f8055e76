package norterex;

import lombok.Value;

/**
 * What paintOutput draws on one header row.
 */
@Value
class RenderedLine {
    String entryId;
    String title;
    String summary;
    String statusLabel;
    EntryStatus status;
    boolean result;
    boolean prompt;
    boolean expanded;
    boolean expandable;
    boolean note;
}
