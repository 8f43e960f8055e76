/*
 * Wraps a list of path specs; of builds an unmodifiable list from an array and rejects null
 * elements.
 */
package norterex;

import java.util.List;

record PathSpecs(List<String> specs) {

    static PathSpecs of(String[] specs) {
        return new PathSpecs(List.of(specs));
    }
}
