/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A named int constant, registered under its enum type so that getValue finds it by number.
 */
public abstract class GEnum implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<Class<?>, Map<Integer, GEnum>> values = new HashMap<Class<?>, Map<Integer, GEnum>>();

	private final String name;

	protected GEnum(int ordinal, String name, Class<?> enumType) {
		this.name = name;
		synchronized (values) {
			if (!values.containsKey(enumType)) {
				values.put(enumType, new HashMap<Integer, GEnum>());
			}
			values.get(enumType).put(ordinal, this);
		}
	}

	/**
	 * The constant of enumType with this number, or null.
	 */
	public static GEnum getValue(Class<?> enumType, int ordinal) {
		try {
			// loads the type so that its constants are registered
			Class.forName(enumType.getName(), true, enumType.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
		synchronized (values) {
			Map<Integer, GEnum> constants = values.get(enumType);
			return constants == null ? null : constants.get(ordinal);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
