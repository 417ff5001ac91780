/*
 * Tests connection loss and recovery on one shared session. The methods run in name order because
 * the second test stops the primary tServer, which the first test needs running.
 */
package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Link down and up, primary changed, then the switchover to the backup SIP Server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

	private static StandIns standIns;

	@BeforeClass
	public static void start() throws Exception {
		standIns = new StandIns().registered().ready();
	}

	@Test
	public void linkDownUpAndPrimaryChangedReRegister() throws Exception {
		standIns.tServer.command("link-down");
		standIns.await("handleConnectionStatusChanged", "Disconnected");
		standIns.tServer.command("link-up");
		// A restored link on the same server reports switchOver false and is followed by a new
		// registration.
		standIns.await("handleConnectionStatusChanged", "Connected", "\"switchOver\":\"false\"");
		standIns.await("handleRegisteredEvent", "EventRegistered");
		standIns.tServer.command("primary");
		standIns.await("handlePrimaryChangedEvent()");
		standIns.await("handleRegisteredEvent", "EventRegistered");
		// the logout and login that this registration may start end before the next test
		standIns.last(standIns.tServer, "RequestAgentLogin");
		// Three registrations: the first at start, one after link-up and one after the primary
		// change.
		assertEquals(3, standIns.count(standIns.tServer, "RequestRegisterAddress"));
	}

	@Test
	public void switchOverToTheBackupResetsLinesAndLogsInAgain() throws Exception {
		Bootstrap applet = standIns.applet;
		applet.makeCall("13800001111");
		String connId = standIns.connId("handleInteractionUpdated", "Established");

		standIns.tServer.stop();
		standIns.await("handleConnectionStatusChanged", "Disconnected");
		// Losing the primary makes the applet move to the backup, reported as a connection with
		// switchOver true.
		standIns.await("handleConnectionStatusChanged", "Connected", "\"switchOver\":\"true\"");
		assertEquals("SoftPhone_Backup", applet.getSoftphoneAppName());
		// The application name, the consultTransferDN and the lines all change with the switch;
		// the call made on the primary is gone.
		assertEquals("", applet.getLineStatus(connId));
		assertEquals("8102", applet.getConfigValue("consultTransferDN"));
		// The agent logs in again on the backup server with login id 1001.
		assertEquals("1001", standIns.request(standIns.backup, "RequestAgentLogin").getMessageAttribute("AgentID"));
	}
}
