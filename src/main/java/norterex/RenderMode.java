/*
 * Offers one render mode, DEFAULT, which MarkdownRenderer.render takes as a parameter.
 */
package norterex;

enum RenderMode {
    DEFAULT
}
