/*
 * Bridges a browser page and a voice service. As an applet, init reads page parameters into the
 * shared props, loads application, DN, skill and agent settings from a config service, then opens
 * a voice service connection with this object as its listener. Page JavaScript calls the public
 * agent and call methods. Each one finds the call's line in the shared Context voice model, passes
 * the connection id and parsed JSON options to the voice service, and reports service failures to
 * the page through callBackUI. Service events come in through the listener callbacks, are
 * converted to JSON and forwarded to named page functions, and update the cached connection and
 * agent status. destroy sets a flag that silences page callbacks and, when configured, hangs up,
 * logs out and disconnects on a background thread.
 */
package com.jd.softphone.core;

import com.jd.softphone.core.exception.ServiceException;
import com.jd.softphone.core.listener.ServiceListener;
import com.jd.softphone.core.utils.CommonUtils;
import com.jd.softphone.core.utils.ResourceUtils;
import com.jd.softphone.core.utils.SoftphoneUtils;
import com.jd.softphone.service.config.ConfigService;
import com.jd.softphone.service.config.impl.ConfigServiceImpl;
import com.jd.softphone.service.exception.VoiceServiceException;
import com.jd.softphone.service.voice.VoiceService;
import com.jd.softphone.service.voice.impl.VoiceServiceImpl;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

/**
 * SoftPhone控制类
 * 
 */
public abstract class SoftPhoneController extends Applet implements ServiceListener {

	private static final long serialVersionUID = 1739985478470738809L;

	private static Logger logger = Logger.getLogger(SoftPhoneController.class);

	/** 语音服务 */
	protected VoiceService voiceService;

	/**
	 * Set from onConnectionStatusChanged. destroy starts its cleanup only while this is Connected,
	 * and onAgentStatusChanged disconnects during destroy only while it is Connected.
	 */
	protected ConnectionStatus connctionStatus = ConnectionStatus.Disconnected;

	/**
	 * Last status reported through onAgentStatusChanged. The destroy thread and
	 * onInteractionRemoved read it to decide whether a logout is still needed.
	 */
	protected AgentStatus agentStatus = AgentStatus.LoggedOut;

	/** 标记是否对softphone对象进行了销毁操作 */
	protected boolean isDestroy = false;

	/** 错误消息语言配置信息 */
	protected String errorMsgLanguage;

	/**
	 * Shared settings built from applet parameters in init and extended with config values. The
	 * same instance is passed to the config and voice service constructors, returned by
	 * getProperties and written by setParameter.
	 */
	protected Properties props = new Properties();

	/**
	 * Page window handle, fetched by callBackUI on first use and reused afterwards.
	 */
	protected JSObject jsObject;

	/** 当前使用的softphone application name */
	protected String softphoneAppName;

	/** softphone应用关联的sip server application names */
	protected Map<String, List<String>> sipSrvAppNames = new HashMap<String, List<String>>();

	/**
	 * Settings of the applet's own application from the config service. init reads traceEvent,
	 * autoAnswer, autoAnswerInterval, sipServerHost, sipServerPort, folderId and anotherAppName
	 * from it, and destroy reads hangupBeforeExit.
	 */
	protected Map<String, Object> configInfo = new HashMap<String, Object>();

	/**
	 * Agent record from the config service; init copies its dbid and optional loginId into props.
	 */
	protected Map<String, Object> personInfo = new HashMap<String, Object>();

	/**
	 * DN settings keyed by application name, filled for the own application and the optional
	 * second one. getConfigValue reads the entry of the current softphoneAppName.
	 */
	protected Map<String, Object> dnInfo = new HashMap<String, Object>();

	/**
	 * Skill entries of the configured folder. It stays an empty list when no folderId is
	 * configured, and getSkillInfo returns it as JSON.
	 */
	protected List<Map<String, String>> skillInfo = new ArrayList<Map<String, String>>();

