package com.jd.softphone.service.config;

import java.util.List;
import java.util.Map;

/**
 * Unlike BasicService, every method here declares plain Exception rather than ServiceException.
 */
public interface ConfigService {
	
	/**
	 * Connect to the service.
	 *  
	 * @throws 		Exception
	 * 					when connection failed.
	 */
	void connect() throws Exception;
	
	/**
	 * Disconnect to the service.
	 * 
	 * @throws 		Exception
	 * 					when disconnection failed.
	 */
	void disconnect() throws Exception;

	Map<String, Object> getPersonInfo(String tenantId, String agentId) throws Exception;

	Map<String, Object> getConfigInfo(String appName) throws Exception;
	
	List<Map<String, String>> getSkillInfo(Integer folderId) throws Exception;
	
}
