/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests;

import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.tserver.AddressType;
import com.seldetia.platform.voice.protocol.tserver.AgentWorkMode;
import com.seldetia.platform.voice.protocol.tserver.ControlMode;
import com.seldetia.platform.voice.protocol.tserver.MakeCallType;
import com.seldetia.platform.voice.protocol.tserver.RegisterMode;

/**
 * A request to the SIP Server, named after its class; each setter sets the attribute of its name.
 */
public class RequestBase extends Message {

	private static final long serialVersionUID = 1L;

	protected RequestBase() {
		super(0, null);
	}

	public void setReferenceID(int referenceId) {
		setMessageAttribute("ReferenceID", referenceId);
	}

	public void setThisDN(String thisDN) {
		setMessageAttribute("ThisDN", thisDN);
	}

	public void setOtherDN(String otherDN) {
		setMessageAttribute("OtherDN", otherDN);
	}

	public void setThisQueue(String thisQueue) {
		setMessageAttribute("ThisQueue", thisQueue);
	}

	public void setAgentID(String agentId) {
		setMessageAttribute("AgentID", agentId);
	}

	public void setPassword(String password) {
		setMessageAttribute("Password", password);
	}

	public void setAgentWorkMode(AgentWorkMode agentWorkMode) {
		setMessageAttribute("AgentWorkMode", agentWorkMode);
	}

	public void setAddressType(AddressType addressType) {
		setMessageAttribute("AddressType", addressType);
	}

	public void setControlMode(ControlMode controlMode) {
		setMessageAttribute("ControlMode", controlMode);
	}

	public void setRegisterMode(RegisterMode registerMode) {
		setMessageAttribute("RegisterMode", registerMode);
	}

	public void setMakeCallType(MakeCallType makeCallType) {
		setMessageAttribute("MakeCallType", makeCallType);
	}

	public void setConnID(ConnectionId connId) {
		setMessageAttribute("ConnID", connId);
	}

	public void setTransferConnID(ConnectionId transferConnId) {
		setMessageAttribute("TransferConnID", transferConnId);
	}

	public void setConferenceConnID(ConnectionId conferenceConnId) {
		setMessageAttribute("ConferenceConnID", conferenceConnId);
	}

	public void setDataKey(String dataKey) {
		setMessageAttribute("DataKey", dataKey);
	}

	public void setDtmfDigits(String dtmfDigits) {
		setMessageAttribute("DtmfDigits", dtmfDigits);
	}

	public void setUserData(KeyValueCollection userData) {
		setMessageAttribute("UserData", userData);
	}

	public void setExtensions(KeyValueCollection extensions) {
		setMessageAttribute("Extensions", extensions);
	}

	public void setReasons(KeyValueCollection reasons) {
		setMessageAttribute("Reasons", reasons);
	}
}
