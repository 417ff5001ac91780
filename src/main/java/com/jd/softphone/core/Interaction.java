/*
 * A read-only view of one interaction: its connection id, event id and name, media type, status
 * and attached string data.
 */
package com.jd.softphone.core;

import java.util.Map;

public interface Interaction {

	public String getConnId();

	public Integer getEventId();

	public String getEventName();

	public String getMediaType();

	public InteractionStatus getStatus();

	public Map<String, String> getAttachedData();
}
