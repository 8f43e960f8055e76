/*
 * Maps one output line to the output rules that apply to it.
 */
package norterex;

import java.io.IOException;

@FunctionalInterface
interface EventPredicate {

    FilterResult accept(OutputLine line) throws IOException;
}
