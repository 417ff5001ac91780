package com.jd.softphone.core.utils;

import com.jd.softphone.core.Constants;
import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.collections.KeyValuePair;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

public final class CommonUtils {

	private static final Gson gson = new Gson();

	/** The keys of the parameter groups that setParam puts on a request. */
	private static final String[] PARAM_KEYS = { Constants.MAP_EXTENSION_KEY, Constants.MAP_REASON_KEY,
			Constants.MAP_USERDATA_KEY };

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	/**
	 * Every pair of the collection with its value as a string; null gives an empty map.
	 */
	public static Map<String, String> convertKvcToMap(KeyValueCollection kvc) {
		Map<String, String> map = new HashMap<String, String>();
		if (kvc != null) {
			for (KeyValuePair pair : kvc) {
				map.put(pair.getStringKey(), pair.getStringValue());
			}
		}
		return map;
	}

	/**
	 * Every entry of the map as a string pair; values that are not strings (numbers of a JSON text)
	 * are turned into strings.
	 */
	public static KeyValueCollection convertMapToKvc(Map<String, String> map) {
		KeyValueCollection kvc = new KeyValueCollection();
		if (map != null) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
				kvc.addString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		return kvc;
	}

	public static KeyValueCollection mapToKeyValueCollection(Map<String, String> map) {
		return convertMapToKvc(map);
	}

	/**
	 * Puts the Extensions, Reasons and UserData groups of params on the request through its setter
	 * of that name. Null params does nothing.
	 */
	public static void setParam(Class<?> clazz, Object request, Map<String, Map<String, String>> params) {
		if (params == null) {
			return;
		}
		for (String key : PARAM_KEYS) {
			if (params.get(key) != null) {
				try {
					clazz.getMethod("set" + key, KeyValueCollection.class).invoke(request,
							convertMapToKvc(params.get(key)));
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("can not set " + key + " on " + clazz.getSimpleName(), e);
				}
			}
		}
	}

}
