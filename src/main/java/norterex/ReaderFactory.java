/*
 * Makes a Reader over an input stream; TextCodec uses one to decode bytes.
 */
package norterex;

import java.io.InputStream;
import java.io.Reader;

@FunctionalInterface
interface ReaderFactory {

    Reader create(InputStream in);
}
