/*
 * Checks that unloading the applet during an established call releases the call, logs the agent
 * out right after, unregisters the DN and closes the connection to the tServer.
 */
package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.seldetia.platform.commons.protocol.Message;

import stubs.AppletHost;

public class UnloadTest {

	@Test
	public void unloadReleasesTheCallsLogsOutAndDisconnects() throws Exception {
		StandIns standIns = new StandIns().registered().ready();
		standIns.applet.makeCall("13800001111");
		String connId = standIns.connId("handleInteractionUpdated", "Established");

		AppletHost.unload(standIns.applet);
		assertEquals(connId, standIns.request(standIns.tServer, "RequestReleaseCall").getMessageAttribute("ConnID").toString());
		standIns.request(standIns.tServer, "RequestUnregisterAddress");
		List<String> names = new ArrayList<String>();
		for (Message message : standIns.tServer.received) {
			names.add(message.messageName());
		}
		// The logout must be the very next request after the release.
		assertEquals(names.indexOf("RequestReleaseCall") + 1, names.indexOf("RequestAgentLogout"));
		// Polls up to 100 times at 50 ms, about five seconds, for the connection to close.
		for (int wait = 0; wait < 100 && standIns.tServer.connections() > 0; wait++) {
			Thread.sleep(50);
		}
		assertEquals(0, standIns.tServer.connections());
	}
}