	/** 是否需要回调UI界面的js函数，供外部关闭回调, 如果关闭，则UI界面均不会被回调 */
	protected boolean isCallBackUI = true;

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init() {

		logger.info("Version 2.0 build 20160324b01");
		logger.info("applet is initializing ...");

		/** 获取错误信息语言配置信息 */
		if (errorMsgLanguage == null) {
			// The language defaults to zh_cn when the parameter is missing or empty, giving the
			// base name /config/errorMessage_zh_cn. A value already set before init is kept.
			String language = getParameter("language");
			if (language == null || "".equals(language)) {
				language = "zh_cn";
			}
			errorMsgLanguage = "/config/errorMessage_" + language;
		}
		/** 加载错误信息配置文件 */
		ResourceUtils.init(errorMsgLanguage);

		// The shared Context is initialised and given this controller and a fresh VoiceModel
		// before any service starts. The call methods and the destroy thread all find lines
		// through Context.getContext().getVoiceModel().
		Context context = Context.getContext();
		context.initContext();

		context.setController(this);
		VoiceModel voiceModel = new VoiceModel();
		context.setVoiceModel(voiceModel);

		/** 应用名称 */
		String appName = getParameter("appName");
		// Without an appName parameter, props gets SoftPhone, but the local appName stays null.
		// The config lookup below is then skipped and configInfo stays empty.
		if (appName != null) {
			props.setProperty("appName", appName);
		} else {
			props.setProperty("appName", "SoftPhone");
		}
		/** 租户ID */
		String tenantId = getParameter("tenantId");
		// Each remaining parameter is copied only when present, so an absent one leaves no key in
		// props rather than an empty value.
		if (tenantId != null) {
			props.setProperty("tenantId", tenantId);
		}
		/** 配置管理器地址 */
		String cfgServerHost = getParameter("cfgServerHost");
		if (cfgServerHost != null) {
			props.setProperty("cfgServerHost", cfgServerHost);
		}
		/** 配置管理器端口 */
		String cfgServerPort = getParameter("cfgServerPort");
		if (cfgServerPort != null) {
			props.setProperty("cfgServerPort", cfgServerPort);
		}
		/** 配置管理器用户名称 */
		String cfgUserName = getParameter("cfgUserName");
		if (cfgUserName != null) {
			props.setProperty("cfgUserName", cfgUserName);
		}
		/** 配置管理器登录密码 */
		String cfgPassword = getParameter("cfgPassword");
		if (cfgPassword != null) {
			props.setProperty("cfgPassword", cfgPassword);
		}
		/** 备用配置管理器地址 */
		String cfgServerBkpHost = getParameter("cfgServerBkpHost");
		if (cfgServerBkpHost != null) {
			props.setProperty("cfgServerBkpHost", cfgServerBkpHost);
		}
		/** 备用配置管理器端口 */
		String cfgServerBkpPort = getParameter("cfgServerBkpPort");
		if (cfgServerBkpPort != null) {
			props.setProperty("cfgServerBkpPort", cfgServerBkpPort);
		}
		/** 座席号码 */
		String thisDN = getParameter("thisDN");
		if (thisDN != null) {
			props.setProperty("thisDN", thisDN);
		}
		/** 座席ID */
		String agentId = getParameter("agentId");
		if (agentId != null) {
			props.setProperty("agentId", agentId);
		}
		/** 座席登录密码 */
		String password = getParameter("password");
		if (password != null) {
			props.setProperty("password", password);
		}
		/** QueueId */
		String queueId = getParameter("queueId");
		if (queueId != null) {
			props.setProperty("queueId", queueId);
		}

		// The logged copy has cfgPassword and password replaced by asterisks; props itself keeps
		// the real values.
		Properties tempProps = new Properties();
		Set<String> keys = props.stringPropertyNames();
		for (String key : keys) {
			if (key.equals("cfgPassword") || key.equals("password")) {
				tempProps.put(key, "******");
			} else {
				tempProps.put(key, props.getProperty(key));
			}
		}
		logger.info("softphone properties:\n" + tempProps);

		try {
			// Config session: connect, read every needed value, then disconnect. Any exception
			// here ends init with initFailed, before a voice connection is attempted.
			ConfigService configService = new ConfigServiceImpl(props);
			configService.connect();

			/** 获取softphone config信息 */
			if (!CommonUtils.isEmpty(appName)) {
				// configInfo is also stored in props as an object value. Properties.getProperty
				// and stringPropertyNames skip it because it is not a String.
				configInfo = configService.getConfigInfo(appName);
				props.put("configInfo", configInfo);

				if (configInfo.get("dnInfo") != null) {
					dnInfo.put(appName, configInfo.get("dnInfo"));
				}

				// init softphone application name.
				softphoneAppName = appName;
				// 保存该应用配置的sip server appNames
				String appNames = (String) configInfo.get("appNames");
				// appNames is a comma separated list. For example, a,b is stored as the list [a,
				// b] under this application's name.
				sipSrvAppNames.put(appName, Arrays.asList(appNames.split(",")));
			}
			logger.info("config properties:\n" + configInfo);

			/** 是否同时使用其他应用的信息 */
			if (configInfo.get("anotherAppName") != null) {
				// A second application can be named in the config. Its DN settings and sip server
				// app names are stored beside the own ones, so getConfigValue serves either set
				// depending on softphoneAppName.
				String anotherAppName = (String) configInfo.get("anotherAppName");
				Map<String, Object> anotherAppInfo = configService.getConfigInfo(anotherAppName);
				if (anotherAppInfo != null && anotherAppInfo.get("dnInfo") != null) {
					dnInfo.put(anotherAppName, anotherAppInfo.get("dnInfo"));
				}
				// 保存其他应用配置的appnames
				String appNames = (String) anotherAppInfo.get("appNames");
				sipSrvAppNames.put(anotherAppName, Arrays.asList(appNames.split(",")));
			}
			logger.info("dn properties:\n" + dnInfo);
			logger.info("sip server application names info:\n" + sipSrvAppNames);

			if (configInfo.get("folderId") != null) {
				// folderId is cast to Integer, so the config service must return it as an Integer,
				// not a string.
				Integer folderId = (Integer) configInfo.get("folderId");
				skillInfo = configService.getSkillInfo(folderId);
			}

			/** 获取座席信息 */
			if (agentId != null && !agentId.equals("")) {
				// An unknown agent makes getPersonInfo return null, which is turned into an
				// exception so that init stops with initFailed.
				personInfo = configService.getPersonInfo(tenantId, agentId);
				/** 座席不存在 */
				if (personInfo == null) {
					throw new Exception("agent[" + agentId + "] is not exist.");
				}

				logger.info("person properties:\n" + personInfo);

				// agentDBID is the toString of the record's dbid; loginId is copied only when the
				// record has one.
				props.setProperty("agentDBID", personInfo.get("dbid").toString());
				if (personInfo.get("loginId") != null) {
					props.setProperty("loginId", personInfo.get("loginId").toString());
				}
			}

			configService.disconnect();
		} catch (Exception e) {
			// The page receives initFailed and init returns, so voiceService is never created on
			// this path.
			logger.error("failed to get config info from config server, " + e.getMessage(), e);
			this.callBackUI("initFailed");
			return;
		}

		// From here on, configInfo values are read as Strings. Each option is applied only when
		// non-empty; otherwise the existing default stays.
		String traceEvent = (String) configInfo.get("traceEvent");
		if (!CommonUtils.isEmpty(traceEvent)) {
			try {
				// Boolean.parseBoolean does not throw. Any text other than true, in any letter
				// case, gives false.
				context.setTraceEvent(Boolean.parseBoolean(traceEvent));
			} catch (Exception e) {
				logger.error("an exception occurred when set TraceEvent parameter value, use default.", e);
			}
		}

		String autoAnswer = (String) configInfo.get("autoAnswer");
		if (!CommonUtils.isEmpty(autoAnswer)) {
			props.setProperty("autoAnswer", autoAnswer);
		}

		String autoAnswerInterval = (String) configInfo.get("autoAnswerInterval");
		if (!CommonUtils.isEmpty(autoAnswerInterval)) {
			props.setProperty("autoAnswerInterval", autoAnswerInterval);
		}

		try {
			String tServerHost = (String) configInfo.get("sipServerHost");
			String tServerPort = (String) configInfo.get("sipServerPort");

			// The voice service is created only when host, port and thisDN are all non-empty.
			// Otherwise voiceService stays null and init still ends with appletReady; login,
			// logout, ready and notReady check for null before calling it.
			if (!CommonUtils.isEmpty(tServerHost) && !CommonUtils.isEmpty(tServerPort)
					&& !CommonUtils.isEmpty(thisDN)) {
				voiceService = new VoiceServiceImpl(props);
				// The listener is added before connect, so any event the service reports while
				// connecting can already reach this object's callbacks.
				voiceService.addListener(this);
				voiceService.connect();
			}
		} catch (Exception e) {
			// A failed voice connect also ends init with initFailed instead of appletReady.
			logger.error("failed to connect to genesys server, " + e.getMessage(), e);
			this.callBackUI("initFailed");
			return;
		}

		logger.info("applet initialization is completed.");

		/** 激活softphone界面 */
		this.callBackUI("appletReady");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.applet.Applet#destroy()
	 */
	@Override
	public void destroy() {

		super.destroy();

		// Set right after the superclass call. From then on, callBackUI stops calling the page,
		// onError drops errors, and onAgentStatusChanged and onInteractionRemoved switch to
		// cleanup behaviour.
		isDestroy = true;
		logger.info("begin to disconnect from genesys server...");
		// Cleanup runs only while connected and when hangupBeforeExit is true. Boolean.valueOf
		// gives false for null, so a missing option means nothing is released or disconnected
		// here.
		if (connctionStatus == ConnectionStatus.Connected) {
			String hangupBeforeExit = (String) configInfo.get("hangupBeforeExit");
			boolean isHangupBeforeExit = Boolean.valueOf(hangupBeforeExit);
			if (isHangupBeforeExit) {
				// Runs on its own thread so destroy returns at once. Order: release each line
				// whose interaction is not Idle, log out unless already logged out, unregister the
				// address, then disconnect.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<VoiceLine> lineList = Context.getContext().getVoiceModel().getLines();
						for (VoiceLine voiceLine : lineList) {
							Interaction interaction = voiceLine.getInteraction();
							if (interaction != null && interaction.getStatus() != InteractionStatus.Idle) {
								// Passing null options makes getParams return null, so the release
								// carries no extra parameters.
								releaseCall(voiceLine.getInteraction().getConnId(), null);
							}
						}

						if (agentStatus != AgentStatus.LoggedOut) {
							logout(null);
						}

						try {
							// A failed unregister is only logged; the disconnect below still runs.
							voiceService.unregisterAddress();
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

						disconnect();
					}
				}).start();
			}
		}
	}

	/**
	 * Calls the named JavaScript function on the page window with params as its arguments. The
	 * call is logged even when it is suppressed by isCallBackUI or isDestroy. Any failure,
	 * including a missing window, is only logged, so callers never see it.
	 */
	protected void callBackUI(final String funcName, final String... params) {
		try {
			if (params.length == 0) {
				logger.info("invoke jsobject: " + funcName);
			} else {
				// Only the first parameter goes into the log line.
				logger.info("invoke jsobject: " + funcName + " : " + params[0].toString());
			}

			if (!this.isCallBackUI || isDestroy) {
				return;
			}
			if (jsObject == null) {
				jsObject = JSObject.getWindow(this);
			}

			jsObject.call(funcName, params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Serialises msg to JSON and passes it as the single argument.
	 */
	protected void callBackUI(final String funName, final ErrorMessage msg) {
		this.callBackUI(funName, CommonUtils.toJson(msg));
	}

	/**
	 * Returns the props object itself, so callers change the controller's settings directly.
	 */
	public Properties getProperties() {
		return props;
	}

	/**
	 * A null key returns null instead of reaching Properties.
	 */
	public String getProperty(final String key) {
		if (key == null) {
			return null;
		}
		return props.getProperty(key);
	}

	/**
	 * 设置对应key的参数值
	 * 
	 * @param key   参数key
	 * @param value 参数value
	 */
	public boolean setParameter(final String key, final String value) {
		// A null key or value returns false, since Properties rejects nulls. Passwords are masked
		// in the log but stored as given.
		if (key == null || value == null) {
			return false;
		}
		logger.info("set config parameter, key = " + key + ", value = "
				+ (key.equals("cfgPassword") || key.equals("password") ? "******" : value));
		props.setProperty(key, value);

		return true;
	}

	/**
	 * 获取技能信息
	 * 
	 * @return 技能信息
	 */
	public String getSkillInfo() {
		logger.info("get skill info, skillInfo is " + skillInfo);
		String result = "";
		try {
			// The JSON conversion runs inside doPrivileged, so it uses the applet's own
			// permissions when called from page script. An exception returns null, while a null
			// conversion result gives the empty string.
			Object object = AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					return CommonUtils.toJson(skillInfo);
				}
			});
			if (object != null) {
				result = (String) object;
			}
		} catch (Exception e) {
			logger.error("an exception occurred when get skill info, " + e.getMessage(), e);
			return null;
		}
		return result;
	}

	/**
	 * Returns the live map from application name to sip server app names built in init.
	 */
	public Map<String, List<String>> getAppNamesInfo() {
		return sipSrvAppNames;
	}

	public String getSoftphoneAppName() {
		return softphoneAppName;
	}

	/**
	 * Changing this name makes getConfigValue read another application's DN settings from dnInfo.
	 */
	public void setSoftphoneAppName(String softphoneAppName) {
		logger.debug("sip server connection switch over, softphone application changed from " + this.softphoneAppName
				+ " to " + softphoneAppName);
		this.softphoneAppName = softphoneAppName;
	}

	/** 座席状态回调 */
	@Override
	public void onAgentStatusChanged(final String mediaType, final AgentStatus status, final String reasonCode) {
		// The page is notified first (unless destroyed), then agentStatus is updated, even when
		// the page call is suppressed.
		logger.info("invoke agent status changed function, mediaType = " + mediaType + ", status = " + status.name()
				+ ", reason = " + reasonCode);

		Map<String, String> agentInfo = new HashMap<String, String>();
		agentInfo.put("mediaType", mediaType);
		agentInfo.put("status", status.name());
		agentInfo.put("reason", reasonCode);

		this.callBackUI("handleAgentStatusChanged", CommonUtils.toJson(agentInfo));

		agentStatus = status;

		// During destroy, a LoggedOut report while still connected finishes shutdown by
		// disconnecting. This confirms a logout sent from onInteractionRemoved or the destroy
		// thread.
		if (isDestroy && status == AgentStatus.LoggedOut && connctionStatus == ConnectionStatus.Connected) {
			disconnect();
		}
	}

	/** 连接状态回调 */
	@Override
	public void onConnectionStatusChanged(final String serverType, final String status, final boolean isSwitchOver) {
		logger.info("invoke connection status changed function, serverType = " + serverType + ", status = " + status
				+ ", switchOver = " + isSwitchOver);
		Map<String, String> map = new HashMap<String, String>();
		map.put("serverType", serverType);
		map.put("status", status);
		map.put("switchOver", String.valueOf(isSwitchOver));
		this.callBackUI("handleConnectionStatusChanged", CommonUtils.toJson(map));

		// status must match a ConnectionStatus constant name exactly. Otherwise valueOf throws
		// IllegalArgumentException after the page has already been notified.
		connctionStatus = ConnectionStatus.valueOf(status);
	}

	/** 错误消息回调 */
	@Override
	public void onError(final ErrorMessage message) {
		// Errors arriving after destroy are dropped entirely, neither logged nor forwarded.
		if (!isDestroy) {
			logger.error(message);
			this.callBackUI("handleError", CommonUtils.toJson(message));
		}
	}

	/** 增加联络（语音通讯）回调 */
	@Override
	public void onInteractionAdded(String mediaType, final Interaction ixn) {

		logger.debug("onInteractionAdded, mediaType = " + mediaType + ", connId = " + ixn.getConnId());
		this.callBackUI("handleInteractionAdded", CommonUtils.toJson(ixn));
	}

	/** 删除联络回调 */
	@Override
	public void onInteractionRemoved(String mediaType, final Interaction ixn) {
		logger.debug("onInteractionRemoved, mediaType = " + mediaType + ", connId = " + ixn.getConnId());

		// During destroy, removing any call triggers a logout if the agent is still logged in,
		// which in turn leads to the disconnect in onAgentStatusChanged.
		if (isDestroy && agentStatus != AgentStatus.LoggedOut) {
			logout(null);
		}

		this.callBackUI("handleInteractionRemoved", CommonUtils.toJson(ixn));
	}

	/** 联络状态更新回调 */
	@Override
	public void onInteractionUpdated(final Interaction ixn) {
		logger.debug("onInteractionUpdated, mediaType = " + ixn.getMediaType() + ", connId = " + ixn.getConnId());

		this.callBackUI("handleInteractionUpdated", CommonUtils.toJson(ixn));
	}

	/** UserEvent通知回调 */
	@Override
	public void onUserEvent(final Map<String, String> result) {
		this.callBackUI("handleUserEvent", CommonUtils.toJson(result));
	}

	/** monitor event回调 */
	@Override
	public void onMonitoringEvent(final Map<String, String> result) {
		this.callBackUI("handleMonitoringEvent", CommonUtils.toJson(result));
	}

	@Override
	public void onRegisteredEvent(final Map<String, String> result) {
		this.callBackUI("handleRegisteredEvent", CommonUtils.toJson(result));
	}

	@Override
	public void onPrimaryChangedEvent() {
		this.callBackUI("handlePrimaryChangedEvent");
	}

	/**
	 * Only voice is served. A null mediaType, or voice in any letter case, searches the shared
	 * voice model by connection id. An empty id or another media type gives null.
	 */
	protected Interaction getInteractionById(final String mediaType, final String connId) {

		if (connId == null || "".equals(connId)) {
			return null;
		}
		if (mediaType == null || mediaType.equalsIgnoreCase("voice")) {
			VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);
			if (voiceLine != null) {
				return voiceLine.getInteraction();
			}
		}

		return null;
	}

	/**
	 * An invalid number is reported to the page as a sys error with code 10002, and callers then
	 * skip their service request.
	 */
	private boolean checkTargetDN(final String targetDN) {
		boolean isSucc = true;
		if (!SoftphoneUtils.isVaildPhoneNumber(targetDN)) {
			isSucc = false;
			ErrorMessage message = new ErrorMessage(ErrorType.sys.getValue(), 10002);
			this.callBackUI("handleError", CommonUtils.toJson(message));
		}
		return isSucc;
	}

	/**
	 * A message holding an integer string becomes a numeric code; for example, message 20001 gives
	 * code 20001. Any other message, including null, is kept as text with code -1.
	 */
	protected ErrorMessage createErrorMessage(final ErrorType errorType, final ServiceException e) {
		try {
			int errorCode = Integer.valueOf(e.getMessage());
			return new ErrorMessage(errorType.getValue(), errorCode);
		} catch (Exception ex) {
			return new ErrorMessage(errorType.getValue(), e.getMessage(), -1);
		}
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Map<String, String>> getParams(final String json) {
		if (json == null || "".equals(json)) {
			return null;
		}

		try {
			// Parses the options JSON into a two-level map, for example {"UserData":{"k":"v"}}
			// gives UserData -> {k=v}. Null, empty or unparsable input, or a null parse result,
			// yields null, which the service calls then receive as their options.
			Object object = AccessController.doPrivileged(new PrivilegedAction() {

				@Override
				public Object run() {
					return CommonUtils.fromJson(json, Map.class);
				}
			});
			if (object == null) {
				return null;
			}

			return (Map<String, Map<String, String>>) object;
		} catch (Exception e) {
			logger.error("an exception occurred when get params, " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * voiceService must already exist here; a ServiceException is sent to the page as a sip error.
	 */
	protected void disconnect() {
		try {
			voiceService.disconnect();
		} catch (final ServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
		}
	}

	/**
	 * Serves only a null or exactly "voice" media type. The result is the service's return value
	 * and stays 0 when the type differs, voiceService is null or the call throws. A
	 * ServiceException goes to the page; other exceptions are only logged.
	 */
	public int login(String mediaType) {
		int result = 0;
		logger.info("request agent login, mediaType = " + mediaType);

		if (mediaType == null || mediaType.equals("voice")) {
			if (voiceService != null) {
				try {
					result = voiceService.login(null);
				} catch (final ServiceException e) {
					this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
					logger.error(e.getMessage(), e);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}

		return result;
	}

	/**
	 * Same structure as login; the destroy thread and onInteractionRemoved call it with null.
	 */
	public int logout(String mediaType) {
		int result = 0;
		logger.info("request agent logout, mediaType = " + mediaType);
		if (mediaType == null || mediaType.equals("voice")) {
			if (voiceService != null) {
				try {
					result = voiceService.logout(null);
				} catch (final ServiceException e) {
					this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
					logger.error(e.getMessage(), e);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		return result;
	}

	/**
	 * The original mediaType, possibly null, is passed on to the service.
	 */
	public int ready(String mediaType) {
		int result = 0;
		logger.info("request set agent ready, mediaType = " + mediaType);

		if (mediaType == null || mediaType.equals("voice")) {
			if (voiceService != null) {
				try {
					result = voiceService.ready(mediaType, null);
				} catch (final ServiceException e) {
					this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
					logger.error(e.getMessage(), e);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		return result;
	}

	/**
	 * Only ServiceException is caught here, so any other runtime exception reaches the caller.
	 */
	public int notReady(String mediaType, String reasonCode, String workMode) {
		int result = 0;
		logger.info("request set agent not ready, mediaType = " + mediaType);

		if ((mediaType == null || mediaType.equals("voice")) && voiceService != null) {
			try {
				result = voiceService.notReady(mediaType, reasonCode, workMode, null);
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			}
		}

		return result;
	}

	/**
	 * The number is checked first, and there is no line lookup. The options come from getParams,
	 * so bad JSON sends null options instead of failing.
	 */
	public void makeCall(final String phoneNumber, final String json) {
		logger.info("request makeCall, phoneNumber = " + phoneNumber + ", parameters = " + json);

		if (this.checkTargetDN(phoneNumber)) {
			try {
				voiceService.makeCall(phoneNumber, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	public void makeCall(final String phoneNumber) {
		this.makeCall(phoneNumber, null);
	}

	public void answerCall(final String connId, final String json) {
		logger.info("request answerCall, connId = " + connId + ", parameters = " + json);

		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			// The answered flag is set before the request, so a repeated answer for the same line
			// is skipped. It is reset only on ServiceException, letting the agent retry; other
			// exceptions leave it set.
			if (!voiceLine.hasAnswered()) {
				try {
					voiceLine.setAnswered(true);
					voiceService.answerCall(connId, this.getParams(json));
				} catch (final ServiceException e) {
					voiceLine.setAnswered(false);
					this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
					logger.error(e.getMessage(), e);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			} else {
				logger.info("this call has been answered.");
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void answerCall(final String connId) {
		this.answerCall(connId, null);
	}

	public void releaseCall(final String connId, final String json) {
		logger.info("request releaseCall, connId = " + connId + ", parameters = " + json);
		// Requests go out only for connection ids known to the shared voice model. Unknown ids are
		// logged and ignored without notifying the page.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			try {
				voiceService.releaseCall(connId, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void releaseCall(final String connId) {
		this.releaseCall(connId, null);
	}

	public void holdCall(final String connId, final String json) {
		logger.info("request holdCall, connId = " + connId + ", parameters = " + json);

		// Same line check as releaseCall; the hold request uses the parsed options.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			try {
				voiceService.holdCall(connId, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void holdCall(final String connId) {
		this.holdCall(connId, null);
	}

	public void retrieveCall(final String connId, final String json) {
		logger.info("request retrieveCall, connId = " + connId + ", parameters = " + json);
		// Same line check as releaseCall.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			try {
				voiceService.retrieveCall(connId, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void retrieveCall(final String connId) {
		this.retrieveCall(connId, null);
	}

	public void initiateTransfer(final String connId, final String otherDN, final String json) {
		logger.info("request initiateTransfer, connId = " + connId + ", otherDN = " + otherDN + ", parameters = "
				+ json);

		// checkTargetDN runs first, so an invalid number is reported to the page even when the
		// line is also missing.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.initiateTransfer(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void initiateTransfer(final String connId, final String otherDN) {
		this.initiateTransfer(connId, otherDN, null);
	}

	public void completeTransfer(final String connId, final String transferConnId, final String json) {
		logger.info("request completeTransfer, connId = " + connId + ", transferConnId = " + transferConnId
				+ ", parameters = " + json);
		// Both the original and the consultation connection ids must map to lines in the voice
		// model.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);
		VoiceLine consultLine = Context.getContext().getVoiceModel().getLineByConnId(transferConnId);

		if (voiceLine != null && consultLine != null) {
			try {
				voiceService.completeTransfer(connId, transferConnId, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("interaction or transfer interaction is not exist.");
		}
	}

	public void completeTransfer(final String connId, final String transferConnId) {
		this.completeTransfer(connId, transferConnId, null);
	}

	public void initiateConference(final String connId, final String otherDN, final String json) {
		logger.info("request initiateConference, connId = " + connId + ", otherDN = " + otherDN + ", parameters = "
				+ json);

		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.initiateConference(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void initiateConference(final String connId, final String otherDN) {
		this.initiateConference(connId, otherDN, null);
	}

	public void completeConference(final String connId, final String conferenceConnId, final String json) {
		logger.info("request completeConference, connId = " + connId + ", conferenceConnId = " + conferenceConnId
				+ ", parameters = " + json);
		// Both connection ids must map to lines; if either is missing, nothing is sent and nothing
		// is logged.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);
		VoiceLine consultLine = Context.getContext().getVoiceModel().getLineByConnId(conferenceConnId);

		if (voiceLine != null && consultLine != null) {
			try {
				voiceService.completeConference(connId, conferenceConnId, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	public void completeConference(final String connId, final String conferenceConnId) {
		this.completeConference(connId, conferenceConnId, null);
	}

	public void singleStepTransfer(final String connId, final String otherDN, final String json) {
		logger.info("request singleStepTransfer, connId = " + connId + ", otherDN = " + otherDN + ", parameters = "
				+ json);
		// Same number-then-line checks as initiateTransfer. Only the message of a ServiceException
		// is logged, without its stack trace.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.singleStepTransfer(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage());
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void singleStepTransfer(final String connId, final String otherDN) {
		this.singleStepTransfer(connId, otherDN, null);
	}

	public void muteTransfer(final String connId, final String otherDN, final String json) {
		logger.info("request muteTransfer, connId = " + connId + ", otherDN = " + otherDN + ", parameters = " + json);
		// Same number-then-line checks as initiateTransfer.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.muteTransfer(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void muteTransfer(final String connId, final String otherDN) {
		this.muteTransfer(connId, otherDN, null);
	}

	public void singleStepConference(final String connId, final String otherDN, final String json) {
		logger.info("request singleStepConference, connId = " + connId + ", otherDN = " + otherDN + ", parameters = "
				+ json);
		// Same number-then-line checks as initiateTransfer.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.singleStepConference(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void singleStepConference(final String connId, final String otherDN) {
		this.singleStepConference(connId, otherDN, null);
	}

	public String getAttachedData(final String connId, final String mediaType) {
		logger.info("request getUserData, connId = " + connId + ", mediaType = " + mediaType);

		try {
			// An unknown id, a non-voice media type or any exception returns null; otherwise the
			// interaction's attached data is returned as JSON.
			Interaction ixn = getInteractionById(mediaType, connId);

			if (ixn == null) {
				return null;
			}

			Map<String, String> attachedData = ixn.getAttachedData();
			return CommonUtils.toJson(attachedData);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public int addAttachedData(final String connId, final String json, final String mediaType) {
		int result = 0;
		logger.info("request addAttachedData, connId = " + connId + ", userdata = " + json);

		try {
			// The JSON must be a flat object of string pairs. Empty JSON, a null parse result, a
			// non-voice media type or an unknown line sends nothing.
			if (json != null && !json.equals("")) {
				Map<String, String> userData = (Map<String, String>) CommonUtils.fromJson(json, Map.class);

				if (userData == null)
					return result;

				if (mediaType == null || mediaType.equalsIgnoreCase("voice")) {
					VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

					if (voiceLine != null) {
						voiceService.addAttachedData(connId, userData);
					}
				}
			}
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public int updateAttachedData(final String connId, final String json, final String mediaType) {
		int result = 0;
		logger.info("request updateAttachedData, connId = " + connId + ", userdata = " + json);

		try {
			// Same checks as addAttachedData, but the pairs go to updateAttachedData.
			if (json != null && !json.equals("")) {
				Map<String, String> userData = (Map<String, String>) CommonUtils.fromJson(json, Map.class);

				if (userData == null)
					return result;

				if (mediaType == null || mediaType.equalsIgnoreCase("voice")) {
					VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

					if (voiceLine != null) {
						voiceService.updateAttachedData(connId, userData);
					}
				}
			}
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public int deleteAttachedData(final String connId, final String json, final String mediaType) {
		int result = 0;

		logger.info("request deleteAttachedData, connId = " + connId + ", userdata = " + json);
		try {
			if (json != null && !json.equals("")) {
				Map<String, String> userDataKeys = (Map<String, String>) CommonUtils.fromJson(json, Map.class);

				if (userDataKeys == null)
					return result;

				if (mediaType == null || mediaType.equalsIgnoreCase("voice")) {
					VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

					if (voiceLine != null) {
						// The keys are one comma separated string under key. For example,
						// {"key":"a,b"} deletes a and then b with one deletePair each. A missing
						// key entry deletes nothing, and if one deletePair throws, the later keys
						// are not attempted.
						String keys = userDataKeys.get("key");

						if (keys == null) {
							return result;
						}

						for (String key : keys.split(",")) {
							voiceService.deletePair(connId, key);
						}
					}
				}
			}
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	public int deleteAllAttachedData(final String connId, final String mediaType) {
		int result = 0;

		logger.info("request deleteAllAttachedData, connId = " + connId);
		try {
			if (mediaType == null || mediaType.equalsIgnoreCase("voice")) {
				// Removes all attached data of a known voice line in one request.
				VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);
				if (voiceLine != null) {
					voiceService.deleteAttachedData(connId);
				}
			}
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return result;
	}

	public void muteOn(final String connId, final String json) {
		logger.info("request muteOn, connId = " + connId + ", parameters = " + json);
		// Same line check as releaseCall.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			try {
				voiceService.muteOn(connId, this.getParams(json));
			} catch (final VoiceServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void muteOn(final String connId) {
		this.muteOn(connId, null);
	}

	public void muteOff(final String connId, final String json) {
		logger.info("request muteOff, connId = " + connId + ", parameters = " + json);
		// Same line check as releaseCall. bargeIn and forceOut call the service's muteOff
		// directly, without this check.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			try {
				voiceService.muteOff(connId, this.getParams(json));
			} catch (final VoiceServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void muteOff(final String connId) {
		this.muteOff(connId, null);
	}

	public void sendDtmf(final String connId, final String dtmfDigits) {
		logger.info("request sendDtmf, connId = " + connId + ", dtmfDigits = " + dtmfDigits);

		// The digits are passed through unchanged; only the line's existence is checked.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);
		if (voiceLine != null) {
			try {
				voiceService.sendDtmf(connId, dtmfDigits);
			} catch (final VoiceServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			logger.info("interaction is not exist.");
		}
	}

	public void listenDisconnect(final String connId, final String otherDN, final String json) {
		logger.info("request listenDisconnect, connId = " + connId + ", otherDN = " + otherDN + ", parameters = "
				+ json);
		// Same number-then-line checks as initiateTransfer.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.listenDisconnect(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void listenDisconnect(final String connId, final String otherDN) {
		this.listenDisconnect(connId, otherDN, null);
	}

	public void listenReconnect(final String connId, final String otherDN, final String json) {
		logger.info("request listenReconnect, connId = " + connId + ", otherDN = " + otherDN + ", parameters = " + json);
		// Same number-then-line checks as initiateTransfer.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (this.checkTargetDN(otherDN) && voiceLine != null) {
			try {
				voiceService.listenReconnect(connId, otherDN, this.getParams(json));
			} catch (final ServiceException e) {
				this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			logger.info("otherDN is invalid or interaction is not exist.");
		}
	}

	public void listenReconnect(final String connId, final String otherDN) {
		this.listenReconnect(connId, otherDN, null);
	}

	@SuppressWarnings("unchecked")
	public void sendUserEvent(final String targetDN, final String json) {
		logger.info("request sendUserEvent, targetDN = " + targetDN + ", userEvent = " + json);
		try {
			// No number or line check. The flat JSON map goes straight to the service, and unlike
			// getParams the parse is not wrapped in doPrivileged; a parse failure is only logged.
			Map<String, String> userEvent = (Map<String, String>) CommonUtils.fromJson(json, Map.class);

			voiceService.sendUserEvent(targetDN, userEvent);
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void monitorNextCall(String otherDN, int monitorType, String monitorScope, String monitorMode) {
		logger.info("request monitorNextCall, otherDN = " + otherDN + ", monitorType = " + monitorType
				+ ", monitorScope = " + monitorScope + ", monitorMode = " + monitorMode);

		try {
			// All four arguments go to the service unchanged, with no number check.
			voiceService.monitorNextCall(otherDN, monitorType, monitorScope, monitorMode);
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void cancelMonitoring(String otherDN) {
		logger.info("request cancelMonitoring, otherDN = " + otherDN);

		try {
			voiceService.cancelMonitoring(otherDN);
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void bargeIn(String connId, String monitorScope) {
		logger.info("request bargeIn, connId = " + connId + ", monitorScope = " + monitorScope);

		try {
			// Sent as a muteOff request whose Extensions entry holds MonitorMode=connect and the
			// given scope. For scope x this gives Extensions -> {MonitorMode=connect,
			// MonitorScope=x}, the same two-level shape getParams produces.
			Map<String, Map<String, String>> params = new HashMap<String, Map<String, String>>();
			Map<String, String> extensions = new HashMap<String, String>();
			extensions.put("MonitorMode", "connect");
			extensions.put("MonitorScope", monitorScope);
			params.put("Extensions", extensions);
			voiceService.muteOff(connId, params);
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void forceOut(String connId, String otherDN, int hasBargeIn) {
		logger.info("request forceOut, connId = " + connId + ", otherDN = " + otherDN + ", hasBargeIn = " + hasBargeIn);

		try {
			// When hasBargeIn is 0, a plain muteOff is sent first and the calling thread sleeps
			// one second before the delete. Any other value goes straight to deleteFromConference.
			if (hasBargeIn == 0) {
				voiceService.muteOff(connId, null);

				Thread.sleep(1000L);
			}

			voiceService.deleteFromConference(connId, otherDN);
		} catch (final VoiceServiceException e) {
			this.callBackUI("handleError", createErrorMessage(ErrorType.sip, e));
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public String getLineStatus(String connId) {
		// Returns the status name of the line's interaction, or an empty string when the line or
		// its interaction is missing.
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId);

		if (voiceLine != null) {
			Interaction interaction = voiceLine.getInteraction();
			if (interaction != null) {
				return voiceLine.getInteraction().getStatus().name();
			}
		}

		return "";
	}

	public String getConfigValue(final String option) {
		String result = "";
		try {
			// Reads option from the DN settings of the current softphoneAppName. A missing option
			// gives an empty string. A missing application entry or a non-String value throws
			// inside the block and is caught, also giving an empty string.
			Object object = AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					Map<String, Object> configDN = (Map<String, Object>) dnInfo.get(softphoneAppName);
					return configDN.get(option) != null ? configDN.get(option) : "";
				}
			});
			if (object != null) {
				result = (String) object;
			}
		} catch (Exception e) {
			logger.error("an exception occurred when get config[" + option + "] from application[" + softphoneAppName
					+ "], " + e.getMessage(), e);
			return "";
		}
		logger.info("get config[" + option + "] from application[" + softphoneAppName + "], value = " + result);
		return result;
	}

	public static void main(String[] args) {
		// Parses a sample nested JSON in the shape getParams expects and prints the resulting map
		// to standard output.
		String json = "{\"UserData\":{\"operation\":\"tpin\",\"v_ani\":\"910000000000\"}}";

		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> pm = (Map<String, Map<String, String>>) CommonUtils.fromJson(json, Map.class);
		System.out.println(pm);
	}
}
