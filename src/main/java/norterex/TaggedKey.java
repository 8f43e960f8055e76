/*
 * Pairs a key with an index. sameKey compares only the keys and treats null on either side as not
 * the same.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class TaggedKey {

	final Object key;
	final int index;

	public static boolean sameKey (@Nullable TaggedKey key1, @Nullable TaggedKey key2) {
		return key1 != null && key2 != null && Objects.equals(key1.key, key2.key);
	}

	public TaggedKey (Object key, int index) {
		this.key = key;
		this.index = index;
	}

}
