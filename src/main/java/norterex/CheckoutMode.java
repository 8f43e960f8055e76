/*
 * Checkout modes for CheckoutRunner.run; DEFAULT is the only one.
 */
package norterex;

enum CheckoutMode {
	DEFAULT
}
