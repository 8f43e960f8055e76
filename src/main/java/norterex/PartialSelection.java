/*
 * Exposes a selection as a sized sequence of strings read by index.
 */
package norterex;

interface PartialSelection {

    int size();

    String get(int index);
}
