/*
 * Delays an automatic answer. doCheck blocks its calling thread for a configured interval, then
 * looks up the call's line by connection id in the shared Context. It tells the controller to
 * answer only if the interaction is still ringing.
 */
package com.jd.softphone.service.voice.impl;

import com.jd.softphone.core.Context;
import com.jd.softphone.core.InteractionStatus;
import com.jd.softphone.core.VoiceLine;

import java.util.Properties;

import org.apache.log4j.Logger;

public class VoiceRingChecker {
	
	private String connId="";
	
	/**
	 * Milliseconds passed to Thread.sleep in doCheck; for example, 500 waits half a second.
	 */
	private int autoAnswerInterval=500;
	
	private static Logger logger = Logger.getLogger(VoiceRingChecker.class);

	public VoiceRingChecker(String connId,Properties properties) {
		this.connId =connId;
		// Without the property the 500 default applies.
		autoAnswerInterval = Integer
				.parseInt(properties.getProperty("autoAnswerInterval", String.valueOf(autoAnswerInterval)));
	}
	
	
	public void doCheck(){
		try {
			Thread.sleep(autoAnswerInterval);
		} catch (InterruptedException e) {
			// an interrupted wait still goes on with the check
		}
		VoiceLine line = Context.getContext().getVoiceModel().getLineByConnId(
				connId);
		if (line.getInteraction().getStatus() != InteractionStatus.Ringing) {
			logger.debug("the interaction " + connId
					+ " is not ringing, do not need auto answer it.");
			return;
		}
		logger.debug("begin to answer call, connId = " + connId);
		Context.getContext().getController().answerCall(this.connId);
	}

}
