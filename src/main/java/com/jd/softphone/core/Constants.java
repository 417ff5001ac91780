/*
 * Holds shared constants: the pieces that name error-message keys and files, map keys for
 * interaction data groups, media type and channel names, reconnect settings and ADDP settings.
 * ErrorMessage joins ERROR_CODE_MES_KEY_PREFIX with an error type and code to build its lookup
 * key.
 */
package com.jd.softphone.core;

public final class Constants {

	public static final String APPLICATION_NAME = "SoftPhone";

	/** 错误码消息前缀. */
	public static final String ERROR_CODE_MES_KEY_PREFIX = "error_code_";

	/** 错误码消息文件路径前缀. */
	public static final String ERROR_CODE_MES_FILE_PREFIX = "/config/errorMessage_";

	/** 默认语言. */
	public static final String DEFAULT_LANGUAGE = "zh_cn";

	/** 消息文件名后缀. */
	public static final String MES_FILE_EXTENSION = ".properties";

	/** Interaction组Extensions key */
	public static final String MAP_EXTENSION_KEY = "Extensions";

	/** Interaction组Reasons key */
	public static final String MAP_REASON_KEY = "Reasons";

	/** Interaction组UserData key */
	public static final String MAP_USERDATA_KEY = "UserData";

	/**
	 * Media type names as lowercase plain strings rather than enum values.
	 */
	public static final String MEDIATYPE_VOICE = "voice";
	public static final String MEDIATYPE_CHAT = "chat";
	public static final String MEDIATYPE_EMAIL = "email";
	public static final String MEDIATYPE_MULTIMEDIA = "multimedia";

	/**
	 * Lowercase channel names, one for each server kind named in the constant.
	 */
	public static final String CHANNEL_SIPSERVER = "sipserver";
	public static final String CHANNEL_IXNSERVER = "ixnserver";
	public static final String CHANNEL_CHATSERVER = "chatserver";
	public static final String CHANNEL_UCSSERVER = "ucsserver";

	/**
	 * The int literal 3 is a compile-time constant within short range, so it boxes to Short
	 * without a cast.
	 */
	public static final Short RECONNECT_ATTEMPTS = 3;
	public static final Integer RECONNECT_TIMEOUT = 3000;

	/**
	 * The trace value is the string both, which matches the name of TraceMode.both; both ADDP
	 * timeouts are 10.
	 */
	public static final String ADDP_TRACE = "both";
	public static final Integer ADDP_CLIENT_TIMEOUT = 10;
	public static final Integer ADDP_SERVER_TIMEOUT = 10;
}
