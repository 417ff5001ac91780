/*
 * Reads a properties resource into one static map that every caller shares, and serves lookups
 * from that map, including error texts keyed as error_code_ followed by a number.
 */
package com.jd.softphone.core.utils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public final class ResourceUtils {

	private static Map<String, String> sourceMap = new HashMap<String, String>();

	public static String getValue(String key) {
		return sourceMap.get(key);
	}

	public static String getErrorMessage(int errorCode) {
		// For example, code 42 looks up error_code_42, and the result is null if init has not
		// loaded that key.
		String key = "error_code_" + errorCode;
		return ResourceUtils.getValue(key);
	}

	public static void init(String sourceName) {
		InputStream is = ResourceUtils.class.getResourceAsStream(sourceName + ".properties");
		ResourceBundle properties;
		try {
			properties = new PropertyResourceBundle(is);
			Enumeration<String> enumeration = properties.getKeys();
			String key = null;
			while (enumeration.hasMoreElements()) {
				key = enumeration.nextElement();
				// Repeated init calls merge into the same map, so a later bundle overwrites an
				// earlier value for a duplicate key.
				sourceMap.put(key, properties.getString(key));
			}
		} catch (Exception e) {
			// a missing or unreadable resource leaves the map unchanged
		}
	}

}
