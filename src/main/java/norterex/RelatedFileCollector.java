/*
 * Builds the final list of related files for a repository through a fixed pipeline. It resolves
 * with the primary strategy, optionally resolves the provider's related entries, then links and
 * prunes. Each stage runs first for the primary-primary relation and then, when related entries
 * exist, for the related-primary relation. collect checks its arguments and runs one collector per
 * call, and each collector has its own ChangeResolver. Intermediate results are turned into file
 * lists and pushed to the sink as the pipeline advances, and the final list is both pushed and
 * returned.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class RelatedFileCollector {
    @NotNull
    private final Repository repository;
    @NotNull
    private final ResolveContext context;
    /**
     * Gets two lists per collect call when the provider returns no entries and four lists
     * otherwise; the last one is always the list that collect returns.
     */
    @NotNull
    private final Consumer resultSink;
    @NotNull
    private final ChangeResolver resolver;

    @NotNull
    static List collect(@NotNull Repository repository,
                         @NotNull RelatedFilesProvider provider,
                         @NotNull ResolveContext context,
                         @NotNull Consumer consumer) throws ResolveException {
        if (repository == null) {
            throwNullArgument(0);
        }

        if (provider == null) {
            throwNullArgument(1);
        }

        if (context == null) {
            throwNullArgument(2);
        }

        if (consumer == null) {
            throwNullArgument(3);
        }

        return new RelatedFileCollector(repository, context, consumer).collectFiles(provider);
    }

    /**
     * The constructor is private, so collectors exist only inside collect; argument codes 4 to 6
     * keep its checks apart from those in collect.
     */
    private RelatedFileCollector(@NotNull Repository repository, @NotNull ResolveContext context, @NotNull Consumer resultSink) {
        if (repository == null) {
            throwNullArgument(4);
        }

        if (context == null) {
            throwNullArgument(5);
        }

        if (resultSink == null) {
            throwNullArgument(6);
        }

        this.resolver = new ChangeResolver();
        this.repository = repository;
        this.context = context;
        this.resultSink = resultSink;
    }

    // Runs the resolve, link and prune steps; intermediate file lists are handed to the sink as they become available.
    @NotNull
    private List collectFiles(@NotNull RelatedFilesProvider provider) throws ResolveException {
        if (provider == null) {
            throwNullArgument(7);
        }

        // Each filter is built once and shared by the relation, link and prune steps of its type.
        RelationFilter primaryPrimaryFilter = ResolveUtils.filterFor(RelationType.PRIMARY_PRIMARY);
        RelationFilter relatedPrimaryFilter = ResolveUtils.filterFor(RelationType.RELATED_PRIMARY);
        ResolveResult resolved = applyStep(
                resolver.resolve(repository, ResolveStrategy.PRIMARY, context),
                new RelationStep(RelationType.PRIMARY_PRIMARY, primaryPrimaryFilter)
        );
        // The provider is called once; an empty list skips every related-primary stage, including
        // its resolve, link and prune.
        List relatedFiles = provider.getRelatedFiles(context);
        if (!relatedFiles.isEmpty()) {
            resolved = applyStep(
                    resolver.resolveRelated(resolved, relatedFiles, context),
                    new RelationStep(RelationType.RELATED_PRIMARY, relatedPrimaryFilter)
            );
        }

        ResolveResult linked = new RelatedLinkStep(RelationType.PRIMARY_PRIMARY, primaryPrimaryFilter).apply(resolved, context);
        if (!relatedFiles.isEmpty()) {
            linked = new RelatedLinkStep(RelationType.RELATED_PRIMARY, relatedPrimaryFilter).apply(linked, context);
        }

        ResolveResult pruned = new RelatedPruneStep(RelationType.PRIMARY_PRIMARY, primaryPrimaryFilter).apply(linked, context);
        if (!relatedFiles.isEmpty()) {
            // Publishes the state after the primary prune but before the related prune, so the
            // sink sees the list both before and after the related prune.
            publish(pruned);
            pruned = new RelatedPruneStep(RelationType.RELATED_PRIMARY, relatedPrimaryFilter).apply(pruned, context);
        }

        List result = ResolveUtils.toFileList(repository, pruned, context);
        resultSink.accept(result);
        if (result == null) {
            throwNullArgument(8);
        }

        return result;
    }

    /**
     * Applies one relation step and publishes its result; link steps are applied directly and are
     * not published.
     */
    @NotNull
    private ResolveResult applyStep(@NotNull ResolveResult result, @NotNull ResolveStep step) throws ResolveException {
        if (result == null) {
            throwNullArgument(9);
        }

        if (step == null) {
            throwNullArgument(10);
        }

        ResolveResult applied = step.apply(result, context);
        publish(applied);
        if (applied == null) {
            throwNullArgument(11);
        }

        return applied;
    }

    /**
     * Converts the result into a new file list on every call and hands it to the sink.
     */
    private void publish(@NotNull ResolveResult result) throws ResolveException {
        if (result == null) {
            throwNullArgument(12);
        }

        resultSink.accept(ResolveUtils.toFileList(repository, result, context));
    }

    // Builds and throws the exception for a null argument or a null return value, selected by code.
    private static void throwNullArgument(int code) {
        // This helper never returns normally. Codes 8 and 11 mark null returns and raise
        // IllegalStateException with no argument. The other codes name a parameter index; for
        // example, code 10 from applyStep gives "Argument 1 for @NotNull parameter must not be
        // null", while codes 0, 4, 7, 9 and 12 fall through to index 0.
        String message;
        switch (code) {
            case 8:
            case 11:
                message = "@NotNull method must not return null";
                break;
            default:
                message = "Argument %s for @NotNull parameter must not be null";
                break;
        }

        int length;
        switch (code) {
            case 8:
            case 11:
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
            case 10:
                args[0] = "1";
                break;
            case 2:
            case 6:
                args[0] = "2";
                break;
            case 3:
                args[0] = "3";
                break;
            case 8:
            case 11:
                break;
            default:
                args[0] = "0";
                break;
        }

        String formatted = String.format(message, args);
        RuntimeException exception;
        switch (code) {
            case 8:
            case 11:
                exception = new IllegalStateException(formatted);
                break;
            default:
                exception = new IllegalArgumentException(formatted);
                break;
        }

        throw exception;
    }
}
