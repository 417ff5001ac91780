/*
 * Declares the softphone's voice operations as a BasicService: registering the address, placing,
 * answering, holding, retrieving and releasing calls, transfers, conferences, attached data, mute,
 * DTMF, user events and monitoring. Every operation reports failure by throwing
 * VoiceServiceException. Most operations name the call by a connection id string and take user
 * data as a map of maps. The attached-data operations use a flat string map instead.
 */
package com.jd.softphone.service.voice;

import com.jd.softphone.core.service.BasicService;
import com.jd.softphone.service.exception.VoiceServiceException;

import java.util.Map;

public interface VoiceService extends BasicService {
	
	/**
	 * Returns an int whose meaning the interface leaves to the implementation; unregisterAddress
	 * does the same.
	 */
	public int registerAddress()  throws VoiceServiceException;
	
	public int unregisterAddress()  throws VoiceServiceException;
	
	public void makeCall(String otherDN, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void answerCall(String connId, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void holdCall(String connId, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void retrieveCall(String connId, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
		
	public void releaseCall(String connId, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
		
	public void singleStepTransfer(String connId, String destination, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void muteTransfer(String connId, String destination, Map<String,Map<String,String>> userData) throws VoiceServiceException;
	
	public void initiateTransfer(String connId, String destination, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	/**
	 * Takes a second connection id, transferConnId, but initiateTransfer returns nothing, so the
	 * caller must obtain that id some other way before calling this.
	 */
	public void completeTransfer(String connId, String transferConnId, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void singleStepConference(String connId, String destination, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void initiateConference(String connId, String destination, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	/**
	 * Like completeTransfer, it needs a second connection id that initiateConference does not
	 * return.
	 */
	public void completeConference(String connId, String conferenceConnId, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void listenDisconnect(String connId, String destination, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	public void listenReconnect(String connId, String destination, Map<String,Map<String,String>> userData)  throws VoiceServiceException;
	
	/**
	 * Unlike the call operations, user data here is a flat key-to-value map rather than a map of
	 * maps.
	 */
	public void addAttachedData(String connId, Map<String,String> userData)  throws VoiceServiceException;
	
	public void updateAttachedData(String connId, Map<String,String> userData) throws VoiceServiceException;
	
	/**
	 * Removes a single entry by its key rather than by passing a map.
	 */
	public void deletePair(String connId, String key) throws VoiceServiceException;
	
	public void deleteAttachedData(String connId) throws VoiceServiceException;
	
	public void muteOn(String connId, Map<String,Map<String,String>> userData) throws VoiceServiceException;
	public void muteOff(String connId, Map<String,Map<String,String>> userData) throws VoiceServiceException;

	
	public void sendDtmf(String connId, String digits) throws VoiceServiceException;
	public void sendUserEvent(String targetDN, Map<String,String> eventInfo) throws VoiceServiceException;
	
	/**
	 * monitorType is an int while scope and mode are free strings; the interface defines no
	 * allowed values for any of them.
	 */
	public void monitorNextCall(String otherDN, int monitorType, String monitorScope, String monitorMode) throws VoiceServiceException;
	/**
	 * This takes only the otherDN, so it is keyed differently from monitorNextCall's full
	 * argument list.
	 */
	public void cancelMonitoring(String otherDN) throws VoiceServiceException;
	
	/**
	 * Takes no user data, unlike singleStepConference, initiateConference and completeConference.
	 */
	public void deleteFromConference(String connId, String destination) throws VoiceServiceException;

}
