/*
 * Four status constants whose lowercase names are also their name() text.
 */
package norterex;

enum LfsStatus {
    expected, unexpanded, handled, lockable
}
