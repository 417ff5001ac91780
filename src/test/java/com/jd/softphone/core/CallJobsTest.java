/*
 * Exercises call and agent operations on one shared session. The class-level StandIns is
 * registered and made ready once, and each test calls Bootstrap methods and then waits through
 * StandIns.await and connId for the matching JavaScript callbacks, or inspects the requests the
 * tServer received. The helpers call and release open and close one established outbound call, so
 * a test leaves no line busy. Since all tests share the callback log and the request list, an
 * await only matches a callback that no earlier await consumed, and each test restores the agent
 * state it changes.
 */
package com.jd.softphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.seldetia.platform.commons.protocol.Message;

import netscape.javascript.JSObject;

/**
 * One agent, logged in and ready, on DN 7001; each test makes and ends its own calls.
 */
public class CallJobsTest {

	/**
	 * Digits only, so it passes the number check, unlike the number in
	 * invalidNumberGivesErrorAndSendsNothing.
	 */
	private static final String CUSTOMER = "13800001111";

	private static StandIns standIns;

	private static Bootstrap applet;

	@BeforeClass
	public static void start() throws Exception {
		// Logging in and readying once here means every test starts with the agent Ready on DN
		// 7001.
		standIns = new StandIns().registered().ready();
		applet = standIns.applet;
	}

	@AfterClass
	public static void stop() throws Exception {
		// Only the primary server is stopped here; the configuration and backup servers that
		// StandIns started are left running.
		standIns.tServer.stop();
	}

	/** An established call to the customer. */
	private static String call() throws Exception {
		applet.makeCall(CUSTOMER);
		// Dialing gives the connId first; the Established wait then also filters on that connId,
		// so a callback for another call cannot match it.
		String connId = standIns.connId("handleInteractionAdded", "Dialing");
		standIns.await("handleInteractionUpdated", "Established", connId);
		return connId;
	}

	private static void release(String connId) throws Exception {
		applet.releaseCall(connId);
		// Waiting for the removal frees the line before the next test dials, since
		// thirdCallIsNotAddedWhileBothLinesAreBusy needs both lines to start free.
		standIns.await("handleInteractionRemoved", connId);
	}

	private static Message last(String name) throws Exception {
		// last polls until the newest request the tServer received has this name, so it also waits
		// for the applet to send it.
		return standIns.last(standIns.tServer, name);
	}

	@Test
	public void agentStateFollowsNotReadyReadyLogoutLogin() throws Exception {
		applet.notReady("voice", "101", "0");
		Map<?, ?> notReady = standIns.await("handleAgentStatusChanged", "NotReady");
		assertEquals("101", notReady.get("reason"));
		// An empty reason with mode 3 gives the ACW state; the quotes make the match hit the JSON
		// value rather than any text containing ACW.
		applet.notReady("voice", "", "3");
		standIns.await("handleAgentStatusChanged", "\"ACW\"");
		applet.logout("voice");
		standIns.await("handleAgentStatusChanged", "LoggedOut");
		// Logs in and readies again so later tests find the agent Ready.
		standIns.ready();
	}

	@Test
	public void makeCallIsEstablishedAndReleaseCallEndsIt() throws Exception {
		String connId = call();
		assertEquals("Established", applet.getLineStatus(connId));
		release(connId);
		// Once the call is removed, its line status is the empty string.
		assertEquals("", applet.getLineStatus(connId));
	}

	@Test
	public void invalidNumberGivesErrorAndSendsNothing() throws Exception {
		// The request count is taken before the call, so the final equality shows nothing was sent
		// for the invalid number.
		int requests = standIns.tServer.received.size();
		applet.makeCall("138-0000");
		Map<?, ?> error = standIns.await("handleError", "10002");
		assertEquals("号码无效，号码只能由数字组成", error.get("message"));
		// Gson reads every JSON number as a Double, so errorType 0 compares as 0.0.
		assertEquals(0.0, error.get("errorType"));
		assertEquals(requests, standIns.tServer.received.size());
	}

	@Test
	public void inboundCallRingsAndIsAnsweredOnce() throws Exception {
		standIns.tServer.command("ring 7001 13900002222");
		String connId = standIns.connId("handleInteractionAdded", "Ringing", "13900002222");
		applet.answerCall(connId);
		// The second answer on the same call must not send a second RequestAnswerCall, as the
		// count of 1 checks.
		applet.answerCall(connId);
		standIns.await("handleInteractionUpdated", "Established", connId);
		assertEquals(1, standIns.count(standIns.tServer, "RequestAnswerCall"));
		release(connId);
	}

