/*
 * Tests the applet start: reading the configuration, connecting, registering, refusing requests
 * that come too early, sorting skills, and calling initFailed when the agent or the configuration
 * server cannot be found. Each test makes its own StandIns and loads the applet without waiting
 * for registration.
 */
package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.google.gson.Gson;

public class StartTest {

	@Test
	public void startReadsConfigConnectsAndRegisters() throws Exception {
		StandIns standIns = new StandIns();
		Bootstrap applet = standIns.load();
		standIns.await("appletReady()");
		// loginId 1001 comes from the person record of agent001, read before appletReady.
		assertEquals("1001", applet.getProperty("loginId"));

		// a request before the DN is registered is refused
		applet.login("voice");
		assertEquals("connection is not opened.", standIns.await("handleError").get("message"));

		// The connection and registration callbacks still arrive after the refused login.
		assertEquals("false", standIns.await("handleConnectionStatusChanged", "Connected").get("switchOver"));
		assertEquals("7001", standIns.await("handleRegisteredEvent", "EventRegistered").get("thisDN"));

		// the SIP Server refuses ready without a logged-in agent: its own text is shown
		applet.ready("voice");
		Map<?, ?> error = standIns.await("handleError");
		assertEquals("No agent logged in on 7001", error.get("message"));
		// Gson reads the error code as a Double, hence 56.0.
		assertEquals(56.0, error.get("errorCode"));
	}

	@Test
	public void skillsWithoutRankGoLastInAFolderLargeEnoughForTheSortToCheckItsOrder() throws Exception {
		// 32 skills, every other one without a rank
		String[] options = new String[33];
		StringBuilder folder = new StringBuilder("/folder.200=400");
		for (int i = 0; i < 32; i++) {
			// Even i have an empty rank; odd i get rank i*7%32, which gives each odd rank from 1
			// to 31 once, so rank 1 (i = 23, as 161 % 32 = 1) comes first.
			options[i] = "/skill." + (400 + i) + "=S" + i + ",S" + i + "," + (i % 2 == 0 ? "" : String.valueOf(i * 7 % 32));
			// The folder lists skills 400 to 431 in order; 400 is already in the builder.
			folder.append(i == 0 ? "" : "," + (400 + i));
		}
		options[32] = folder.toString();
		StandIns standIns = new StandIns(options);
		Bootstrap applet = standIns.load();
		standIns.await("appletReady()");
		List<?> skills = new Gson().fromJson(applet.getSkillInfo(), List.class);
		assertEquals("S23", ((Map<?, ?>) skills.get(0)).get("en_name"));
		// Unranked skills follow the ranked ones in folder order: S0 first at index 16, S30 last
		// at index 31.
		assertEquals("S0", ((Map<?, ?>) skills.get(16)).get("en_name"));
		assertEquals("S30", ((Map<?, ?>) skills.get(31)).get("en_name"));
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
			// The socket is closed before load, so nothing listens on the configured port.
			standIns.host.getParameters().put("cfgServerPort", String.valueOf(closed.getLocalPort()));
		}
		standIns.load();
		standIns.await("initFailed()");
	}
}
