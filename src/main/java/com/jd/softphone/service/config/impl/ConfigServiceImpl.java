/*
 * Builds a client for a configuration server from connection properties, opens and closes its
 * channel, and reads person, application-option and folder/skill records into plain maps and
 * lists. The constructor registers one channel under CONFSERVER_IDENTIFIER and creates confService
 * over it; connect must open that channel before data can flow. Each read method checks the
 * channel state first and calls connect when it is not Opened, then does blocking retrieveObject
 * calls and wraps any failure in ConfigServiceException. Channel events come back through this
 * object as a ChannelListener and are only logged.
 */
package com.jd.softphone.service.config.impl;

import com.seldetia.platform.applicationblocks.com.ConfServiceFactory;
import com.seldetia.platform.applicationblocks.com.IConfService;
import com.seldetia.platform.applicationblocks.com.objects.CfgAgentLoginInfo;
import com.seldetia.platform.applicationblocks.com.objects.CfgApplication;
import com.seldetia.platform.applicationblocks.com.objects.CfgFolder;
import com.seldetia.platform.applicationblocks.com.objects.CfgObjectID;
import com.seldetia.platform.applicationblocks.com.objects.CfgPerson;
import com.seldetia.platform.applicationblocks.com.objects.CfgSkill;
import com.seldetia.platform.applicationblocks.com.queries.CfgApplicationQuery;
import com.seldetia.platform.applicationblocks.com.queries.CfgFolderQuery;
import com.seldetia.platform.applicationblocks.com.queries.CfgPersonQuery;
import com.seldetia.platform.applicationblocks.com.queries.CfgSkillQuery;
import com.seldetia.platform.applicationblocks.commons.broker.EventReceivingBrokerService;
import com.seldetia.platform.applicationblocks.commons.protocols.ConfServerConfiguration;
import com.seldetia.platform.applicationblocks.commons.protocols.FaultToleranceMode;
import com.seldetia.platform.applicationblocks.commons.protocols.ProtocolManagementServiceImpl;
import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.collections.KeyValuePair;
import com.seldetia.platform.commons.protocol.ChannelClosedEvent;
import com.seldetia.platform.commons.protocol.ChannelErrorEvent;
import com.seldetia.platform.commons.protocol.ChannelListener;
import com.seldetia.platform.commons.protocol.ChannelState;
import com.seldetia.platform.commons.threading.SingleThreadInvoker;
import com.seldetia.platform.configuration.protocol.ConfServerProtocol;
import com.seldetia.platform.configuration.protocol.types.CfgAppType;
import com.seldetia.platform.configuration.protocol.types.CfgObjectType;
import com.jd.softphone.core.Constants;
import com.jd.softphone.core.utils.CommonUtils;
import com.jd.softphone.service.config.ConfigService;
import com.jd.softphone.service.exception.ConfigServiceException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Serves both as the ConfigService used by callers and as the listener that the constructor
 * registers on its own protocol management service.
 */
public class ConfigServiceImpl implements ConfigService, ChannelListener {
	private static Logger logger = Logger.getLogger(ConfigServiceImpl.class);

	/**
	 * Key under which the channel configuration is registered and later looked up, opened and
	 * unregistered; every getProtocol, register and unregister call here must use the same value.
	 */
	private static String CONFSERVER_IDENTIFIER = "softphone-cfgclient";
	private static String CLIENT_NAME = "default";

	private ProtocolManagementServiceImpl protocolManagementService;

	/**
	 * Set as the constructor's last step, over the protocol registered under
	 * CONFSERVER_IDENTIFIER, and used by every read method and by checkConnection.
	 */
	private IConfService confService;

