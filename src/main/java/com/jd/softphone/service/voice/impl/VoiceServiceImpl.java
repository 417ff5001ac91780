/*
 * Connects a softphone agent to a telephony server over one protocol channel. Request methods turn
 * user actions into protocol requests, and the inner handler turns incoming messages into
 * agent-status, interaction, connection and error notifications for registered ServiceListener
 * objects. connect builds the channel from configuration and only starts opening it. When the
 * handler receives the link-connected message it registers the agent DN, and the registration
 * message sets isRegistered, which throwIfNotConnected requires before every sent request except
 * registerAddress and unregisterAddress. Incoming messages update agentStatus, isRegistered,
 * isLoggedIn and the shared VoiceModel lines on the broker's single thread, then queue listener
 * callbacks on a one-thread executor. Requests return once sent; their outcome comes back later as
 * messages through the same handler.
 */
package com.jd.softphone.service.voice.impl;

import com.seldetia.platform.applicationblocks.commons.Action;
import com.seldetia.platform.applicationblocks.commons.broker.EventReceivingBrokerService;
import com.seldetia.platform.applicationblocks.commons.broker.MessageFilter;
import com.seldetia.platform.applicationblocks.commons.protocols.FaultToleranceMode;
import com.seldetia.platform.applicationblocks.commons.protocols.ProtocolManagementServiceImpl;
import com.seldetia.platform.applicationblocks.commons.protocols.TServerConfiguration;
import com.seldetia.platform.commons.GEnum;
import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.collections.Pair;
import com.seldetia.platform.commons.protocol.ChannelClosedEvent;
import com.seldetia.platform.commons.protocol.ChannelErrorEvent;
import com.seldetia.platform.commons.protocol.ChannelListener;
import com.seldetia.platform.commons.protocol.ChannelState;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.commons.protocol.Protocol;
import com.seldetia.platform.commons.protocol.ProtocolException;
import com.seldetia.platform.commons.threading.SingleThreadInvoker;
import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.TServerProtocol;
import com.seldetia.platform.voice.protocol.tserver.AddressType;
import com.seldetia.platform.voice.protocol.tserver.AgentWorkMode;
import com.seldetia.platform.voice.protocol.tserver.CallType;
import com.seldetia.platform.voice.protocol.tserver.CommonProperties;
import com.seldetia.platform.voice.protocol.tserver.ControlMode;
import com.seldetia.platform.voice.protocol.tserver.DNRole;
import com.seldetia.platform.voice.protocol.tserver.MakeCallType;
import com.seldetia.platform.voice.protocol.tserver.MonitorNextCallType;
import com.seldetia.platform.voice.protocol.tserver.RegisterMode;
import com.seldetia.platform.voice.protocol.tserver.TimeStamp;
import com.seldetia.platform.voice.protocol.tserver.events.EventAgentLogout;
import com.seldetia.platform.voice.protocol.tserver.events.EventAgentNotReady;
import com.seldetia.platform.voice.protocol.tserver.events.EventError;
import com.seldetia.platform.voice.protocol.tserver.events.EventLinkConnected;
import com.seldetia.platform.voice.protocol.tserver.events.EventMonitoringCancelled;
import com.seldetia.platform.voice.protocol.tserver.events.EventMonitoringNextCall;
import com.seldetia.platform.voice.protocol.tserver.events.EventPartyChanged;
import com.seldetia.platform.voice.protocol.tserver.events.EventRegistered;
import com.seldetia.platform.voice.protocol.tserver.events.EventRinging;
import com.seldetia.platform.voice.protocol.tserver.events.EventUnregistered;
import com.seldetia.platform.voice.protocol.tserver.events.EventUserEvent;
import com.seldetia.platform.voice.protocol.tserver.requests.agent.RequestAgentLogin;
import com.seldetia.platform.voice.protocol.tserver.requests.agent.RequestAgentLogout;
import com.seldetia.platform.voice.protocol.tserver.requests.agent.RequestAgentNotReady;
import com.seldetia.platform.voice.protocol.tserver.requests.agent.RequestAgentReady;
import com.seldetia.platform.voice.protocol.tserver.requests.dn.RequestCancelMonitoring;
import com.seldetia.platform.voice.protocol.tserver.requests.dn.RequestMonitorNextCall;
import com.seldetia.platform.voice.protocol.tserver.requests.dn.RequestRegisterAddress;
import com.seldetia.platform.voice.protocol.tserver.requests.dn.RequestSetMuteOff;
import com.seldetia.platform.voice.protocol.tserver.requests.dn.RequestSetMuteOn;
import com.seldetia.platform.voice.protocol.tserver.requests.dn.RequestUnregisterAddress;
import com.seldetia.platform.voice.protocol.tserver.requests.dtmf.RequestSendDtmf;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestAnswerCall;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestCompleteConference;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestCompleteTransfer;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestDeleteFromConference;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestHoldCall;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestInitiateConference;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestInitiateTransfer;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestListenDisconnect;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestListenReconnect;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestMakeCall;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestMuteTransfer;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestReleaseCall;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestRetrieveCall;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestSingleStepConference;
import com.seldetia.platform.voice.protocol.tserver.requests.party.RequestSingleStepTransfer;
import com.seldetia.platform.voice.protocol.tserver.requests.special.RequestDistributeUserEvent;
import com.seldetia.platform.voice.protocol.tserver.requests.userdata.RequestAttachUserData;
import com.seldetia.platform.voice.protocol.tserver.requests.userdata.RequestDeletePair;
import com.seldetia.platform.voice.protocol.tserver.requests.userdata.RequestDeleteUserData;
import com.seldetia.platform.voice.protocol.tserver.requests.userdata.RequestUpdateUserData;
import com.jd.softphone.core.AgentStatus;
import com.jd.softphone.core.ConnectionStatus;
import com.jd.softphone.core.Context;
import com.jd.softphone.core.ErrorMessage;
import com.jd.softphone.core.ErrorType;
import com.jd.softphone.core.Interaction;
import com.jd.softphone.core.InteractionStatus;
import com.jd.softphone.core.VoiceLine;
import com.jd.softphone.core.VoiceModel;
import com.jd.softphone.core.exception.ServiceException;
import com.jd.softphone.core.listener.ServiceListener;
import com.jd.softphone.core.utils.CommonUtils;
import com.jd.softphone.core.utils.ReferenceIdUtils;
import com.jd.softphone.interaction.voice.VoiceInteraction;
import com.jd.softphone.interaction.voice.VoiceInteractionImpl;
import com.jd.softphone.service.exception.VoiceServiceException;
import com.jd.softphone.service.voice.VoiceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Implements VoiceService for outgoing requests and ChannelListener for channel callbacks;
 * protocolManagementService calls the channel methods because connect adds this object as its
 * channel listener.
 */
public class VoiceServiceImpl implements VoiceService, ChannelListener {

	/** Logger */
	private static Logger logger = Logger.getLogger(VoiceServiceImpl.class);

	/** Configuration properties */
	private final Properties props;

	/** Agent DN */
	private final String thisDN;

	/** Agent queue id */
	private final String queueId;

	/** Agent login id */
	private final String loginId;

	/** Agent password */
	private final String password;

