package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The related files a view shows: a list of RelatedFile.
 */
public class RelatedFilesModel implements RelatedFilesReceiver {

    private volatile List relatedFiles = List.of();

    @Override
    public void setRelatedFiles(@NotNull List relatedFiles) {
        this.relatedFiles = relatedFiles;
    }

    public List getRelatedFiles() {
        return relatedFiles;
    }
}
