/*
 * Resolves a repository into a ResolveResult, and merges the results of related source entries
 * into an existing result. resolveRelated calls resolve once for each entry, so every entry passes
 * the same null checks and uses the same settings. Every null argument and null return goes
 * through one helper, which picks the message, the argument index and the exception type from a
 * numeric code.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ChangeResolver {
    /**
     * Created once per resolver and reused by every resolve call, including the calls made for
     * related entries.
     */
    @NotNull
    private final ResolverSettings settings = SettingsFactory.create();

    @NotNull
    ResolveResult resolve(@NotNull Repository repository,
                          @NotNull ResolveStrategy strategy,
                          @NotNull ResolveContext context) throws ResolveException {
        if (repository == null) {
            throwNullArgument(0);
        }

        if (strategy == null) {
            throwNullArgument(1);
        }

        if (context == null) {
            throwNullArgument(2);
        }

        // A null result is reported as code 3, which raises IllegalStateException instead of
        // IllegalArgumentException.
        ResolveResult result = ResolveUtils.resolveWith(repository, strategy, settings, context);
        if (result == null) {
            throwNullArgument(3);
        }

        return result;
    }

    // Resolves each related entry and merges its graphs and files into the existing result.
    @NotNull
    ResolveResult resolveRelated(@NotNull ResolveResult existing,
                                 @NotNull List relatedFiles,
                                 @NotNull ResolveContext context) throws ResolveException {
        if (existing == null) {
            throwNullArgument(4);
        }

        if (relatedFiles == null) {
            throwNullArgument(5);
        }

        if (context == null) {
            throwNullArgument(6);
        }

        FileGraph primary = existing.primaryGraph();
        FileGraph secondary = existing.relatedGraph();
        // Copying the files keeps the addAll calls below out of the list returned by
        // existing.files(); with an empty relatedFiles the result simply carries this copy.
        List files = new ArrayList<>(existing.files());
        Iterator iterator = relatedFiles.iterator();

        while (iterator.hasNext()) {
            // The list is raw, so an element that is not a SourceEntry fails here with
            // ClassCastException; a ResolveException from any entry stops the whole merge.
            SourceEntry entry = (SourceEntry)iterator.next();
            ResolveResult resolved = resolve(entry.getSource(), ResolveStrategy.of(entry), context);
            primary = primary.merge(resolved.primaryGraph());
            secondary = secondary.merge(resolved.relatedGraph());
            files.addAll(resolved.files());
        }

        return new ResolveResult(existing.primary(), existing.secondary(), primary, secondary, files);
    }

    // Builds and throws the exception for a null argument or a null return value, selected by code.
    private static void throwNullArgument(int code) {
        // This helper never returns normally. Codes 1 and 5 name argument 1, codes 2 and 6 name
        // argument 2, and codes 0 and 4 name argument 0; for example, code 5 gives "Argument 1 for
        // @NotNull parameter must not be null".
        String message;
        switch (code) {
            case 3:
                message = "@NotNull method must not return null";
                break;
            default:
                message = "Argument %s for @NotNull parameter must not be null";
                break;
        }

        int length;
        switch (code) {
            case 3:
                length = 0;
                break;
            default:
                length = 1;
                break;
        }

        Object[] args = new Object[length];
        switch (code) {
            case 1:
            case 5:
                args[0] = "1";
                break;
            case 2:
            case 6:
                args[0] = "2";
                break;
            case 3:
                break;
            default:
                args[0] = "0";
                break;
        }

        String formatted = String.format(message, args);
        RuntimeException exception;
        switch (code) {
            case 3:
                exception = new IllegalStateException(formatted);
                break;
            default:
                exception = new IllegalArgumentException(formatted);
                break;
        }

        throw exception;
    }
}
