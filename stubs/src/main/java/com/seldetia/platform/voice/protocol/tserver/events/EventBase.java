/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.events;

import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.tserver.AgentWorkMode;
import com.seldetia.platform.voice.protocol.tserver.DNRole;

/**
 * An event of the SIP Server; the getters read the attributes of the same name.
 */
public class EventBase extends Message {

	private static final long serialVersionUID = 1L;

	public EventBase(int id, String name) {
		super(id, name);
	}

	public String getThisDN() {
		return (String) getMessageAttribute("ThisDN");
	}

	public String getOtherDN() {
		return (String) getMessageAttribute("OtherDN");
	}

	public DNRole getThisDNRole() {
		return (DNRole) getMessageAttribute("ThisDNRole");
	}

	public DNRole getOtherDNRole() {
		return (DNRole) getMessageAttribute("OtherDNRole");
	}

	public ConnectionId getConnID() {
		return (ConnectionId) getMessageAttribute("ConnID");
	}

	public ConnectionId getPreviousConnID() {
		return (ConnectionId) getMessageAttribute("PreviousConnID");
	}

	public String getAgentID() {
		return (String) getMessageAttribute("AgentID");
	}

	public AgentWorkMode getAgentWorkMode() {
		return (AgentWorkMode) getMessageAttribute("AgentWorkMode");
	}

	public String getApplicationName() {
		return (String) getMessageAttribute("ApplicationName");
	}

	public KeyValueCollection getExtensions() {
		return (KeyValueCollection) getMessageAttribute("Extensions");
	}

	public KeyValueCollection getReasons() {
		return (KeyValueCollection) getMessageAttribute("Reasons");
	}

	public Integer getErrorCode() {
		return (Integer) getMessageAttribute("ErrorCode");
	}

	public String getErrorMessage() {
		return (String) getMessageAttribute("ErrorMessage");
	}
}
