/*
 * Accepts a list of related files; NO_OP ignores every list it is given.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RelatedFilesReceiver {
    RelatedFilesReceiver NO_OP = (relatedFiles) -> {};

    void setRelatedFiles(@NotNull List relatedFiles);
}
