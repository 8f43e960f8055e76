/*
 * Empty marker interface; DiffSnapshot implements it so snapshots can be handled as diff nodes.
 */
package norterex;

public interface DiffNode {
}
