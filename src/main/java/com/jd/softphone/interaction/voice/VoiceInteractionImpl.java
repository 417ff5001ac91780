/*
 * Holds the state of one voice call as a mutable bean with a plain getter and setter for each
 * field. One constructor records only an event id and name. The other fills in a whole call after
 * checking that its identifying strings are present. The three string maps start empty so callers
 * can add entries at once, but the setters and the full constructor replace them with whatever map
 * is passed, even null, and the object then shares that caller's map. toString prints every field
 * in a fixed bracketed key=value layout.
 */
package com.jd.softphone.interaction.voice;

import com.jd.softphone.core.InteractionStatus;
import com.jd.softphone.core.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class VoiceInteractionImpl implements VoiceInteraction {

	private String connId;
	
	private Integer eventId;
	
	private String eventName;
	
	private String thisDN;
	
	private String thisDNRole;
	
	private String otherDN;
	
	private String otherDNRole;
	
	/**
	 * Neither constructor assigns this, so it is voice until setMediaType changes it.
	 */
	private String mediaType = "voice";
	
	private String callType;
	
	private String dnis;
	
	private String ani;
	
	/**
	 * Like previousConnId and transferConnId, this is set by no constructor and stays null until
	 * its setter is called, and toString then prints null.
	 */
	private Integer callState;
	
	private String previousConnId;
	
	private String transferConnId;
	
	private InteractionStatus status;
	
	/**
	 * Starts as an empty HashMap, but the full constructor and setAttachedData overwrite it with
	 * the passed reference, which may be null.
	 */
	private Map<String, String> attachedData = new HashMap<String, String>();
	
	private Map<String, String> extensions = new HashMap<String, String>();
	
	/**
	 * Unlike the other two maps, no constructor replaces this one, so it stays a non-null empty
	 * map unless setReasons is called.
	 */
	private Map<String, String> reasons = new HashMap<String, String>();
	
	public String getConnId() {
		return connId;
	}

	public void setConnId(String connId) {
		this.connId = connId;
	}

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getThisDN() {
		return thisDN;
	}

	public void setThisDN(String thisDN) {
		this.thisDN = thisDN;
	}

	public String getThisDNRole() {
		return thisDNRole;
	}

	public void setThisDNRole(String thisDNRole) {
		this.thisDNRole = thisDNRole;
	}

	public String getOtherDN() {
		return otherDN;
	}

	public void setOtherDN(String otherDN) {
		this.otherDN = otherDN;
	}

	public String getOtherDNRole() {
		return otherDNRole;
	}

	public void setOtherDNRole(String otherDNRole) {
		this.otherDNRole = otherDNRole;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getANI() {
		return ani;
	}

	public void setANI(String ani) {
		this.ani = ani;
	}

	public String getDNIS() {
		return dnis;
	}

	public void setDNIS(String dnis) {
		this.dnis = dnis;
	}

	public Integer getCallState() {
		return callState;
	}

	public void setCallState(Integer callState) {
		this.callState = callState;
	}

	public String getPreviousConnId() {
		return previousConnId;
	}

	public void setPreviousConnId(String previousConnId) {
		this.previousConnId = previousConnId;
	}

	public String getTransferConnId() {
		return transferConnId;
	}

	public void setTransferConnId(String transferConnId) {
		this.transferConnId = transferConnId;
	}

	public InteractionStatus getStatus() {
		return status;
	}

	public void setStatus(InteractionStatus status) {
		this.status = status;
	}

	public Map<String, String> getAttachedData() {
		return attachedData;
	}

	public void setAttachedData(Map<String, String> attachedData) {
		this.attachedData = attachedData;
	}

	public Map<String, String> getExtensions() {
		return extensions;
	}

	public void setExtensions(Map<String, String> extensions) {
		this.extensions = extensions;
	}

	public Map<String, String> getReasons() {
		return reasons;
	}

	public void setReasons(Map<String, String> reasons) {
		this.reasons = reasons;
	}
	
	/**
	 * Checks nothing: connId, the DNs and callType stay null, and the maps stay empty.
	 */
	public VoiceInteractionImpl(Integer eventId, String eventName) {
		this.eventId = eventId;
		this.eventName = eventName;
	}

	public VoiceInteractionImpl(String connId, Integer eventId, String eventName, String thisDN, String thisDNRole, String otherDN, String otherDNRole, String callType, String dnis, String ani, InteractionStatus status, Map<String, String> attachedData, Map<String, String> extensions) {
        // The checks run in a fixed order and the first empty value decides the message. For
        // example, if connId and thisDN are both empty, only connId is named. eventId, both roles,
        // dnis, ani, status and the maps are not checked and may be null.
        if (CommonUtils.isEmpty(connId)) {
            throw new IllegalArgumentException("connId is required.");
        } else if (CommonUtils.isEmpty(eventName)) {
			throw new IllegalArgumentException("eventName is required.");
        } else if (CommonUtils.isEmpty(thisDN)) {
            throw new IllegalArgumentException("thisDN is required.");
        } else if (CommonUtils.isEmpty(otherDN)) {
            throw new IllegalArgumentException("otherDN is required.");
        } else if (CommonUtils.isEmpty(callType)) {
            throw new IllegalArgumentException("callType is required.");
        }
        this.connId = connId;
        this.eventId = eventId;
        this.eventName = eventName;
        this.thisDN = thisDN;
        this.thisDNRole = thisDNRole;
        this.otherDN = otherDN;
        this.otherDNRole = otherDNRole;
        this.callType = callType;
        this.dnis = dnis;
        this.ani = ani;
    	this.status = status;
    	// The given maps are stored as references, not copied, so later changes made by the caller
    	// show through this object.
    	this.attachedData = attachedData;
    	this.extensions = extensions;
    }
	
	/**
	 * Output looks like [connId=...,eventId=...,...,reasons={...}]. Null fields print as null, and
	 * the maps use HashMap's own {k=v} form, whose entry order is not fixed.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("connId=" + connId);
		sb.append(",eventId=" + eventId);
		sb.append(",eventName=" + eventName);
		sb.append(",thisDN=" + thisDN);
		sb.append(",thisDNRole=" + thisDNRole);
		sb.append(",otherDN=" + otherDN);
		sb.append(",otherDNRole=" + otherDNRole);
		sb.append(",callType=" + callType);
		sb.append(",dnis=" + dnis);
		sb.append(",ani=" + ani);
		sb.append(",status=" + status);
		sb.append(",callState=" + callState);
		sb.append(",previousConnId=" + previousConnId);
		sb.append(",transferConnId=" + transferConnId);
		sb.append(",attachedData=" + attachedData);
		sb.append(",extensions=" + extensions);
		sb.append(",reasons=" + reasons);
		sb.append("]");
		return sb.toString();
	}

}
