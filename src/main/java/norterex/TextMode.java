/*
 * Text mode with a single DEFAULT value.
 */
package norterex;

enum TextMode {
    DEFAULT
}
