package com.dalnemex.tinyterm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dictionary of an XML property list, holding integer values.
 */
public class CenPlistDictionary {

	private LinkedHashMap<String, Integer> integers = new LinkedHashMap<String, Integer>();

	public void putInteger(String key, int value) {
		integers.put(key, value);
	}

	/**
	 * Returns null when the key holds no integer.
	 */
	public Integer getInteger(String key) {
		return integers.get(key);
	}

	Map<String, Integer> getIntegers() {
		return integers;
	}
}
