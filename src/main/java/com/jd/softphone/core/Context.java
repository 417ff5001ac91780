/*
 * Holds process-wide shared state in a single eagerly created instance: the controller, the voice
 * model, and two flags. traceEvent starts true and connectByHostName starts false. The constructor
 * is private, so getContext is the way in. The controller and the voice model stay null until
 * their setters are called.
 */
package com.jd.softphone.core;

import org.apache.log4j.Logger;

public class Context {

	private static Logger log = Logger.getLogger(Context.class);

	protected SoftPhoneController controller = null;

	protected VoiceModel voiceModel;

	protected boolean traceEvent = true;

	protected boolean connectByHostName = false;

	/**
	 * Created when the class initializes; getContext returns whatever this field holds.
	 */
	protected static Context context = new Context();

	private Context() {
		// do nothing to prevent invoke constructor.
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * The body is empty, so calling it has no effect.
	 */
	public void initContext() {
	}

	public SoftPhoneController getController() {
		return controller;
	}

	public void setController(SoftPhoneController controller) {
		// Calls getClass on the argument before assigning it, so passing null throws
		// NullPointerException and leaves the field unchanged.
		log.debug("set controller is " + controller.getClass().getSimpleName());
		this.controller = controller;
	}

	public VoiceModel getVoiceModel() {
		return voiceModel;
	}

	public void setVoiceModel(VoiceModel voiceModel) {
		this.voiceModel = voiceModel;
	}

	public boolean isTraceEvent() {
		return traceEvent;
	}

	public void setTraceEvent(boolean traceEvent) {
		log.debug("set traceEvent property is " + traceEvent);
		this.traceEvent = traceEvent;
	}

	public boolean isConnectByHostName() {
		return connectByHostName;
	}

	public void setConnectByHostName(boolean connectByHostName) {
		log.debug("set connectByHostName property is " + connectByHostName);
		this.connectByHostName = connectByHostName;
	}

}
