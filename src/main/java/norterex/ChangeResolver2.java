/*
 * Resolves a nullable tagged key into another, possibly null, tagged key while reporting progress,
 * and exposes its repository.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChangeResolver2 {

	Repository getRepository ();

	@Nullable
	TaggedKey resolve (@NotNull ProgressMonitor monitor, @Nullable TaggedKey key) throws IOException, ResolveException;

}
