/*
 * Holds a left and a right text content.
 */
package norterex;

record ContentPair(TextContent getLeft, TextContent getRight) {
}
