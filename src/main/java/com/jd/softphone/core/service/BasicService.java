package com.jd.softphone.core.service;

import com.jd.softphone.core.listener.ServiceListener;

import java.util.Map;

/**
 * The request methods login, ready, notReady and logout all take the same two-level parameter map
 * and return the request's sequence. A null map and a failed request are both reported as
 * ServiceException.
 */
public interface BasicService {

	/**
	 * Listen on the service.
	 * 
	 * @param 		listener
	 * 					Service listener
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when listener is null.
	 */
	void addListener(ServiceListener listener) throws com.jd.softphone.core.exception.ServiceException;

	/**
	 * Connect to the service.
	 *  
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when connection failed.
	 */
	void connect() throws com.jd.softphone.core.exception.ServiceException;
	
	/**
	 * Disconnect to the service.
	 * 
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when disconnection failed.
	 */
	void disconnect() throws com.jd.softphone.core.exception.ServiceException;
	
	/**
	 * Login service.
	 * 
	 * @param 		parameters
	 * 					Login's parameters
	 * @return		Request's sequence
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when login's parameters is null or login failed.
	 */
	int login(Map<String, Map<String, String>> parameters) throws com.jd.softphone.core.exception.ServiceException;
	
	/**
	 * Notify agent has ready for work.
	 * 
	 * @param 		mediaType
	 * 					Media type
	 * @param 		parameters
	 * 					Ready's parameters
	 * @return		Request's sequence
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when ready's parameters is null or ready failed.
	 */
	int ready(String mediaType, Map<String, Map<String, String>> parameters) throws com.jd.softphone.core.exception.ServiceException;
	
	/**
	 * Notify agent can not service.
	 * 
	 * @param 		mediaType
	 * 					Media type
	 * @param 		reasonCode
	 * 					Not ready reason's code
	 * @param 		workMode
	 * 					Work mode of the agent.
	 * @param 		parameters
	 * 					Not Ready's parameters
	 * @return		Request's sequence
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when not ready's parameters is null or not ready failed.
	 */
	int notReady(String mediaType, String reasonCode, String workMode, Map<String, Map<String, String>> parameters) throws com.jd.softphone.core.exception.ServiceException;
	
	/**
	 * Logout service.
	 * 
	 * @param 		parameters
	 * 					Logout's parameters
	 * @return		Request's sequence
	 * @throws 		com.jd.softphone.core.exception.ServiceException
	 * 					when logout's parameters is null or logout failed.
	 */
	int logout(Map<String, Map<String, String>> parameters) throws com.jd.softphone.core.exception.ServiceException;
	
}