	@Test
	public void thirdCallIsNotAddedWhileBothLinesAreBusy() throws Exception {
		String first = call();
		String second = call();
		standIns.tServer.command("ring 7001 13900003333");
		applet.holdCall(first);
		standIns.await("handleInteractionUpdated", "Held", first);
		// With two established calls both lines are busy, so the ringing third number must appear
		// in no recorded callback.
		assertFalse(JSObject.CALLS.toString().contains("13900003333"));
		release(first);
		release(second);
	}

	@Test
	public void holdAndRetrieve() throws Exception {
		String connId = call();
		applet.holdCall(connId);
		standIns.await("handleInteractionUpdated", "EventHeld", connId);
		assertEquals("Held", applet.getLineStatus(connId));
		applet.retrieveCall(connId);
		standIns.await("handleInteractionUpdated", "EventRetrieved", connId);
		assertEquals("Established", applet.getLineStatus(connId));
		release(connId);
	}

	@Test
	public void consultTransfer() throws Exception {
		String connId = call();
		applet.initiateTransfer(connId, "8002");
		standIns.await("handleInteractionUpdated", "EventHeld", connId);
		Map<?, ?> consult = standIns.await("handleInteractionAdded", "Dialing", "8002");
		// The consult call reports the original call as its transferConnId, which ties the two
		// calls together for completeTransfer.
		assertEquals(connId, consult.get("transferConnId"));
		String consultId = (String) consult.get("connId");
		standIns.await("handleInteractionUpdated", "Established", consultId);
		applet.completeTransfer(connId, consultId);
		// Completing the transfer removes both the consult call and the original call from this
		// agent.
		standIns.await("handleInteractionRemoved", consultId);
		standIns.await("handleInteractionRemoved", connId);
	}

	@Test
	public void singleStepAndMuteTransfer() throws Exception {
		String connId = call();
		applet.singleStepTransfer(connId, "8003");
		standIns.await("handleInteractionRemoved", connId);
		// Both transfers end the agent's call at once; the OtherDN of the last request shows which
		// request type each method sends.
		assertEquals("8003", last("RequestSingleStepTransfer").getMessageAttribute("OtherDN"));
		connId = call();
		applet.muteTransfer(connId, "8003");
		standIns.await("handleInteractionRemoved", connId);
		assertEquals("8003", last("RequestMuteTransfer").getMessageAttribute("OtherDN"));
	}

	@Test
	public void consultConference() throws Exception {
		String connId = call();
		applet.initiateConference(connId, "8002");
		standIns.await("handleInteractionUpdated", "EventHeld", connId);
		String consultId = standIns.connId("handleInteractionAdded", "Dialing", "8002");
		standIns.await("handleInteractionUpdated", "Established", consultId);
		applet.completeConference(connId, consultId);
		standIns.await("handleInteractionRemoved", consultId);
		// The consult call is gone and the original call gains a party and stays Established.
		standIns.await("handleInteractionUpdated", "EventPartyAdded", connId);
		assertEquals("Established", applet.getLineStatus(connId));
		release(connId);
	}

	@Test
	public void singleStepConferenceAndForceOut() throws Exception {
		String connId = call();
		applet.singleStepConference(connId, "8004");
		standIns.await("handleInteractionUpdated", "EventPartyAdded", connId);
		applet.forceOut(connId, "8004", 1);
		standIns.await("handleInteractionUpdated", "EventPartyDeleted", connId);
		// forceOut takes the party out of the conference through RequestDeleteFromConference.
		assertEquals("8004", last("RequestDeleteFromConference").getMessageAttribute("OtherDN"));
		release(connId);
	}

	@Test
	public void attachedDataIsAddedUpdatedAndDeleted() throws Exception {
		String connId = call();
		applet.addAttachedData(connId, "{\"order\":\"42\",\"level\":\"gold\",\"note\":\"x\"}", "voice");
		standIns.await("handleInteractionUpdated", "EventAttachedDataChanged", connId);
		// Update passes null as its last argument, unlike the other attached-data calls.
		applet.updateAttachedData(connId, "{\"order\":\"43\"}", null);
		standIns.await("handleInteractionUpdated", "EventAttachedDataChanged", connId);
		// The key value lists several keys separated by commas, so level and note both go and only
		// order, updated to 43, remains.
		applet.deleteAttachedData(connId, "{\"key\":\"level,note\"}", "voice");
		standIns.await("handleInteractionUpdated", "EventAttachedDataChanged", connId, "\"order\":\"43\"}");
		assertEquals("{\"order\":\"43\"}", applet.getAttachedData(connId, "voice"));
		applet.deleteAllAttachedData(connId, "voice");
		// After delete all, the callback carries an empty attachedData object and getAttachedData
		// gives {}.
		standIns.await("handleInteractionUpdated", "EventAttachedDataChanged", connId, "\"attachedData\":{}");
		assertEquals("{}", applet.getAttachedData(connId, "voice"));
		release(connId);
	}

