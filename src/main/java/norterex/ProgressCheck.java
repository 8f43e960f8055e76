/*
 * Callback that receives the current progress as an int.
 */
package norterex;

@FunctionalInterface
interface ProgressCheck {

    void check(int progress);
}
