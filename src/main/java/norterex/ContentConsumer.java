/*
 * Consumes a given stream into a result, failing with GitAccessException.
 */
package norterex;

import java.io.InputStream;

@FunctionalInterface
interface ContentConsumer {

	Object consume(InputStream in) throws GitAccessException;
}
