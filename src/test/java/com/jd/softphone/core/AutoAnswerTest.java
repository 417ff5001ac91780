package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoAnswerTest {

	@Test
	public void ringingCallIsAnsweredAfterTheDefaultInterval() throws Exception {
		StandIns standIns = new StandIns("voice.auto-answer=true", "voice.auto-answer-interval=").registered();
		standIns.tServer.command("ring 7001 13900001111");
		String connId = standIns.connId("handleInteractionAdded", "Ringing");
		long ringing = System.currentTimeMillis();
		assertEquals(connId, standIns.request(standIns.tServer, "RequestAnswerCall").getMessageAttribute("ConnID").toString());
		assertTrue(System.currentTimeMillis() - ringing >= 350);
		standIns.await("handleInteractionUpdated", "Established");
	}
}
