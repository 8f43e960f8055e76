package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A loaded entry with its diff, as one view shows it.
 */
@lombok.Value
public class DiffSnapshot implements DiffNode {

    AbstractFileChange entry;
    @Nullable DiffResult result;
    PathFilter pathFilter;
    DiffOptions diffOptions;
    ViewSettings viewModel;
    DiffCopier copier;
}
