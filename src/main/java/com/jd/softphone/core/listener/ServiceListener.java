/*
 * Callback contract through which a service pushes connection, agent status, interaction
 * lifecycle, error and raw event notices to its listeners. Several events carry only string
 * key/value maps, and the primary-change notice carries no data at all.
 */
package com.jd.softphone.core.listener;

import com.jd.softphone.core.AgentStatus;
import com.jd.softphone.core.ErrorMessage;
import com.jd.softphone.core.Interaction;

import java.util.Map;

public interface ServiceListener {

	void onConnectionStatusChanged(String serverType, String newStatus, boolean isSwitchOver);

	void onAgentStatusChanged(String mediaType, AgentStatus status, String reasonCode);

	void onInteractionAdded(String interactionType, Interaction interaction);

	void onInteractionUpdated(Interaction interaction);

	void onInteractionRemoved(String interactionType, Interaction interaction);

	void onUserEvent(Map<String, String> resultMap);

	void onError(ErrorMessage errorMessage);

	void onMonitoringEvent(Map<String, String> resultMap);

	void onRegisteredEvent(Map<String, String> resultMap);

	void onPrimaryChangedEvent();

}
