package norterex;

/**
 * The settings of one view, and the related files it shows.
 */
public record ViewSettings(RelatedFilesModel getRelatedFilesModel) {

    public ViewSettings() {
        this(new RelatedFilesModel());
    }
}
