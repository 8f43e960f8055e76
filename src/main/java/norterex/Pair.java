/*
 * Holds two untyped values as public final fields, each set once by the constructor.
 */
package norterex;

class Pair {

	public final Object first;
	public final Object second;

	Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}
