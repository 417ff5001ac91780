/*
 * Checks that ServiceFactory gives a ConfigService that can connect to the ConfServer and read its
 * data, and checks the output of the SoftPhoneController and VoiceServiceImpl main methods.
 */
package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

import com.jd.softphone.service.config.ConfigService;
import com.jd.softphone.service.voice.impl.VoiceServiceImpl;

public class MainsTest {

	@Test
	public void serviceFactoryGivesAConnectableConfigService() throws Exception {
		StandIns standIns = new StandIns();
		Properties props = new Properties();
		props.setProperty("cfgServerHost", "localhost");
		props.setProperty("cfgServerPort", String.valueOf(standIns.confServer.getPort()));
		ConfigService configService = ServiceFactory.getConfigService(props);
		configService.connect();
		assertEquals("localhost", configService.getConfigInfo("SoftPhone").get("sipServerHost"));
		// A null first argument still finds the person record of agent001, whose loginId is 1001.
		assertEquals("1001", configService.getPersonInfo(null, "agent001").get("loginId"));
		configService.disconnect();
	}

	@Test
	public void mainsPrintTheParsedMapAndTheLinesInteraction() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failure in either main
		// still gives the console back.
		System.setOut(new PrintStream(printed));
		try {
			SoftPhoneController.main(new String[0]);
			VoiceServiceImpl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The split accepts both line-ending kinds; the first line is the map printed by the first
		// main, the second the interaction printed by the other.
		String[] lines = printed.toString().split("\\r?\\n");
		assertEquals("{UserData={operation=tpin, v_ani=910000000000}}", lines[0]);
		assertTrue(lines[1].startsWith("####[connId=1122334455,eventId=63,eventName=eventDialing,thisDN=6001"));
	}
}
