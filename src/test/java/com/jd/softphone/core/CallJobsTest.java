package com.jd.softphone.core;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One agent, logged in and ready, on DN 7001; each test makes and ends its own calls.
 */
public class CallJobsTest {

	private static final String CUSTOMER = "13800001111";

	private static StandIns standIns;

	private static Bootstrap applet;

	@BeforeClass
	public static void start() throws Exception {
		standIns = new StandIns().registered().ready();
		applet = standIns.applet;
	}

	@AfterClass
	public static void stop() throws Exception {
		standIns.tServer.stop();
	}

	/** An established call to the customer. */
	private static String call() throws Exception {
		applet.makeCall(CUSTOMER);
		String connId = standIns.connId("handleInteractionAdded", "Dialing");
		standIns.await("handleInteractionUpdated", "Established", connId);
		return connId;
	}

	private static void release(String connId) throws Exception {
		applet.releaseCall(connId);
		standIns.await("handleInteractionRemoved", connId);
	}

	@Test
	public void listenDisconnectAndReconnectSendTheirOwnRequests() throws Exception {
		String connId = call();
		applet.listenDisconnect(connId, CUSTOMER);
		standIns.request(standIns.tServer, "RequestListenDisconnect");
		applet.listenReconnect(connId, CUSTOMER);
		standIns.request(standIns.tServer, "RequestListenReconnect");
		release(connId);
	}
}
