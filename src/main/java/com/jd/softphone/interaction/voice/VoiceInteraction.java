package com.jd.softphone.interaction.voice;

import com.jd.softphone.core.Interaction;

/**
 * Extends an interaction with read-only call details such as the two DNs and linked connection
 * ids.
 */
public interface VoiceInteraction extends Interaction {

	String getThisDN();
	
	String getOtherDN();
	
	String getCallType();
	
	String getANI();
	
	String getDNIS();
	
	String getPreviousConnId();
	
	String getTransferConnId();

}