	/**
	 * Reads cfgUserName, cfgPassword, cfgServerHost and cfgServerPort from props, plus optional
	 * cfgServerBkpHost and cfgServerBkpPort; no connection is opened here, so connect has to
	 * follow. Any failure is logged and rethrown as ConfigServiceException carrying only the
	 * message.
	 */
	public ConfigServiceImpl(Properties props) throws Exception {
		// 创建链接
		ConfServerConfiguration confServerConfiguration = new ConfServerConfiguration(
				CONFSERVER_IDENTIFIER);
		confServerConfiguration.setClientApplicationType(CfgAppType.CFGSCE);
		confServerConfiguration.setClientName(CLIENT_NAME);
		confServerConfiguration.setUserName(props.getProperty("cfgUserName"));// login
																				// confserver
																				// user
		confServerConfiguration.setUserPassword(props
				.getProperty("cfgPassword")); // password
		try {
			confServerConfiguration.setUri(new URI("tcp://"
					+ props.getProperty("cfgServerHost") + ":"
					+ props.getProperty("cfgServerPort")));
			String cfgServerBkpHost = props.getProperty("cfgServerBkpHost");
			String cfgServerBkpPort = props.getProperty("cfgServerBkpPort");
			// Warm standby is configured only when both backup host and backup port are non-empty;
			// with either one missing, the channel has a single endpoint and no fault tolerance
			// mode is set here.
			if (!CommonUtils.isEmpty(cfgServerBkpHost)
					&& !CommonUtils.isEmpty(cfgServerBkpPort)) {
				confServerConfiguration
						.setWarmStandbyAttempts(Constants.RECONNECT_ATTEMPTS);
				confServerConfiguration
						.setWarmStandbyTimeout(Constants.RECONNECT_TIMEOUT);
				confServerConfiguration.setWarmStandbyUri(new URI("tcp://"
						+ cfgServerBkpHost + ":" + cfgServerBkpPort));
				confServerConfiguration
						.setFaultTolerance(FaultToleranceMode.WarmStandby);
			}
			confServerConfiguration
					.setAddpClientTimeout(Constants.ADDP_CLIENT_TIMEOUT);
			confServerConfiguration
					.setAddpServerTimeout(Constants.ADDP_SERVER_TIMEOUT);
			confServerConfiguration.setAddpTrace("both");
			confServerConfiguration.setUseAddp(true);
			// Registration must come before getProtocol(CONFSERVER_IDENTIFIER), which looks up the
			// channel by that key, and the receiver is set before createConfService so the same
			// broker instance serves both.
			protocolManagementService = new ProtocolManagementServiceImpl();
			protocolManagementService.register(confServerConfiguration);
			protocolManagementService.addChannelListener(this);
			// The broker dispatches received events through a SingleThreadInvoker, so event
			// handling runs on one named thread rather than on the caller's.
			EventReceivingBrokerService eventBrokerService = new EventReceivingBrokerService(
					new SingleThreadInvoker(
							"ConfigServerEventReceivingBrokerService"));
			protocolManagementService.getProtocol(CONFSERVER_IDENTIFIER)
					.setReceiver(eventBrokerService);
			confService = ConfServiceFactory.createConfService(
					protocolManagementService
							.getProtocol(CONFSERVER_IDENTIFIER),
					eventBrokerService);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ConfigServiceException(e.getMessage());
		}
	}

	@Override
	public void connect() throws Exception {
		if (confService == null) {
			throw new ConfigServiceException("confService is null.");
		}
		logger.debug("begin to connect to config server...");
		// retry starts at 1 and grows only when open throws, with a one-second sleep after each
		// failure; the loop ends once the state is Opened or retry reaches 5. Example: four failed
		// opens take retry to 2, 3, 4, 5 and then stop the loop. If open returns without throwing
		// but the state is still not Opened, the loop repeats without counting.
		int retry = 1;
		while (retry < 5
				&& confService.getProtocol().getState() != ChannelState.Opened) {
			try {
				protocolManagementService.getProtocol(CONFSERVER_IDENTIFIER)
						.open();
			} catch (Exception e) {
				logger.error("failed to connect to config server, ", e);
				retry++;
				Thread.sleep(1000);
				logger.debug("connect to config server try again.");
			}
		}
		// Only true after four failed opens; an already opened channel skips the loop with retry
		// at 1 and returns normally.
		if (retry == 5) {
			logger.error("failed to connect to config server, please check the server whether is running.");
			throw new ConfigServiceException("config server is not opened.");
		}
	}

	@Override
	public void disconnect() throws Exception {
		// Acts only while the channel is Opened; in any other state the listener, the registration
		// and confService are left as they are.
		if (confService != null
				&& confService.getProtocol().getState() == ChannelState.Opened) {
			// The channel is closed before its configuration is unregistered, and confService is
			// released last, after nothing else refers to it through the management service.
			confService.getProtocol().close();
			protocolManagementService.removeChannelListener(this);
			protocolManagementService.unregister(CONFSERVER_IDENTIFIER);
			ConfServiceFactory.releaseConfService(confService);
		}
	}

	@Override
	public void onChannelClosed(ChannelClosedEvent cce) {
		// The event source is cast to ConfServerProtocol, which holds for events from the channel
		// registered in the constructor; the endpoint URI is read only for the log line.
		ConfServerProtocol protocol = (ConfServerProtocol) (cce.getSource());
		logger.info("confserver channel closed, the channel protocol is "
				+ protocol.getEndpoint().getUri().toString());
	}

	@Override
	public void onChannelError(ChannelErrorEvent cee) {
		logger.error("confserver channel error, " + cee);
	}

