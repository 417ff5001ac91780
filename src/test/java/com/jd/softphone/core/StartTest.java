package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReadsConfigConnectsAndRegisters() throws Exception {
		StandIns standIns = new StandIns();
		Bootstrap applet = standIns.load();
		standIns.await("appletReady()");
		assertEquals("1001", applet.getProperty("loginId"));

		// a request before the DN is registered is refused
		applet.login("voice");
		assertEquals("connection is not opened.", standIns.await("handleError").get("message"));

		assertEquals("false", standIns.await("handleConnectionStatusChanged", "Connected").get("switchOver"));
		assertEquals("7001", standIns.await("handleRegisteredEvent", "EventRegistered").get("thisDN"));

		// the SIP Server refuses ready without a logged-in agent: its own text is shown
		applet.ready("voice");
		Map<?, ?> error = standIns.await("handleError");
		assertEquals("No agent logged in on 7001", error.get("message"));
		assertEquals(56.0, error.get("errorCode"));
	}

	@Test
	public void initFailsWhenTheAgentIsNoPerson() throws Exception {
		StandIns standIns = new StandIns();
		standIns.host.getParameters().put("agentId", "nobody");
		standIns.load();
		standIns.await("initFailed()");
	}

	@Test
	public void initFailsWhenTheConfigurationServerIsDown() throws Exception {
		StandIns standIns = new StandIns();
		try (ServerSocket closed = new ServerSocket(0)) {
			standIns.host.getParameters().put("cfgServerPort", String.valueOf(closed.getLocalPort()));
		}
		standIns.load();
		standIns.await("initFailed()");
	}
}
