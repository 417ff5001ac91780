/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message of a channel: an id, a name and named attributes. Requests and queries are named after
 * their class.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;

	private final String name;

	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public Message(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int messageId() {
		return id;
	}

	public String messageName() {
		return name == null ? getClass().getSimpleName() : name;
	}

	public Object getMessageAttribute(String key) {
		return attributes.get(key);
	}

	public Message setMessageAttribute(String key, Object value) {
		if (value != null) {
			attributes.put(key, value);
		}
		return this;
	}

	@Override
	public String toString() {
		return messageName() + " " + attributes;
	}
}
