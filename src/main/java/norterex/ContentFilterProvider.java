/*
 * Looks up the filter for a named driver, or throws FilterUnavailableException.
 */
package norterex;

@FunctionalInterface
interface ContentFilterProvider {

	Object get(String driver) throws FilterUnavailableException;
}
