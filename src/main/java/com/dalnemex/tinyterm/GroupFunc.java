package com.dalnemex.tinyterm;

/**
 * Gives the key a value is grouped under.
 */
public interface GroupFunc<K, V> {
	K func(V value);
}
