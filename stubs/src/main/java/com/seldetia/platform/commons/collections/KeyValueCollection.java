/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered pairs with string keys; values are strings, ints or nested collections. Adding a key
 * that is there replaces its value.
 */
public class KeyValueCollection implements Iterable<KeyValuePair>, Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> pairs = new LinkedHashMap<String, Object>();

	public void addString(String key, String value) {
		pairs.put(key, value);
	}

	public void addInt(String key, int value) {
		pairs.put(key, value);
	}

	public void addList(String key, KeyValueCollection value) {
		pairs.put(key, value);
	}

	public void remove(String key) {
		pairs.remove(key);
	}

	public KeyValuePair getPair(String key) {
		return pairs.containsKey(key) ? new KeyValuePair(key, pairs.get(key)) : null;
	}

	public String getString(String key) {
		Object value = pairs.get(key);
		return value == null ? null : value.toString();
	}

	public KeyValueCollection getList(String key) {
		Object value = pairs.get(key);
		return value instanceof KeyValueCollection ? (KeyValueCollection) value : null;
	}

	@Override
	public Iterator<KeyValuePair> iterator() {
		List<KeyValuePair> list = new ArrayList<KeyValuePair>();
		for (Map.Entry<String, Object> entry : pairs.entrySet()) {
			list.add(new KeyValuePair(entry.getKey(), entry.getValue()));
		}
		return list.iterator();
	}

	@Override
	public String toString() {
		return pairs.toString();
	}
}
