/*
 * Tests automatic answering of a ringing call, and an answer that was refused while the SIP Server
 * was down being sent again once the server is back. Each test builds its own StandIns with option
 * overrides, drives the tServer with text commands, and then waits for recorded callbacks and
 * received requests in order.
 */
package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.TServer;

public class AutoAnswerTest {

	@Test
	public void ringingCallIsAnsweredAfterTheDefaultInterval() throws Exception {
		// The empty interval value removes that option from the configuration, so the applet uses
		// the interval it has without it.
		StandIns standIns = new StandIns("voice.auto-answer=true", "voice.auto-answer-interval=").registered();
		standIns.tServer.command("ring 7001 13900001111");
		String connId = standIns.connId("handleInteractionAdded", "Ringing");
		long ringing = System.currentTimeMillis();
		assertEquals(connId, standIns.request(standIns.tServer, "RequestAnswerCall").getMessageAttribute("ConnID").toString());
		// Timed from when the Ringing callback was seen, so the delay since the ring itself can
		// only be longer than this bound.
		assertTrue(System.currentTimeMillis() - ringing >= 350);
		standIns.await("handleInteractionUpdated", "Established");
	}

	@Test
	public void answerRefusedWhileTheSipServerIsDownIsSentOnceItIsBack() throws Exception {
		// no backup: the channel is opened again on the same SIP Server
		StandIns standIns = new StandIns("voice.bkp-sipserver-host=").registered();
		standIns.tServer.command("ring 7001 13900002222");
		String connId = standIns.connId("handleInteractionAdded", "Ringing");
		standIns.tServer.stop();
		standIns.await("handleConnectionStatusChanged", "Disconnected");
		standIns.applet.answerCall(connId);
		// While the link is down the answer is refused with this error text rather than being
		// queued silently.
		standIns.await("handleError", "connection is not opened.");
		// A new server on the old port, because without a backup host the applet reconnects to the
		// same address.
		TServer restarted = new TServer(standIns.tServer.getPort(), "SIPServer");
		restarted.start();
		standIns.await("handleRegisteredEvent", "EventRegistered");
		standIns.applet.answerCall(connId);
		standIns.request(restarted, "RequestAnswerCall");
		restarted.stop();
	}
}