	/**
	 * Every publish method notifies these listeners in the order they were added. The list is read
	 * on the executor thread when each queued task runs, not when the task is queued.
	 */
	private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();

	/** Agent status */
	private AgentStatus agentStatus;

	/** TServer protocol manager */
	private ProtocolManagementServiceImpl protocolManagementService;

	/** TServer protocol event receving broker service */
	private EventReceivingBrokerService eventBrokerService;

	/** Executor service */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);

	/**
	 * Key under which connect registers the configuration and fetches the protocol, and under
	 * which disconnect unregisters it, so all three uses must stay equal.
	 */
	private static final String TSERVER_IDENTIFIER = "TServerClient";

	/**
	 * Joined with the agent DN in connect, e.g. DN 6001 gives the client name
	 * softphone-tsclient_6001.
	 */
	private static final String CLIENT_NAME_PREFIX = "softphone-tsclient";

	/**
	 * The one handler registered with the event broker in connect and unregistered in disconnect;
	 * it dispatches each incoming message by its id.
	 */
	private TServerEventHandler eventHandler = new TServerEventHandler();

	/**
	 * Static, so every instance of this class reads and overwrites the same protocol, and the last
	 * instance to run connect sets it. All requests are sent through it, and throwIfNotConnected
	 * reads its state.
	 */
	private static Protocol voiceProtocol;

	/**
	 * Set true by the handler just before onEventRegistered runs, and false on unregistration.
	 * throwIfNotConnected requires it, so requests fail until a registration message arrives. The
	 * handler re-registers on message 133 only while it is true.
	 */
	private boolean isRegistered = false;
	/**
	 * Whether this instance treats the agent as logged in. Login and logout messages set it, and
	 * so does a positive AgentStatus in a registration message; it decides whether to log in again
	 * after a reconnect.
	 */
	private boolean isLoggedIn = false;

	/**
	 * Keeps onChannelClosed from publishing Disconnected more than once per opened channel;
	 * onChannelOpened clears it.
	 */
	private boolean isNotified = false;

	/**
	 * Create an instance of VoiceService.
	 *
	 * @param config
	 *            The config parameter
	 */
	public VoiceServiceImpl(Properties config) throws VoiceServiceException {
		// Only a null config is rejected. Missing keys are not checked, so thisDN, queueId,
		// loginId or password can stay null.
		if (config == null) {
			throw new IllegalArgumentException("config is required.");
		}
		props = config;
		// Each value is read once into a final field, so later changes to the Properties do not
		// reach it. autoAnswer and configInfo are still read from props afterwards.
		thisDN = props.getProperty("thisDN");
		queueId = props.getProperty("queueId");
		loginId = props.getProperty("loginId");
		password = props.getProperty("password");
	}

	/**
	 * Connect to voice service.
	 */
	@Override
	public void connect() throws VoiceServiceException {
		// Every exception in this block, including ClassCastException or NullPointerException from
		// configInfo values, is logged and rethrown as VoiceServiceException with the original as
		// cause.
		try {
			// connect runs once per instance: a second call is logged and rethrown by the catch
			// below. protocolManagementService is never cleared, not even by disconnect.
			if (protocolManagementService != null) {
				throw new VoiceServiceException("voiceServiceImpl has been instantiated.");
			}
			logger.debug("begin to connect tserver...");
			// The configuration carries TSERVER_IDENTIFIER so that getProtocol below can find the
			// protocol built from it.
			TServerConfiguration tServerConfiguration = new TServerConfiguration(TSERVER_IDENTIFIER);
			tServerConfiguration.setClientName(CLIENT_NAME_PREFIX + "_" + thisDN);
			@SuppressWarnings("unchecked")
			Map<String, Object> configInfo = (Map<String, Object>) props.get("configInfo");
			// configInfo is fetched with get, not getProperty, because it is a Map value, and
			// getProperty returns null for anything that is not a String. Without it nothing below
			// runs: connect returns normally, no channel opens and protocolManagementService stays
			// null.
			if (configInfo != null) {
				String useAddp = (String) configInfo.get("useAddp");
				// useAddp is compared ignoring case, so TRUE also enables it. localTimeout and
				// remoteTimeout must be Integer and traceMode a String, or the casts throw. Warm
				// standby fault tolerance mode is set only in this branch.
				if (useAddp != null && useAddp.equalsIgnoreCase("true")) {
					tServerConfiguration.setAddpClientTimeout((Integer) configInfo.get("localTimeout"));
					tServerConfiguration
							.setAddpServerTimeout((Integer) configInfo.get("remoteTimeout"));
					tServerConfiguration.setAddpTrace((String) configInfo.get("traceMode"));
					tServerConfiguration.setUseAddp(true);
					tServerConfiguration.setFaultTolerance(FaultToleranceMode.WarmStandby);
				}
				// attempts and timeout must be present Integer values. A missing or differently
				// typed value throws before protocolManagementService is assigned; the catch below
				// logs and rethrows it, and connect can be called again.
				Integer attempts = (Integer) configInfo.get("attempts");
				// shortValue keeps the low 16 bits, so values above 32767 wrap, e.g. 70000 becomes
				// 4464.
				tServerConfiguration.setWarmStandbyAttempts(attempts.shortValue());

				Integer timeout = (Integer) configInfo.get("timeout");
				// The value is multiplied by 1000 before it is set, e.g. 10 becomes 10000; values
				// above 2147483 overflow int.
				tServerConfiguration.setWarmStandbyTimeout(timeout * 1000);
				// Host and port are concatenated as they are, so a missing entry becomes the text
				// null inside the URI string.
				tServerConfiguration.setUri(new URI("tcp://" + configInfo.get("sipServerHost") + ":"
						+ configInfo.get("sipServerPort")));
				// A missing or empty backup host makes the warm standby URI a copy of the primary
				// one; otherwise the backup host is paired with bkpSipServerPort.
				if (configInfo.get("bkpSipServerHost") == null
						|| configInfo.get("bkpSipServerHost").equals("")) {
					tServerConfiguration.setWarmStandbyUri(
							new URI("tcp://" + configInfo.get("sipServerHost") + ":"
									+ configInfo.get("sipServerPort")));
				} else {
					tServerConfiguration.setWarmStandbyUri(
							new URI("tcp://" + configInfo.get("bkpSipServerHost") + ":"
									+ configInfo.get("bkpSipServerPort")));
				}

				logger.debug("tserver uri:" + tServerConfiguration.getUri());
				logger.debug("tserver warmstandby uri:" + tServerConfiguration.getWarmStandbyUri());

				// Order matters: the configuration is registered before getProtocol can return it,
				// and this object becomes channel listener before the open starts, so
				// onChannelOpened and onChannelClosed see the first transitions.
				protocolManagementService = new ProtocolManagementServiceImpl();
				protocolManagementService.register(tServerConfiguration);
				protocolManagementService.addChannelListener(this);

				// A single-thread invoker delivers messages, so the handler processes one at a
				// time. A slow step, such as the sleeps in onEventLinkConnected, delays every
				// later message.
				eventBrokerService = new EventReceivingBrokerService(
						new SingleThreadInvoker("TServerEventReceivingBrokerService"));

				/* You can use this approach for exact filtering */
				eventBrokerService.register(eventHandler,
						new MessageFilter(protocolManagementService.getProtocol(TSERVER_IDENTIFIER).getProtocolId()));

				// The broker becomes the receiver before beginOpen, so messages from the opened
				// channel pass through the protocol-id filter to eventHandler.
				voiceProtocol = protocolManagementService.getProtocol(TSERVER_IDENTIFIER);
				voiceProtocol.setReceiver(eventBrokerService);

				// Starts opening and returns without waiting. Readiness follows from the
				// channel-opened callback and the link-connected message, whose handling calls
				// registerAddress.
				voiceProtocol.beginOpen();

			}
		} catch (Exception ex) {
			logger.error("an exception occurred when instantiate voiceServiceImpl, " + ex.getMessage(), ex);
			throw new VoiceServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Disconnect to voice service.
	 */
	@Override
	public void disconnect() throws VoiceServiceException {
		// Requires the full connected state, including a registration message; before that
		// disconnect throws instead of closing a channel that is still opening.
		throwIfNotConnected();
		logger.info("disconnecting from TServer...");
		// Nothing happens unless the channel is Opened. A failure in close skips both unregister
		// calls, and all failures are only logged. isRegistered keeps its value.
		if (voiceProtocol != null && voiceProtocol.getState() == ChannelState.Opened) {
			try {
				voiceProtocol.close();
				eventBrokerService.unregister(eventHandler);
				protocolManagementService.unregister(TSERVER_IDENTIFIER);
			} catch (Exception ex) {
				logger.error("an exception occurred when disconnect from TServer, " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Clears isNotified so the next close of this channel publishes one Disconnected. Any failure
	 * here, such as a source that is not a TServerProtocol, publishes a system error with code
	 * 10001.
	 */
	@Override
	public void onChannelOpened(EventObject eo) {
		try {
			TServerProtocol protocol = (TServerProtocol) eo.getSource();
			logger.debug(
					"tserver channel opened, the channel protocol is " + protocol.getEndpoint().getUri().toString());
			isNotified = false;
		} catch (Exception ex) {
			publishError(new ErrorMessage(ErrorType.sys.getValue(), 10001));
			logger.error("an exception occurred when handle channel opened event, " + ex.getMessage(), ex);
		}
	}

	/**
	 * Publishes Disconnected only for the first close after an open, with isSwitchOver false. A
	 * source that is not a TServerProtocol throws ClassCastException out of this callback, since
	 * nothing here catches it.
	 */
	@Override
	public void onChannelClosed(ChannelClosedEvent cce) {
		TServerProtocol protocol = (TServerProtocol) cce.getSource();
		logger.debug(
				"tserver channel closed, the channel protocol is " + protocol.getEndpoint().getUri().toString());
		if (!isNotified) {
			isNotified = true;
			publishConnectionStatusChanged(ConnectionStatus.Disconnected.name(), false);
		}
	}

	/**
	 * Only logged; no state changes and listeners are not told.
	 */
	@Override
	public void onChannelError(ChannelErrorEvent cee) {
		logger.debug("tserver channel error, " + cee.toString());
	}

	/**
	 * Checks in order: connect built the protocol service, a registration message set
	 * isRegistered, and the static voiceProtocol is Opened. voiceProtocol is read only after the
	 * first two checks pass.
	 */
	protected void throwIfNotConnected() throws VoiceServiceException {
		if (protocolManagementService == null || !isRegistered
				|| voiceProtocol.getState() != ChannelState.Opened) {
			throw new VoiceServiceException("connection is not opened.");
		}
	}

	/**
	 * status is a ConnectionStatus name, and the server name passed to listeners is always
	 * sipserver. isSwitchOver is true only when onEventLinkConnected found a different softphone
	 * application.
	 */
	protected void publishConnectionStatusChanged(String status, boolean isSwitchOver) {
		// Each publish method queues one task on the single-thread executor, so listeners are
		// notified in publish order and never on the caller's thread. An exception from one
		// listener is logged and the remaining listeners still run.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onConnectionStatusChanged("sipserver", status, isSwitchOver);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish ConnectionStatusChangedEvent, because of "
										+ ex.getMessage(),
								ex);
					}
				}
			}
		});
	}

	/**
	 * The parameter shadows the field, so the queued task keeps the value from the moment of
	 * publishing even if the field changes before the task runs. The media name is always voice.
	 */
	protected void publishAgentStatusChanged(final AgentStatus agentStatus, final String reasonCode) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onAgentStatusChanged("voice", agentStatus, reasonCode);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish AgentStatusChangedEvent, because of "
										+ ex.getMessage(),
								ex);
					}
				}
			}
		});
	}

	/**
	 * Binds the interaction to a free line of the shared VoiceModel before queuing the
	 * notification, so later updates and removals can find that line by conn id. When every line
	 * is busy the interaction is dropped: a warning is logged and listeners are not told.
	 */
	protected void publishInteractionAdded(final Interaction ixn) {
		VoiceLine freeLine = Context.getContext().getVoiceModel().getFreeLine();
		if (freeLine != null) {
			int lineId = freeLine.getLineId();
			logger.debug("get a free line, lineId = " + lineId);
			freeLine.setInteraction(ixn);

			executorService.submit(new Runnable() {
				@Override
				public void run() {
					for (ServiceListener listener : listeners) {
						try {
							listener.onInteractionAdded("voice", ixn);
						} catch (Exception ex) {
							logger.error(
									"an exception occurred when publish InteractionAddedEvent, because of "
											+ ex.getMessage(),
									ex);
						}
					}
				}
			});
		} else {
			logger.warn("all lines are busy.");
		}

	}

	protected void publishInteractionUpdated(final Interaction ixn) {
		// For a party change the line is looked up under the previous conn id, the one its
		// interaction carried until now, and then given the interaction with the new id. Other
		// updates look up the current conn id. Listeners are notified even when no line matched.
		if (ixn.getEventName().equals("EventPartyChanged")) {
			VoiceInteraction vi = (VoiceInteraction) ixn;
			VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(vi.getPreviousConnId());
			if (voiceLine != null) {
				voiceLine.setInteraction(ixn);
			}
		} else {
			VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(ixn.getConnId());
			if (voiceLine != null) {
				voiceLine.setInteraction(ixn);
			}
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onInteractionUpdated(ixn);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish InteractionUpdatedEvent, because of "
										+ ex.getMessage(),
								ex);
					}
				}
			}
		});
	}

	/**
	 * Resets the line found under this conn id before notifying; listeners hear of the removal
	 * whether or not a line was found.
	 */
	protected void publishInteractionRemoved(final Interaction ixn) {
		VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(ixn.getConnId());
		if (voiceLine != null) {
			logger.debug("interaction is idle, reset it.");
			voiceLine.reset();
		} else {
			logger.debug("voice line is null.");
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onInteractionRemoved("voice", ixn);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish InteractionRemovedEvent, because of "
										+ ex.getMessage(),
								ex);
					}
				}
			}
		});
	}

	/**
	 * params is the map onEventUserEvent built from the incoming Reasons; it goes to listeners
	 * unchanged.
	 */
	protected void publishUserEvent(final Map<String, String> params) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onUserEvent(params);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish UserEvent, because of " + ex.getMessage(), ex);
					}
				}
			}
		});
	}

	/**
	 * Used for system errors from onChannelOpened and server errors from onEventError.
	 */
	protected void publishError(final ErrorMessage error) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onError(error);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish ErrorEvent, because of " + ex.getMessage(), ex);
					}
				}
			}
		});
	}

	/**
	 * Shared by both monitoring handlers; listeners tell them apart by the eventName entry.
	 */
	protected void publishMonitoringEvent(final Map<String, String> params) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onMonitoringEvent(params);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish MonitoringEvent, because of " + ex.getMessage(),
								ex);
					}
				}
			}
		});
	}

	/**
	 * Shared by the registration and unregistration handlers, which both fill eventId, eventName
	 * and thisDN.
	 */
	protected void publishRegisteredEvent(final Map<String, String> params) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onRegisteredEvent(params);
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish RegisteredEvent, because of " + ex.getMessage(),
								ex);
					}
				}
			}
		});
	}

	/**
	 * Carries no data. For message 133 it is queued after the handler has already tried to
	 * re-register.
	 */
	protected void publishPrimaryChangedEvent() {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener listener : listeners) {
					try {
						listener.onPrimaryChangedEvent();
					} catch (Exception ex) {
						logger.error(
								"an exception occurred when publish ErrorEvent, because of " + ex.getMessage(), ex);
					}
				}
			}
		});
	}

	/**
	 * Maps the server's application name to a softphone application, records a switchover when
	 * that changes, publishes Connected and then registers the agent DN. It runs on the broker
	 * thread, and every failure is logged, not thrown.
	 */
	protected void onEventLinkConnected(Message message) {
		try {
			boolean isSwitchOver = false;
			// Stays empty when no configured application lists this server name; the empty name is
			// then compared and stored like any other.
			String softphoneAppName = "";
			final EventLinkConnected event = (EventLinkConnected) message;
			String sipSrvAppName = event.getApplicationName();
			logger.info("sip server application name = " + sipSrvAppName);
			Map<String, List<String>> appNames = Context.getContext().getController().getAppNamesInfo();
			// The loop stops at the first application whose server list contains the name, so with
			// several matches the map's iteration order decides. A null list for a key throws, and
			// the outer catch then skips the Connected notification.
			Iterator<String> iter = appNames.keySet().iterator();
			while (iter.hasNext()) {
				String tempAppName = iter.next();
				List<String> sipSrvAppNames = appNames.get(tempAppName);
				logger.info("softphone application " + tempAppName + "'s server = " + sipSrvAppNames);
				if (sipSrvAppNames.contains(sipSrvAppName)) {
					softphoneAppName = tempAppName;
					logger.info("the new softphone application name = " + softphoneAppName);
					break;
				}
			}

			// switchover
			String currSoftphoneName = Context.getContext().getController().getSoftphoneAppName();
			// Example: current application A, server now listed under B, so B is stored,
			// isSwitchOver becomes true and all voice lines are reset before listeners hear
			// Connected. A reconnect to a server of A leaves the lines untouched.
			if (!currSoftphoneName.equals(softphoneAppName)) {
				Context.getContext().getController().setSoftphoneAppName(softphoneAppName);
				isSwitchOver = true;
				Context.getContext().getVoiceModel().reset();
			}
			publishConnectionStatusChanged(ConnectionStatus.Connected.name(), isSwitchOver);

			// Up to five register attempts, each after a one-second sleep on the broker thread.
			// Success on the first try costs one second; five failures cost five seconds and five
			// logged errors, and then the method gives up without telling listeners.
			int retry = 0;
			while (retry < 5) {
				try {
					Thread.sleep(1000);
					registerAddress();
					break;
				} catch (Exception e) {
					retry++;
					logger.error("an exception occurred when register address, because of " + e.getMessage(), e);
				}
			}
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventRegistered, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Publishes the registration, then, when the message has extensions for this agent's loginId,
	 * aligns local agent state with what the server reports. login, logout and notReady called
	 * from here pass throwIfNotConnected because the handler sets isRegistered first.
	 */
	protected void onEventRegistered(Message message) {
		try {
			final EventRegistered event = (EventRegistered) message;
			Map<String, String> map = new HashMap<String, String>();
			map.put("eventId", String.valueOf(event.messageId()));
			map.put("eventName", event.messageName());
			map.put("thisDN", event.getThisDN());

			publishRegisteredEvent(map);

			if (event.getExtensions() != null) {
				String evtLoginId = event.getAgentID();
				logger.debug("current loginId = " + loginId + ", event loginId = " + evtLoginId);
				// A different non-null agent id is ignored. A null agent id only leads to a
				// relogin when isLoggedIn is true.
				if (evtLoginId != null && evtLoginId.equals(loginId)) {
					Pair statusPair = event.getExtensions().getPair("AgentStatus");
					if (statusPair != null) {
						// Status 1 maps to LoggedIn, 2 to Ready and 3 to NotReady. Any other
						// positive value keeps the previous agentStatus, which is still
						// republished. Zero or less means logged out.
						int status = statusPair.getIntValue();
						if (status > 0) {
							isLoggedIn = true;
							if (status == 1) {
								agentStatus = AgentStatus.LoggedIn;
							} else if (status == 2) {
								agentStatus = AgentStatus.Ready;
							} else if (status == 3) {
								agentStatus = AgentStatus.NotReady;
							}
							publishAgentStatusChanged(agentStatus, "");

							// An agent reported Ready is set back to NotReady: a null workMode
							// sends a request with AgentWorkMode.Unknown and, since the reason
							// code is empty, no Reasons.
							if (agentStatus == AgentStatus.Ready) {
								notReady("voice", "", null, null);
							}

							// With a session id present the agent is logged out with
							// Reason=reconnect, after any notReady request above.
							// onEventAgentLogout reacts to that reason by logging in again, so the
							// agent goes through logout and then login.
							Pair sessionPair = event.getExtensions().getPair("AgentSessionID");
							if (sessionPair != null) {
								Map<String, String> extensions = new HashMap<String, String>();
								extensions.put("Reason", "reconnect");
								Map<String, Map<String, String>> params = new HashMap<String, Map<String, String>>();
								params.put("Reasons", extensions);
								logger.debug("begin to logout ...");
								logout(params);
							}
						} else {
							agentStatus = AgentStatus.LoggedOut;
							publishAgentStatusChanged(agentStatus, "");
							// isLoggedIn still holds its value from before this message, so an
							// agent this instance had logged in but the server reports logged out
							// is logged in again with no params.
							if (isLoggedIn) {
								logger.debug("begin to relogin ...");
								login(null);
							}
						}
					}
				} else if (evtLoginId == null) {
					if (isLoggedIn) {
						logger.debug("begin to relogin ...");
						login(null);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventRegistered, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * The handler has already cleared isRegistered, so from here until the next registration every
	 * request fails with connection is not opened.
	 */
	protected void onEventUnregistered(Message message) {
		try {
			final EventUnregistered event = (EventUnregistered) message;
			Map<String, String> map = new HashMap<String, String>();
			map.put("eventId", String.valueOf(event.messageId()));
			map.put("eventName", event.messageName());
			map.put("thisDN", event.getThisDN());

			publishRegisteredEvent(map);
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventUnregistered, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Publishes LoggedIn without reading the message; the handler has already set isLoggedIn.
	 */
	protected void onEventAgentLogin(Message message) {
		try {
			agentStatus = AgentStatus.LoggedIn;
			publishAgentStatusChanged(agentStatus, "");
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventAgentLogin, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Publishes LoggedOut, then logs in again only when Reasons holds Reason=reconnect, the value
	 * onEventRegistered attaches to its own logout. isLoggedIn is already false here and becomes
	 * true again only when a login message arrives.
	 */
	protected void onEventAgentLogout(Message message) {
		try {
			agentStatus = AgentStatus.LoggedOut;
			publishAgentStatusChanged(agentStatus, "");

			final EventAgentLogout event = (EventAgentLogout) message;
			if (event.getReasons() != null) {
				if (event.getReasons().getString("Reason") != null) {
					String reason = event.getReasons().getString("Reason");
					if (reason.equals("reconnect")) {
						logger.debug("begin to relogin ...");
						login(null);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventAgentLogout, because of " + ex.getMessage(), ex);
		}
	}

	protected void onEventAgentReady(Message message) {
		try {
			agentStatus = AgentStatus.Ready;
			publishAgentStatusChanged(agentStatus, "");
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventAgentReady, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * ReasonCode is taken from Reasons, the key the private notReady writes, or left empty when
	 * absent. After-call work mode is reported as ACW, and every other work mode as NotReady.
	 */
	protected void onEventAgentNotReady(Message message) {
		try {
			EventAgentNotReady event = (EventAgentNotReady) message;
			String reasonCode = "";
			KeyValueCollection kvc = event.getReasons();
			if (kvc != null) {
				if (kvc.getString("ReasonCode") != null) {
					reasonCode = kvc.getString("ReasonCode");
				}
			}
			if (AgentWorkMode.AfterCallWork == event.getAgentWorkMode()) {
				agentStatus = AgentStatus.ACW;
			} else {
				agentStatus = AgentStatus.NotReady;
			}
			publishAgentStatusChanged(agentStatus, reasonCode);
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventAgentNotReady, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Builds a fresh VoiceInteractionImpl from each message, copying only the attributes present,
	 * and then adds, updates or removes it on a voice line by message id. ConnID is required:
	 * without it toString throws, and with no catch here the exception leaves handle.
	 */
	private void onPartyEvent(Message tMessage) {
		int messageId = tMessage.messageId();
		String messageName = tMessage.messageName();
		ConnectionId connId = (ConnectionId) tMessage.getMessageAttribute("ConnID");
		VoiceInteractionImpl ixn = new VoiceInteractionImpl(messageId, messageName);
		ixn.setConnId(connId.toString());

		if (tMessage.getMessageAttribute("ThisDN") != null) {
			// This local shadows the field; it holds the DN named in the message, which need not
			// be this agent's DN.
			String thisDN = (String) tMessage.getMessageAttribute("ThisDN");
			ixn.setThisDN(thisDN);
		}

		if (tMessage.getMessageAttribute("OtherDN") != null) {
			String otherDN = (String) tMessage.getMessageAttribute("OtherDN");
			ixn.setOtherDN(otherDN);
		}

		if (tMessage.getMessageAttribute("CallType") != null) {
			// CallType, ThisDNRole and OtherDNRole are stored as their enum constant names.
			String callType = ((CallType) tMessage.getMessageAttribute("CallType")).name();
			ixn.setCallType(callType);
		}

		if (tMessage.getMessageAttribute("ANI") != null) {
			String ani = (String) tMessage.getMessageAttribute("ANI");
			ixn.setANI(ani);
		}

		if (tMessage.getMessageAttribute("DNIS") != null) {
			String dnis = (String) tMessage.getMessageAttribute("DNIS");
			ixn.setDNIS(dnis);
		}

		// UserData, Extensions and Reasons are turned from key-value collections into String maps
		// by CommonUtils.convertKvcToMap.
		if (tMessage.getMessageAttribute("UserData") != null) {
			Map<String, String> attachedData = CommonUtils
					.convertKvcToMap((KeyValueCollection) tMessage.getMessageAttribute("UserData"));
			ixn.setAttachedData(attachedData);
		}

		if (tMessage.getMessageAttribute("Extensions") != null) {
			Map<String, String> extensions = CommonUtils
					.convertKvcToMap((KeyValueCollection) tMessage.getMessageAttribute("Extensions"));
			ixn.setExtensions(extensions);
		}

		if (tMessage.getMessageAttribute("Reasons") != null) {
			Map<String, String> reasons = CommonUtils
					.convertKvcToMap((KeyValueCollection) tMessage.getMessageAttribute("Reasons"));
			ixn.setReasons(reasons);
		}

		if (tMessage.getMessageAttribute("ThisDNRole") != null) {
			String thisDNRole = ((DNRole) tMessage.getMessageAttribute("ThisDNRole")).name();
			ixn.setThisDNRole(thisDNRole);
		}
		if (tMessage.getMessageAttribute("OtherDNRole") != null) {
			String otherDNRole = ((DNRole) tMessage.getMessageAttribute("OtherDNRole")).name();
			ixn.setOtherDNRole(otherDNRole);
		}
		// Stored in the same string form that completeTransfer later turns back into a
		// ConnectionId.
		if (tMessage.getMessageAttribute("TransferConnID") != null) {
			ConnectionId transferConnId = (ConnectionId) tMessage.getMessageAttribute("TransferConnID");
			ixn.setTransferConnId(transferConnId.toString());
		}
		if (tMessage.getMessageAttribute("CallState") != null) {
			Integer callState = (Integer) tMessage.getMessageAttribute("CallState");
			ixn.setCallState(callState);
		}

		// Ids 61 and 60 add the interaction on a free line; 63, 66, 67 and 64 update its status;
		// 59 and 65 remove it; 68 updates it under the previous conn id; 69, 70, 145 and 146
		// republish with the status the line already has. Any other id builds the interaction but
		// publishes nothing.
		switch (messageId) {
		case 61:
			ixn.setStatus(InteractionStatus.Dialing);
			publishInteractionAdded(ixn);
			break;
		case 60:
			ixn.setStatus(InteractionStatus.Ringing);
			publishInteractionAdded(ixn);
			// Runs after publishInteractionAdded, so the added notification is queued ahead of any
			// auto-answer check on the same executor.
			onEventRinging(tMessage);
			break;
		case 63:
			ixn.setStatus(InteractionStatus.Dialing);
			publishInteractionUpdated(ixn);
			break;
		case 66:
			ixn.setStatus(InteractionStatus.Held);
			publishInteractionUpdated(ixn);
			break;
		case 67:
			ixn.setStatus(InteractionStatus.Established);
			publishInteractionUpdated(ixn);
			break;
		case 64:
			ixn.setStatus(InteractionStatus.Established);
			publishInteractionUpdated(ixn);
			break;
		case 59:
		case 65:
			ixn.setStatus(InteractionStatus.Idle);
			publishInteractionRemoved(ixn);
			break;
		case 68: {
			EventPartyChanged cevent = (EventPartyChanged) tMessage;
			ConnectionId previousConnId = cevent.getPreviousConnID();
			// PreviousConnID must be present or toString throws; publishInteractionUpdated uses
			// this id to find the line.
			ixn.setPreviousConnId(previousConnId.toString());
			ixn.setStatus(InteractionStatus.Established);
			publishInteractionUpdated(ixn);
			break;
		}
		case 69:
		case 70:
		case 145:
		case 146: {
			// keep the status the line already has
			VoiceLine voiceLine = Context.getContext().getVoiceModel().getLineByConnId(connId.toString());
			// When no line holds this conn id, nothing is published.
			if (voiceLine != null) {
				Interaction vi = voiceLine.getInteraction();
				ixn.setStatus(vi.getStatus());
				publishInteractionUpdated(ixn);
			}
			break;
		}
		default:
		}
		// Logged for every id, including ids that published nothing.
		logger.debug("interaction info:\n" + ixn);
	}

	/**
	 * Auto-answer is enabled only by the exact, case-sensitive string true, unlike useAddp. The
	 * check runs on the single-thread executor, so it waits behind queued notifications and holds
	 * back later ones until doCheck returns.
	 */
	protected void onEventRinging(Message message) {
		try {
			final EventRinging event = (EventRinging) message;
			ConnectionId connId = event.getConnID();
			String autoAnswer = props.getProperty("autoAnswer");
			if (autoAnswer != null && autoAnswer.equals("true")) {
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						VoiceRingChecker checker = new VoiceRingChecker(connId.toString(), props);
						checker.doCheck();
					}
				});
			}
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventRinging, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * The incoming Reasons become the published map; sendUserEvent fills the same Reasons
	 * collection when sending.
	 */
	protected void onEventUserEvent(Message message) {
		try {
			final EventUserEvent event = (EventUserEvent) message;
			Map<String, String> map = CommonUtils.convertKvcToMap(event.getReasons());
			publishUserEvent(map);
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventUserEvent, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * A missing role makes name() throw; the catch logs it and nothing is published for this
	 * message.
	 */
	protected void onEventMonitoringNextCall(Message message) {
		try {
			final EventMonitoringNextCall event = (EventMonitoringNextCall) message;
			Map<String, String> map = new HashMap<String, String>();
			map.put("eventId", String.valueOf(event.messageId()));
			map.put("eventName", event.messageName());

			map.put("thisDN", event.getThisDN());
			map.put("thisDNRole", event.getThisDNRole().name());
			map.put("otherDN", event.getOtherDN());
			map.put("otherDNRole", event.getOtherDNRole().name());

			publishMonitoringEvent(map);
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventUserEvent, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Fills the same six keys as onEventMonitoringNextCall; only eventName and eventId tell the
	 * two apart.
	 */
	protected void onEventMonitoringCancelled(Message message) {
		try {
			final EventMonitoringCancelled event = (EventMonitoringCancelled) message;
			Map<String, String> map = new HashMap<String, String>();
			map.put("eventId", String.valueOf(event.messageId()));
			map.put("eventName", event.messageName());

			map.put("thisDN", event.getThisDN());
			map.put("thisDNRole", event.getThisDNRole().name());
			map.put("otherDN", event.getOtherDN());
			map.put("otherDNRole", event.getOtherDNRole().name());

			publishMonitoringEvent(map);
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventUserEvent, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Only publishes; the handler has already re-registered the DN if isRegistered was true.
	 */
	protected void onEventPrimaryChanged(Message message) {
		try {
			publishPrimaryChangedEvent();
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventUserEvent, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Message text and code come from the event; a null error code makes intValue throw, and the
	 * error is then only logged.
	 */
	protected void onEventError(Message message) {
		try {
			EventError event = (EventError) message;
			publishError(new ErrorMessage(ErrorType.sip.getValue(), event.getErrorMessage(),
					event.getErrorCode().intValue()));
		} catch (Exception ex) {
			logger.error("an exception occurred when handle EventError, because of " + ex.getMessage(), ex);
		}
	}

	/**
	 * Runs on the broker's invoker thread and dispatches by numeric message id. Several cases
	 * change isRegistered or isLoggedIn before calling their method, and that order matters
	 * because those methods may send requests that depend on the flags.
	 */
	class TServerEventHandler implements Action<Message> {
		@Override
		public void handle(Message message) {
			boolean traceEvent = Context.getContext().isTraceEvent();
			// Full tracing depends on the Context trace flag and skips id 85.
			if (traceEvent && message.messageId() != 85) {
				logger.debug("receive tserver message:\n" + message);
			}

			switch (message.messageId()) {
			case 95:
				onEventLinkConnected(message);
				break;
			case 94:
				// Publishes Disconnected directly, without the isNotified guard that
				// onChannelClosed uses, so listeners can get Disconnected from both paths.
				publishConnectionStatusChanged(ConnectionStatus.Disconnected.name(), false);
				break;
			case 53:
				// Set before onEventRegistered runs, so the login, logout and notReady calls it
				// may make pass throwIfNotConnected.
				isRegistered = true;
				onEventRegistered(message);
				break;
			case 54:
				isRegistered = false;
				onEventUnregistered(message);
				break;
			case 73:
				isLoggedIn = true;
				onEventAgentLogin(message);
				break;
			case 74:
				// Cleared before onEventAgentLogout, which may log in again; the flag turns true
				// again only when a login message arrives.
				isLoggedIn = false;
				onEventAgentLogout(message);
				break;
			case 75:
				onEventAgentReady(message);
				break;
			case 76:
				onEventAgentNotReady(message);
				break;
			case 96:
				onEventUserEvent(message);
				break;
			case 59:
			case 60:
			case 61:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 145:
			case 146:
				// All call-party ids go through one builder, and onPartyEvent has no catch of its
				// own.
				onPartyEvent(message);
				break;
			case 141:
				onEventMonitoringNextCall(message);
				break;
			case 142:
				onEventMonitoringCancelled(message);
				break;
			case 133:
				// Re-registers only when registered before, with a single attempt and no sleep. A
				// failure is logged, and the primary-changed notification is still published.
				if (isRegistered) {
					try {
						logger.debug("begin to reregister address ...");
						registerAddress();
					} catch (Exception ex) {
						logger.error("an exception occurred when register address, because of " + ex.getMessage(), ex);
					}
				}
				onEventPrimaryChanged(message);
				break;
			case 52:
				onEventError(message);
				break;
			default:
			}
		}
	}

	/**
	 * Rejects null with IllegalArgumentException and a listener already present, by equals, with
	 * VoiceServiceException. A listener added before a queued task runs is notified by that task
	 * too.
	 */
	@Override
	public void addListener(ServiceListener listener) throws VoiceServiceException {
		if (listener == null) {
			throw new IllegalArgumentException("listener is required.");
		}
		if (listeners.contains(listener)) {
			throw new VoiceServiceException("listener already registered.");
		}
		listeners.add(listener);
	}

	/**
	 * Does not call throwIfNotConnected: it runs from the link-connected and primary-changed
	 * handling, when isRegistered may still be false. Registers thisDN as a DN in shared mode with
	 * default control and returns 1 once sent. Before any connect, voiceProtocol is null and the
	 * send throws NullPointerException instead of VoiceServiceException.
	 */
	@Override
	public int registerAddress() throws VoiceServiceException {
		RequestRegisterAddress request = RequestRegisterAddress.create();
		request.setThisDN(this.thisDN);
		request.setAddressType(AddressType.DN);
		request.setControlMode(ControlMode.RegisterDefault);
		request.setRegisterMode(RegisterMode.ModeShare);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10102", ex);
		}
		return 1;
	}

	/**
	 * Also skips throwIfNotConnected. Only ProtocolException is wrapped; other failures propagate
	 * unchanged.
	 */
	@Override
	public int unregisterAddress() throws VoiceServiceException {
		RequestUnregisterAddress request = RequestUnregisterAddress.create();
		request.setThisDN(this.thisDN);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10103", ex);
		}
		return 1;
	}

	/**
	 * Sends the constructor's DN, queue, login id and password with ManualIn work mode, then
	 * passes params to CommonUtils.setParam. It returns 1 once sent; the state change arrives
	 * later through onEventAgentLogin or an error message.
	 */
	@Override
	public int login(Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestAgentLogin request = RequestAgentLogin.create();
		// Every request gets a fresh reference id from ReferenceIdUtils.
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setThisQueue(this.queueId);
		request.setAgentID(this.loginId);
		request.setPassword(this.password);
		request.setAgentWorkMode(AgentWorkMode.ManualIn);
		CommonUtils.setParam(RequestAgentLogin.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10104", ex);
		}
		return 1;
	}

	/**
	 * onEventRegistered calls this with a Reasons entry holding Reason=reconnect, which
	 * onEventAgentLogout checks for on the way back.
	 */
	@Override
	public int logout(Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestAgentLogout request = RequestAgentLogout.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setThisQueue(this.queueId);
		CommonUtils.setParam(RequestAgentLogout.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10105", ex);
		}
		return 1;
	}

	/**
	 * mediaType is not read; agentStatus becomes Ready only when onEventAgentReady runs.
	 */
	@Override
	public int ready(String mediaType, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestAgentReady request = RequestAgentReady.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setThisQueue(this.queueId);
		CommonUtils.setParam(RequestAgentReady.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10106", ex);
		}
		return 1;
	}

	/**
	 * Goes straight to the private overload in after-call work mode. The null reason code means no
	 * Reasons are added.
	 */
	public void afterCallWork(Map<String, Map<String, String>> params) throws ServiceException {
		notReady(null, params, AgentWorkMode.AfterCallWork);
	}

	/**
	 * A null workMode or 0 selects AgentWorkMode.Unknown, and 3 selects AfterCallWork. Any other
	 * value, e.g. 1, returns 1 without sending anything or checking the connection. mediaType is
	 * not read.
	 */
	@Override
	public int notReady(String mediaType, String reasonCode, String workMode, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		if (workMode == null || workMode.equals("0")) {
			return notReady(reasonCode, params, AgentWorkMode.Unknown);
		} else if (workMode.equals("3")) {
			return notReady(reasonCode, params, AgentWorkMode.AfterCallWork);
		}
		return 1;
	}

	/**
	 * Shared by both not-ready paths. A non-empty reasonCode is sent as Reasons with ReasonCode,
	 * the key onEventAgentNotReady reads back; a null or empty code adds no Reasons before
	 * setParam runs. Failures use code 10106, as ready does.
	 */
	private int notReady(String reasonCode, Map<String, Map<String, String>> params, AgentWorkMode workMode)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestAgentNotReady request = RequestAgentNotReady.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setThisQueue(this.queueId);
		request.setAgentWorkMode(workMode);

		if (reasonCode != null && !reasonCode.equals("")) {
			Map<String, String> reasonMap = new HashMap<String, String>();
			reasonMap.put("ReasonCode", reasonCode);
			request.setReasons(CommonUtils.mapToKeyValueCollection(reasonMap));
		}
		CommonUtils.setParam(RequestAgentNotReady.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10106", ex);
		}
		return 1;
	}

	/**
	 * Dials otherDN from this agent's DN as a regular call. Nothing is tracked here; a line is
	 * bound only when the handler receives a call message.
	 */
	@Override
	public void makeCall(String otherDN, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestMakeCall request = RequestMakeCall.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setOtherDN(otherDN);
		request.setMakeCallType(MakeCallType.Regular);
		CommonUtils.setParam(RequestMakeCall.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10107", ex);
		}
	}

	/**
	 * connId must be the string form that onPartyEvent stores through ConnectionId.toString,
	 * because it is turned back into a ConnectionId here; the other call requests below follow the
	 * same rule.
	 */
	@Override
	public void answerCall(String connId, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestAnswerCall request = RequestAnswerCall.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestAnswerCall.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10108", ex);
		}
	}

	/**
	 * The line is reset only later, when onPartyEvent receives id 59 or 65 for this conn id.
	 */
	@Override
	public void releaseCall(String connId, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestReleaseCall request = RequestReleaseCall.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestReleaseCall.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10109", ex);
		}
	}

	/**
	 * The Held status is set when message 66 arrives, not here.
	 */
	@Override
	public void holdCall(String connId, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestHoldCall request = RequestHoldCall.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestHoldCall.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10110", ex);
		}
	}

	/**
	 * The status changes later in onPartyEvent, not in this call.
	 */
	@Override
	public void retrieveCall(String connId, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestRetrieveCall request = RequestRetrieveCall.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestRetrieveCall.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10111", ex);
		}
	}

	/**
	 * Sends connId with the otherDN; completeTransfer takes this conn id plus a second one, which
	 * interactions carry as transferConnId when the message includes TransferConnID.
	 */
	@Override
	public void initiateTransfer(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestInitiateTransfer request = RequestInitiateTransfer.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setOtherDN(otherDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestInitiateTransfer.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10112", ex);
		}
	}

	/**
	 * Both id strings are turned back into ConnectionId objects; failures use code 10113.
	 */
	@Override
	public void completeTransfer(String connId, String transferConnId, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestCompleteTransfer request = RequestCompleteTransfer.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setTransferConnID(new ConnectionId(transferConnId));
		CommonUtils.setParam(RequestCompleteTransfer.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10113", ex);
		}
	}

	/**
	 * One request carrying both connId and otherDN; failures use code 10116.
	 */
	@Override
	public void singleStepTransfer(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestSingleStepTransfer request = RequestSingleStepTransfer.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setOtherDN(otherDN);
		CommonUtils.setParam(RequestSingleStepTransfer.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10116", ex);
		}
	}

	/**
	 * Same fields as singleStepTransfer, sent as a mute transfer request with failure code 10117.
	 */
	@Override
	public void muteTransfer(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestMuteTransfer request = RequestMuteTransfer.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setOtherDN(otherDN);
		CommonUtils.setParam(RequestMuteTransfer.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10117", ex);
		}
	}

	/**
	 * Sends connId with the otherDN; completeConference then takes connId and a second conn id.
	 */
	@Override
	public void initiateConference(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestInitiateConference request = RequestInitiateConference.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setOtherDN(otherDN);
		CommonUtils.setParam(RequestInitiateConference.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10114", ex);
		}
	}

	/**
	 * conferenceConnId is the second call of the pair and goes into setConferenceConnID.
	 */
	@Override
	public void completeConference(String connId, String conferenceConnId, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestCompleteConference request = RequestCompleteConference.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setConferenceConnID(new ConnectionId(conferenceConnId));
		CommonUtils.setParam(RequestCompleteConference.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10115", ex);
		}
	}

	/**
	 * Same fields as singleStepTransfer, sent as a conference request with failure code 10118.
	 */
	@Override
	public void singleStepConference(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestSingleStepConference request = RequestSingleStepConference.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setOtherDN(otherDN);
		CommonUtils.setParam(RequestSingleStepConference.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10118", ex);
		}
	}

	/**
	 * Same fields as listenReconnect; only the request type and failure code differ.
	 */
	@Override
	public void listenDisconnect(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestListenDisconnect request = RequestListenDisconnect.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setOtherDN(otherDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestListenDisconnect.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10119", ex);
		}
	}

	@Override
	public void listenReconnect(String connId, String otherDN, Map<String, Map<String, String>> params)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestListenReconnect request = RequestListenReconnect.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setOtherDN(otherDN);
		request.setConnID(new ConnectionId(connId));
		CommonUtils.setParam(RequestListenReconnect.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10120", ex);
		}
	}

	/**
	 * The map is converted with convertMapToKvc, and no params map is taken. updateAttachedData
	 * sends the same fields as an update request.
	 */
	@Override
	public void addAttachedData(String connId, Map<String, String> attachedData) throws VoiceServiceException {
		throwIfNotConnected();
		RequestAttachUserData request = RequestAttachUserData.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setUserData(CommonUtils.convertMapToKvc(attachedData));
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10121", ex);
		}
	}

	/**
	 * Removes the single key given; deleteAttachedData sends no key and fails with the same code
	 * 10122.
	 */
	@Override
	public void deletePair(String connId, String key) throws VoiceServiceException {
		throwIfNotConnected();
		RequestDeletePair request = RequestDeletePair.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setDataKey(key);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10122", ex);
		}
	}

	@Override
	public void deleteAttachedData(String connId) throws VoiceServiceException {
		throwIfNotConnected();
		RequestDeleteUserData request = RequestDeleteUserData.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10122", ex);
		}
	}

	@Override
	public void updateAttachedData(String connId, Map<String, String> attachedData) throws VoiceServiceException {
		throwIfNotConnected();
		RequestUpdateUserData request = RequestUpdateUserData.create();
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setThisDN(this.thisDN);
		request.setConnID(new ConnectionId(connId));
		request.setUserData(CommonUtils.convertMapToKvc(attachedData));
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10123", ex);
		}
	}

	/**
	 * Built by the factory from thisDN and the conn id rather than with setters; muteOff mirrors
	 * it with its own failure code.
	 */
	@Override
	public void muteOn(String connId, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestSetMuteOn request = RequestSetMuteOn.create(this.thisDN, new ConnectionId(connId));
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		CommonUtils.setParam(RequestSetMuteOn.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10124", ex);
		}
	}

	@Override
	public void muteOff(String connId, Map<String, Map<String, String>> params) throws VoiceServiceException {
		throwIfNotConnected();
		RequestSetMuteOff request = RequestSetMuteOff.create(this.thisDN, new ConnectionId(connId));
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		CommonUtils.setParam(RequestSetMuteOff.class, request, params);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10125", ex);
		}
	}

	/**
	 * dtmfDigits is passed unchanged, and no params map is taken.
	 */
	@Override
	public void sendDtmf(String connId, String dtmfDigits) throws VoiceServiceException {
		throwIfNotConnected();
		RequestSendDtmf request = RequestSendDtmf.create(this.thisDN, new ConnectionId(connId));
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		request.setDtmfDigits(dtmfDigits);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10126", ex);
		}
	}

	/**
	 * params become the Reasons of a CommonProperties time-stamped at send time, addressed to
	 * targetDN rather than this agent's DN; onEventUserEvent reads Reasons back from incoming user
	 * events.
	 */
	@Override
	public void sendUserEvent(String targetDN, Map<String, String> params) throws VoiceServiceException {
		throwIfNotConnected();

		CommonProperties userEvent = CommonProperties.create(TimeStamp.create());
		KeyValueCollection kvc = CommonUtils.mapToKeyValueCollection(params);
		userEvent.setReasons(kvc);
		RequestDistributeUserEvent request = RequestDistributeUserEvent.create(targetDN, userEvent);
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10127", ex);
		}
	}

	/**
	 * monitorType is converted with GEnum.getValue into a MonitorNextCallType; scope and mode
	 * travel as the extensions MonitorScope and MonitorMode. The handler publishes incoming
	 * monitoring messages through publishMonitoringEvent.
	 */
	@Override
	public void monitorNextCall(String otherDN, int monitorType, String monitorScope, String monitorMode)
			throws VoiceServiceException {
		throwIfNotConnected();
		RequestMonitorNextCall request = RequestMonitorNextCall.create(this.thisDN, otherDN,
				(MonitorNextCallType) GEnum.getValue(MonitorNextCallType.class, monitorType));
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		KeyValueCollection extensions = new KeyValueCollection();
		extensions.addString("MonitorScope", monitorScope);
		extensions.addString("MonitorMode", monitorMode);
		request.setExtensions(extensions);
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10128", ex);
		}
	}

	/**
	 * Needs only otherDN; the factory pairs it with this agent's DN.
	 */
	@Override
	public void cancelMonitoring(String otherDN) throws VoiceServiceException {
		throwIfNotConnected();
		RequestCancelMonitoring request = RequestCancelMonitoring.create(this.thisDN, otherDN);
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10129", ex);
		}
	}

	/**
	 * The factory gets thisDN, the conn id and otherDN; failures use code 10130.
	 */
	@Override
	public void deleteFromConference(String connId, String otherDN) throws VoiceServiceException {
		throwIfNotConnected();
		RequestDeleteFromConference request = RequestDeleteFromConference.create(this.thisDN, new ConnectionId(connId),
				otherDN);
		request.setReferenceID(ReferenceIdUtils.getReferenceId());
		logger.debug("Sending: \n" + request);
		try {
			voiceProtocol.send(request);
		} catch (ProtocolException ex) {
			throw new VoiceServiceException("10130", ex);
		}
	}

	/**
	 * Standalone check of line lookup by conn id. It binds an interaction to a free line of a new
	 * VoiceModel, finds the line again by the same conn id, and prints the interaction when found;
	 * nothing is sent and no connection is needed.
	 */
	public static void main(String[] args) {
		VoiceInteractionImpl ixn = new VoiceInteractionImpl(63, "eventDialing");
		ixn.setConnId("1122334455");
		ixn.setOtherDN("6002");
		ixn.setThisDN("6001");

		VoiceModel voiceModel = new VoiceModel();
		// Replaces the model held by the shared Context, so all later line lookups in this process
		// use this new model.
		Context.getContext().setVoiceModel(voiceModel);

		VoiceLine voiceLine = Context.getContext().getVoiceModel().getFreeLine();
		voiceLine.setInteraction(ixn);

		// Uses the conn id set on the interaction above, the same key that
		// publishInteractionUpdated and publishInteractionRemoved pass to getLineByConnId.
		VoiceLine line = Context.getContext().getVoiceModel().getLineByConnId("1122334455");
		if (line != null) {
			VoiceInteraction interaction = (VoiceInteraction) line.getInteraction();
			System.out.println("####" + interaction);
		}
	}
}
