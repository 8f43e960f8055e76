package norterex;

import java.io.OutputStream;

/**
 * Where a program's standard output goes.
 */
record OutputSink(OutputStream stream) {
}
