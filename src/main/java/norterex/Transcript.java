/*
 * Immutable, Lombok-generated value holding the list of output entries.
 */
package norterex;

import java.util.List;

import lombok.Value;

@Value
class Transcript {
    List<OutputEntry> entries;
}
