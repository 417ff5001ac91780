/*
 * Lazily creates and caches a single ConfigServiceImpl built from the properties passed on the
 * first successful call, and returns it on every later call.
 */
package com.jd.softphone.core;

import com.jd.softphone.service.config.ConfigService;
import com.jd.softphone.service.config.impl.ConfigServiceImpl;

import java.util.Properties;

import org.apache.log4j.Logger;

public class ServiceFactory {

	private static Logger logger = Logger.getLogger(ServiceFactory.class);

	private static ConfigService configService;

	public static ConfigService getConfigService(Properties props) {
		// Once the service exists, later props are ignored. If construction throws, the error is
		// logged and null is returned; the field stays null, so the next call tries again.
		if (null == configService) {
			try {
				configService = new ConfigServiceImpl(props);
			} catch (Exception e) {
				logger.error("can not get Config Service, " + e.getMessage(), e);
			}
		}
		return configService;
	}

}