	@Test
	public void muteOnOffAndBargeIn() throws Exception {
		String connId = call();
		applet.bargeIn(connId, "agent");
		// bargeIn is sent as RequestSetMuteOff carrying monitoring extensions, while a plain
		// muteOff sends no Extensions attribute.
		assertEquals("{MonitorMode=connect, MonitorScope=agent}",
				last("RequestSetMuteOff").getMessageAttribute("Extensions").toString());
		applet.muteOn(connId);
		assertEquals(connId, last("RequestSetMuteOn").getMessageAttribute("ConnID").toString());
		applet.muteOff(connId);
		assertEquals(null, last("RequestSetMuteOff").getMessageAttribute("Extensions"));
		release(connId);
	}

	@Test
	public void sendDtmf() throws Exception {
		String connId = call();
		applet.sendDtmf(connId, "1234#");
		assertEquals("1234#", last("RequestSendDtmf").getMessageAttribute("DtmfDigits"));
		release(connId);
	}

	@Test
	public void listenDisconnectAndReconnectSendTheirOwnRequests() throws Exception {
		String connId = call();
		applet.listenDisconnect(connId, CUSTOMER);
		// request finds the first received message of that name, so each method is checked to send
		// its own request type.
		standIns.request(standIns.tServer, "RequestListenDisconnect");
		applet.listenReconnect(connId, CUSTOMER);
		standIns.request(standIns.tServer, "RequestListenReconnect");
		release(connId);
	}

	@Test
	public void userEventReachesTheDNItNames() throws Exception {
		applet.sendUserEvent("7001", "{\"note\":\"hello\"}");
		// Sent to this agent's own DN 7001, so the data comes back as the handleUserEvent
		// argument.
		assertEquals("hello", standIns.await("handleUserEvent").get("note"));
	}

	@Test
	public void monitorNextCallAndCancel() throws Exception {
		applet.monitorNextCall("7002", 0, "agent", "connect");
		Map<?, ?> monitoring = standIns.await("handleMonitoringEvent", "EventMonitoringNextCall");
		assertEquals("7002", monitoring.get("otherDN"));
		// The type argument 0 is sent as OneCall.
		assertEquals("OneCall", last("RequestMonitorNextCall").getMessageAttribute("MonitorNextCallType").toString());
		applet.cancelMonitoring("7002");
		standIns.await("handleMonitoringEvent", "EventMonitoringCancelled", "7002");
	}

	@Test
	public void lookUps() throws Exception {
		// The sample configuration's consultTransferDN; ConnectionTest shows the backup
		// application gives another value.
		assertEquals("8002", applet.getConfigValue("consultTransferDN"));
		assertEquals("SoftPhone", applet.getSoftphoneAppName());
		// getAppNamesInfo maps an application name to a list of names, compared here through its
		// string form.
		assertEquals("[SIPServer_Backup]", applet.getAppNamesInfo().get("SoftPhone_Backup").toString());
		// A parameter set at run time is visible both through getProperty and through the whole
		// Properties object.
		assertTrue(applet.setParameter("skin", "blue"));
		assertEquals("blue", applet.getProperty("skin"));
		assertEquals("blue", applet.getProperties().getProperty("skin"));
		// sorted by rank, the unranked skill last
		List<?> skills = new Gson().fromJson(applet.getSkillInfo(), List.class);
		// The first skill's map is copied into a TreeMap so its keys print in sorted order.
		assertEquals("{cn_name=服务, en_name=Service, rank=1}", new TreeMap<Object, Object>((Map<?, ?>) skills.get(0)).toString());
		assertEquals("Sales", ((Map<?, ?>) skills.get(1)).get("en_name"));
		assertEquals("Complaint", ((Map<?, ?>) skills.get(2)).get("en_name"));
	}
}