	@Override
	public void onChannelOpened(EventObject eo) {
		ConfServerProtocol protocol = (ConfServerProtocol) eo.getSource();
		logger.info("confserver channel opened, the channel protocol is "
				+ protocol.getEndpoint().getUri().toString());
	}

	/**
	 * Looks up a person by employee id, optionally within a tenant, and returns null when none is
	 * found; otherwise the map holds dbid and, when the person has agent logins, loginId from the
	 * first one.
	 */
	@Override
	public Map<String, Object> getPersonInfo(String tenantId, String agentId)
			throws Exception {
		CfgPersonQuery personQuery = new CfgPersonQuery();
		// A null or empty tenantId leaves the tenant unset, so only the employee id filters. The
		// parse runs before the try, so a non-numeric tenantId throws NumberFormatException
		// without the ConfigServiceException wrapping.
		if (tenantId != null && !tenantId.equals(""))
			personQuery.setTenantDbid(Integer.parseInt(tenantId));
		personQuery.setEmployeeId(agentId);
		try {
			// 确保链接是可用的
			if (!checkConnection()) {
				// If connect gives up it throws ConfigServiceException, which the catch below
				// wraps again with the same message.
				connect();
			}
			CfgPerson person = confService.retrieveObject(CfgPerson.class,
					personQuery);
			if (person == null) {
				return null;
			}
			Map<String, Object> personInfo = new HashMap<String, Object>();
			personInfo.put("dbid", person.getDBID());
			if (person.getAgentInfo() != null) {
				Collection<CfgAgentLoginInfo> agentLoginInfos = person
						.getAgentInfo().getAgentLogins();
				// Only the first login in the collection's iteration order is used; any further
				// logins are ignored.
				if (agentLoginInfos != null
						&& agentLoginInfos.iterator().hasNext()) {
					CfgAgentLoginInfo agentLoginInfo = agentLoginInfos
							.iterator().next();
					String loginId = agentLoginInfo.getAgentLogin()
							.getLoginCode();
					personInfo.put("loginId", loginId);
				}
			}
			return personInfo;
		} catch (Exception e) {
			throw new ConfigServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the softphone section of the named application's options into a flat map, plus a
	 * nested dnInfo map. Absent options are skipped, some with a warning. An empty map, never
	 * null, comes back when the application, its options or the section is missing.
	 */
	@Override
	public Map<String, Object> getConfigInfo(String appName) throws Exception {
		CfgApplicationQuery appQuery = new CfgApplicationQuery();
		appQuery.setName(appName);
		Map<String, Object> configInfo = new HashMap<String, Object>();
		try {
			// 确保链接是可用的
			if (!checkConnection()) {
				connect();
			}
			CfgApplication cfgApp = confService.retrieveObject(
					CfgApplication.class, appQuery);
			if (cfgApp != null) {
				KeyValueCollection kvc = cfgApp.getOptions();
				if (kvc != null) {
					// Every option below is read from this one section; keys in other sections of
					// the application's options are not seen.
					KeyValueCollection optionInfo = kvc.getList("softphone");
					if (optionInfo != null) {
						/*************** start softphone config *******************/
						KeyValuePair traceEvent = optionInfo
								.getPair("trace-event");
						if (traceEvent != null) {
							configInfo.put("traceEvent", traceEvent
									.getStringValue());
						}
						KeyValuePair hangupBeforeExit = optionInfo
								.getPair("voice.hangup-before-exit");
						if (hangupBeforeExit != null) {
							configInfo.put("hangupBeforeExit", hangupBeforeExit
									.getStringValue());
						}
						KeyValuePair sipServerHost = optionInfo
								.getPair("voice.sipserver-host");
						if (sipServerHost != null) {
							configInfo.put("sipServerHost", sipServerHost
									.getStringValue());
						} else {
							logger.warn("no config [voice.sipserver-host] option in softphone application.");
						}
						KeyValuePair sipServerPort = optionInfo
								.getPair("voice.sipserver-port");
						if (sipServerPort != null) {
							configInfo.put("sipServerPort", sipServerPort
									.getStringValue());
						} else {
							logger.warn("no config [voice.sipserver-port] option in softphone application.");
						}
						KeyValuePair bkpSipServerHost = optionInfo
								.getPair("voice.bkp-sipserver-host");
						if (bkpSipServerHost != null) {
							configInfo.put("bkpSipServerHost", bkpSipServerHost
									.getStringValue());
						}
						KeyValuePair bkpSipServerPort = optionInfo
								.getPair("voice.bkp-sipserver-port");
						if (bkpSipServerPort != null) {
							configInfo.put("bkpSipServerPort", bkpSipServerPort
									.getStringValue());
						}

						KeyValuePair useAddp = optionInfo
								.getPair("voice.use-addp");
						if (useAddp != null) {
							configInfo.put("useAddp", useAddp.getStringValue());
						}
						KeyValuePair localTimeout = optionInfo
								.getPair("voice.addp-local-timeout");
						if (localTimeout != null) {
							// localTimeout, remoteTimeout, attempts, timeout and folderId are
							// stored as Integer, all other values as String. Example: 30 becomes
							// Integer 30, but 30s throws NumberFormatException, which the catch
							// wraps, so the whole call fails rather than skipping that one option.
							configInfo.put("localTimeout", Integer
									.parseInt(localTimeout.getStringValue()));
						}
						KeyValuePair remoteTimeout = optionInfo
								.getPair("voice.addp-remote-timeout");
						if (remoteTimeout != null) {
							configInfo.put("remoteTimeout", Integer
									.parseInt(remoteTimeout.getStringValue()));
						}
						KeyValuePair addpTrace = optionInfo
								.getPair("voice.addp-trace");
						if (addpTrace != null) {
							configInfo.put("addpTrace", addpTrace
									.getStringValue());
						}
						KeyValuePair traceMode = optionInfo
								.getPair("voice.trace-mode");
						if (traceMode != null) {
							configInfo.put("traceMode", traceMode
									.getStringValue());
						}
						KeyValuePair attempts = optionInfo
								.getPair("voice.attempts");
						if (attempts != null) {
							configInfo.put("attempts", Integer
									.parseInt(attempts.getStringValue()));
						}
						KeyValuePair timeout = optionInfo
								.getPair("voice.timeout");
						if (timeout != null) {
							configInfo.put("timeout", Integer.parseInt(timeout
									.getStringValue()));
						}
						KeyValuePair autoAnswer = optionInfo
								.getPair("voice.auto-answer");
						if (autoAnswer != null) {
							configInfo.put("autoAnswer", autoAnswer
									.getStringValue());
						}
						KeyValuePair autoAnswerInterval = optionInfo
								.getPair("voice.auto-answer-interval");
						if (autoAnswerInterval != null) {
							configInfo.put("autoAnswerInterval",
									autoAnswerInterval.getStringValue());
						}
						KeyValuePair folderId = optionInfo
								.getPair("voice.consult-folder-dbid");
						if (folderId != null) {
							// Kept as Integer, the same type getSkillInfo takes as its folder id.
							configInfo.put("folderId", Integer
									.parseInt(folderId.getStringValue()));
						} else {
							logger.warn("no config [voice.consult-folder-dbid] option in softphone application.");
						}
						KeyValuePair anotherAppName = optionInfo
								.getPair("voice.another-application");
						if (anotherAppName != null) {
							configInfo.put("anotherAppName", anotherAppName
									.getStringValue());
						} else {
							logger.warn("no config [voice.another-application] option in softphone application.");
						}
						KeyValuePair appNames = optionInfo
								.getPair("voice.sipserver-application-names");
						if (appNames != null) {
							configInfo.put("appNames", appNames
									.getStringValue());
						} else {
							logger.warn("no config [voice.sipserver-application-names] option in softphone application.");
						}
						/*************** end softphone config *******************/

						/*************** start dn-info config *******************/
						Map<String, String> dnInfo = new HashMap<String, String>();
						KeyValuePair satisfactionTransferDN = optionInfo
								.getPair("voice.dn-satisfaction-transfer");
						if (satisfactionTransferDN != null) {
							dnInfo.put("satisfactionTransferDN",
									satisfactionTransferDN.getStringValue());
						} else {
							logger.warn("no config [voice.dn-satisfaction-transfer] option in softphone application.");
						}
						KeyValuePair consultTransferDN = optionInfo
								.getPair("voice.dn-consult-transfer");
						if (consultTransferDN != null) {
							dnInfo.put("consultTransferDN", consultTransferDN
									.getStringValue());
						} else {
							logger.warn("no config [voice.dn-consult-transfer] option in softphone application.");
						}
						KeyValuePair otoTransferDN = optionInfo
								.getPair("voice.dn-oto-transfer");
						if (otoTransferDN != null) {
							dnInfo.put("otoTransferDN", otoTransferDN
									.getStringValue());
						} else {
							logger.warn("no config [voice.dn-oto-transfer] option in softphone application.");
						}
						KeyValuePair ivrTransferDN = optionInfo
								.getPair("voice.dn-ivr-transfer");
						if (ivrTransferDN != null) {
							dnInfo
									.put("ivrTransferDN", ivrTransferDN
											.getStringValue());
						} else {
							logger.warn("no config [voice.dn-ivr-transfer] option in softphone application.");
						}
						KeyValuePair tpinCancelDN = optionInfo
								.getPair("voice.dn-tpin-cancel");
						if (tpinCancelDN != null) {
							dnInfo
									.put("tpinCancelDN", tpinCancelDN
											.getStringValue());
						} else {
							logger.warn("no config [voice.dn-tpin-cancel] option in softphone application.");
						}
						configInfo.put("dnInfo", dnInfo);
						/*************** end dn-info config *******************/
					}
				}
			} else {
				// A missing application is only logged, and the empty map is still returned below.
				logger.error("application " + appName
						+ " is not found in config server.");
			}
			return configInfo;
		} catch (Exception e) {
			throw new ConfigServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the folder by dbid, then issues a separate query for each skill object in it. A
	 * skill enters the list only if its user properties have an options section; each entry holds
	 * en_name from the skill name and cn_name and rank from that section. The result is sorted by
	 * rank, and is empty when the folder or its object list is missing.
	 */
	@Override
	public List<Map<String, String>> getSkillInfo(Integer folderId)
			throws Exception {
		List<Map<String, String>> skillList = new ArrayList<Map<String, String>>();
		CfgFolderQuery folderQuery = new CfgFolderQuery();
		folderQuery.setDbid(folderId);
		try {
			// 确保链接是可用的
			if (!checkConnection()) {
				connect();
			}
			CfgFolder cfgFolder = confService.retrieveObject(CfgFolder.class,
					folderQuery);
			if (cfgFolder != null) {
				Collection<CfgObjectID> objectIDs = cfgFolder.getObjectIDs();
				if (objectIDs != null) {
					Iterator<CfgObjectID> iterator = objectIDs.iterator();
					while (iterator.hasNext()) {
						CfgObjectID objectID = iterator.next();
						// Objects of any other type in the folder are ignored.
						if (objectID.getType() == CfgObjectType.CFGSkill) {
							CfgSkillQuery skillQuery = new CfgSkillQuery();
							skillQuery.setDbid(objectID.getDBID());
							CfgSkill cfgSkill = confService.retrieveObject(
									CfgSkill.class, skillQuery);
							if (cfgSkill != null) {
								KeyValueCollection kvc = cfgSkill
										.getUserProperties();
								KeyValueCollection options = kvc
										.getList("options");
								if (options != null) {
									Map<String, String> skillInfo = new HashMap<String, String>();
									skillInfo.put("en_name", cfgSkill
											.getName());
									// getString results are stored as returned, so an options
									// section without cn_name or rank yields entries whose value
									// may be null; the comparator below treats a null or empty
									// rank as unranked.
									String cnName = options
											.getString("cn_name");
									skillInfo.put("cn_name", cnName);
									String rank = options
											.getString("rank");
									skillInfo.put("rank", rank);
									skillList.add(skillInfo);
								}
							}
						}
					}
					// Ranked entries come first in ascending numeric order, then unranked ones,
					// which keep their folder order because Collections.sort is stable. Example:
					// ranks 3, empty, 1 sort to 1, 3, empty. A non-numeric rank throws
					// NumberFormatException inside the sort, which the catch wraps.
					Collections.sort(skillList, new Comparator<Map<String, String>>() {
						public int compare(Map<String, String> o1,
								Map<String, String> o2) {
							if (o1.get("rank") != null
									&& !o1.get("rank").equals("")) {
								if (o2.get("rank") != null
										&& !o2.get("rank").equals("")) {
									int map1value = Integer.parseInt(o1
											.get("rank"));
									int map2value = Integer.parseInt(o2
											.get("rank"));
									// Subtraction gives a negative, zero or positive result as
									// Comparator requires; ranks 1 and 3 give -2, so rank 1 sorts
									// first.
									return map1value - map2value;
								} else {
									return -1;
								}
							} else if (o2.get("rank") != null
									&& !o2.get("rank").equals("")) {
								return 1;
							} else {
								return 0;
							}
						}
					});
				}
			}
			return skillList;
		} catch (Exception e) {
			throw new ConfigServiceException(e.getMessage(), e);
		}
	}

	/**
	 * 检查连接状态
	 */
	private boolean checkConnection() {
		// Only Opened counts as connected; any other state, including one where opening is still
		// in progress, makes the read methods call connect.
		if (confService.getProtocol().getState() != ChannelState.Opened) {
			return false;
		}
		return true;
	}
}
