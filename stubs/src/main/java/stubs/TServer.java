/* Stand-in for the SIP Server (the telephony server): answers the softphone's requests with events. */
package stubs;

import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.collections.KeyValuePair;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.tserver.CallType;
import com.seldetia.platform.voice.protocol.tserver.CommonProperties;
import com.seldetia.platform.voice.protocol.tserver.DNRole;
import com.seldetia.platform.voice.protocol.tserver.events.EventAgentLogout;
import com.seldetia.platform.voice.protocol.tserver.events.EventAgentNotReady;
import com.seldetia.platform.voice.protocol.tserver.events.EventBase;
import com.seldetia.platform.voice.protocol.tserver.events.EventError;
import com.seldetia.platform.voice.protocol.tserver.events.EventLinkConnected;
import com.seldetia.platform.voice.protocol.tserver.events.EventMonitoringCancelled;
import com.seldetia.platform.voice.protocol.tserver.events.EventMonitoringNextCall;
import com.seldetia.platform.voice.protocol.tserver.events.EventPartyChanged;
import com.seldetia.platform.voice.protocol.tserver.events.EventRegistered;
import com.seldetia.platform.voice.protocol.tserver.events.EventRinging;
import com.seldetia.platform.voice.protocol.tserver.events.EventUnregistered;
import com.seldetia.platform.voice.protocol.tserver.events.EventUserEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: TServer port applicationName. Keeps the DN registrations, the agent state of each DN
 * (it outlives a client's connection) and the calls with their parties and attached data. An event
 * goes to the client that registered the DN it is about; a DN that nobody registered is an outside
 * party that answers at once. Console commands: ring DN ANI, primary, link-down, link-up.
 */
public class TServer {

	private static final int ERROR_UNKNOWN_CALL = 71;

	private static final int ERROR_NO_AGENT = 56;

	private static final int ERROR_NO_AGENT_ID = 57;

	/** Every request received, in order. */
	public final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

	private final String applicationName;

	private final ServerSocket serverSocket;

	private final List<Client> clients = new CopyOnWriteArrayList<Client>();

	private final Map<String, Client> registered = new HashMap<String, Client>();

	private final Map<String, Agent> agents = new HashMap<String, Agent>();

	private final Map<String, Call> calls = new HashMap<String, Call>();

	private int lastId;

	public TServer(int port, String applicationName) throws IOException {
		this.applicationName = applicationName;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		TServer server = new TServer(Integer.parseInt(args[0]), args[1]);
		server.start();
		System.out.println("SIP Server stand-in " + args[1] + " listening on port " + args[0]);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			server.command(line);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		ConfServer.listen(serverSocket, "TServer", this::serve);
	}

	/** How many clients are connected. */
	public int connections() {
		return clients.size();
	}

	/** Closes the server and every client's connection. */
	public void stop() throws IOException {
		serverSocket.close();
		for (Client client : clients) {
			client.socket.close();
		}
	}

	/** A console command: ring DN ANI, primary, link-down or link-up. */
	public synchronized void command(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("ring") && words.length == 3) {
			Call call = newCall(CallType.Inbound, words[2], words[1]);
			call.parties.add(words[2]);
			reach(call, words[1]);
		} else if (words[0].equals("primary")) {
			sendAll(new EventBase(133, "EventPrimaryChanged"));
		} else if (words[0].equals("link-down")) {
			sendAll(new EventBase(94, "EventLinkDisconnected"));
		} else if (words[0].equals("link-up")) {
			sendAll(new EventLinkConnected().setMessageAttribute("ApplicationName", applicationName));
		} else if (!words[0].isEmpty()) {
			System.out.println("commands: ring DN ANI, primary, link-down, link-up");
		}
	}

	private void serve(Socket socket) {
		Client client = null;
		try {
			client = new Client(socket);
			clients.add(client);
			client.send(new EventLinkConnected().setMessageAttribute("ApplicationName", applicationName));
			ObjectInputStream in = new ObjectInputStream(client.socket.getInputStream());
			while (true) {
				Message request = (Message) in.readObject();
				received.add(request);
				System.out.println("<- " + request);
				handle(client, request);
			}
		} catch (Exception e) {
			disconnected(client);
		}
	}

	private synchronized void disconnected(Client client) {
		clients.remove(client);
		registered.values().removeAll(Collections.singleton(client));
		System.out.println("client disconnected");
	}

	private synchronized void handle(Client client, Message request) {
		String dn = (String) request.getMessageAttribute("ThisDN");
		String otherDN = (String) request.getMessageAttribute("OtherDN");
		ConnectionId connId = (ConnectionId) request.getMessageAttribute("ConnID");
		Call call = connId == null ? null : calls.get(connId.toString());
		if (connId != null && call == null) {
			error(client, request, ERROR_UNKNOWN_CALL, "Unknown ConnID " + connId);
			return;
		}
		Agent agent = agents.get(dn);
		String name = request.messageName();
		if (name.startsWith("RequestAgent") && !name.equals("RequestAgentLogin") && agent == null) {
			error(client, request, ERROR_NO_AGENT, "No agent logged in on " + dn);
			return;
		}
		switch (name) {
		case "RequestRegisterAddress":
			registered.put(dn, client);
			KeyValueCollection extensions = new KeyValueCollection();
			extensions.addInt("AgentStatus", agent == null ? 0 : agent.status);
			EventBase event = new EventRegistered();
			if (agent != null) {
				extensions.addString("AgentSessionID", agent.sessionId);
				event.setMessageAttribute("AgentID", agent.agentId);
			}
			send(dn, event.setMessageAttribute("ThisDN", dn).setMessageAttribute("Extensions", extensions));
			break;
		case "RequestUnregisterAddress":
			send(dn, new EventUnregistered().setMessageAttribute("ThisDN", dn));
			registered.remove(dn);
			break;
		case "RequestAgentLogin":
			String agentId = (String) request.getMessageAttribute("AgentID");
			if (agentId == null) {
				error(client, request, ERROR_NO_AGENT_ID, "No AgentID");
				return;
			}
			agents.put(dn, new Agent(agentId, "session-" + (++lastId)));
			send(dn, agentEvent(new EventBase(73, "EventAgentLogin"), dn, agentId));
			break;
		case "RequestAgentLogout":
			agents.remove(dn);
			send(dn, agentEvent(new EventAgentLogout(), dn, agent.agentId)
					.setMessageAttribute("Reasons", request.getMessageAttribute("Reasons")));
			break;
		case "RequestAgentReady":
			agent.status = 2;
			send(dn, agentEvent(new EventBase(75, "EventAgentReady"), dn, agent.agentId));
			break;
		case "RequestAgentNotReady":
			agent.status = 3;
			send(dn, agentEvent(new EventAgentNotReady(), dn, agent.agentId)
					.setMessageAttribute("Reasons", request.getMessageAttribute("Reasons"))
					.setMessageAttribute("AgentWorkMode", request.getMessageAttribute("AgentWorkMode")));
			break;
		case "RequestMakeCall":
			Call made = newCall(CallType.Outbound, dn, otherDN);
			addUserData(made, request);
			dial(made, dn, otherDN);
			break;
		case "RequestAnswerCall":
			for (String party : call.parties) {
				send(party, partyEvent(64, "EventEstablished", call, party));
			}
			break;
		case "RequestHoldCall":
			send(dn, partyEvent(66, "EventHeld", call, dn));
			break;
		case "RequestRetrieveCall":
			send(dn, partyEvent(67, "EventRetrieved", call, dn));
			break;
		case "RequestReleaseCall":
			leave(call, dn);
			break;
		case "RequestInitiateTransfer":
		case "RequestInitiateConference":
			send(dn, partyEvent(66, "EventHeld", call, dn));
			Call consult = newCall(CallType.Consult, dn, otherDN);
			consult.transferConnId = call.id;
			dial(consult, dn, otherDN);
			break;
		case "RequestCompleteTransfer":
		case "RequestCompleteConference":
			ConnectionId consultId = (ConnectionId) request.getMessageAttribute(
					name.equals("RequestCompleteTransfer") ? "TransferConnID" : "ConferenceConnID");
			complete(client, request, call, calls.get(String.valueOf(consultId)), dn);
			break;
		case "RequestSingleStepTransfer":
		case "RequestMuteTransfer":
			send(dn, partyEvent(65, "EventReleased", call, dn));
			call.parties.remove(dn);
			reach(call, otherDN);
			break;
		case "RequestSingleStepConference":
			reach(call, otherDN);
			sendOthers(call, otherDN, 69, "EventPartyAdded");
			break;
		case "RequestDeleteFromConference":
			leave(call, otherDN);
			break;
		case "RequestAttachUserData":
		case "RequestUpdateUserData":
			addUserData(call, request);
			sendOthers(call, null, 145, "EventAttachedDataChanged");
			break;
		case "RequestDeletePair":
			call.userData.remove((String) request.getMessageAttribute("DataKey"));
			sendOthers(call, null, 145, "EventAttachedDataChanged");
			break;
		case "RequestDeleteUserData":
			call.userData = new KeyValueCollection();
			sendOthers(call, null, 145, "EventAttachedDataChanged");
			break;
		case "RequestDistributeUserEvent":
			String target = (String) request.getMessageAttribute("CommunicationDN");
			CommonProperties userEvent = (CommonProperties) request.getMessageAttribute("UserEvent");
			send(target, new EventUserEvent().setMessageAttribute("ThisDN", target)
					.setMessageAttribute("Reasons", userEvent.getReasons()));
			ack(client, request);
			break;
		case "RequestMonitorNextCall":
			send(dn, monitoringEvent(new EventMonitoringNextCall(), dn, otherDN));
			break;
		case "RequestCancelMonitoring":
			send(dn, monitoringEvent(new EventMonitoringCancelled(), dn, otherDN));
			break;
		default:
			// mute on/off, DTMF, listen disconnect/reconnect
			ack(client, request);
		}
	}

	private Call newCall(CallType type, String ani, String dnis) {
		Call call = new Call(String.format("%016x", 0x6a0000000000L + (++lastId)), type, ani, dnis);
		calls.put(call.id, call);
		return call;
	}

	/** The caller's dialing, then the target is reached. */
	private void dial(Call call, String dn, String target) {
		call.parties.add(dn);
		call.parties.add(target);
		send(dn, partyEvent(61, "EventDialing", call, dn));
		call.parties.remove(target);
		reach(call, target);
	}

	/** A registered DN rings; an outside party answers at once. */
	private void reach(Call call, String target) {
		call.parties.add(target);
		if (registered.containsKey(target)) {
			send(target, partyEvent(60, "EventRinging", call, target));
		} else {
			for (String party : call.parties) {
				send(party, partyEvent(64, "EventEstablished", call, party));
			}
		}
	}

	/**
	 * The party is released; the others hear that it was deleted, or are released too when one is
	 * left.
	 */
	private void leave(Call call, String party) {
		send(party, partyEvent(65, "EventReleased", call, party));
		call.parties.remove(party);
		if (call.parties.size() > 1) {
			sendOthers(call, null, 70, "EventPartyDeleted");
		} else {
			sendOthers(call, null, 65, "EventReleased");
			calls.remove(call.id);
		}
	}

	/**
	 * Complete transfer or conference: the consulted party moves to the original call; on a
	 * transfer the agent leaves both calls, on a conference the agent's original call is retrieved
	 * and the others hear of the new party.
	 */
	private void complete(Client client, Message request, Call call, Call consult, String dn) {
		if (consult == null) {
			error(client, request, ERROR_UNKNOWN_CALL, "Unknown consult ConnID");
			return;
		}
		send(dn, partyEvent(65, "EventReleased", consult, dn));
		calls.remove(consult.id);
		consult.parties.remove(dn);
		boolean transfer = request.messageName().equals("RequestCompleteTransfer");
		if (transfer) {
			send(dn, partyEvent(65, "EventReleased", call, dn));
			call.parties.remove(dn);
		} else {
			send(dn, partyEvent(67, "EventRetrieved", call, dn));
		}
		for (String consulted : consult.parties) {
			call.parties.add(consulted);
			send(consulted, partyEvent(68, "EventPartyChanged", call, consulted)
					.setMessageAttribute("PreviousConnID", new ConnectionId(consult.id)));
			if (!transfer) {
				sendOthers(call, consulted, 69, "EventPartyAdded");
			}
		}
	}

	private void addUserData(Call call, Message request) {
		KeyValueCollection userData = (KeyValueCollection) request.getMessageAttribute("UserData");
		if (userData != null) {
			for (KeyValuePair pair : userData) {
				call.userData.addString(pair.getStringKey(), pair.getStringValue());
			}
		}
	}

	/** The event to every party of the call but the one excluded. */
	private void sendOthers(Call call, String excluded, int id, String name) {
		for (String party : new ArrayList<String>(call.parties)) {
			if (!party.equals(excluded)) {
				send(party, partyEvent(id, name, call, party));
			}
		}
	}

	private EventBase partyEvent(int id, String name, Call call, String dn) {
		EventBase event = id == 60 ? new EventRinging() : id == 68 ? new EventPartyChanged() : new EventBase(id, name);
		String otherDN = null;
		for (String party : call.parties) {
			if (!party.equals(dn)) {
				otherDN = party;
				break;
			}
		}
		boolean origination = dn.equals(call.ani);
		event.setMessageAttribute("ConnID", new ConnectionId(call.id)).setMessageAttribute("ThisDN", dn)
				.setMessageAttribute("OtherDN", otherDN).setMessageAttribute("CallType", call.type)
				.setMessageAttribute("ANI", call.ani).setMessageAttribute("DNIS", call.dnis)
				.setMessageAttribute("UserData", call.userData)
				.setMessageAttribute("ThisDNRole", origination ? DNRole.Origination : DNRole.Destination)
				.setMessageAttribute("OtherDNRole", origination ? DNRole.Destination : DNRole.Origination);
		if (call.transferConnId != null) {
			event.setMessageAttribute("TransferConnID", new ConnectionId(call.transferConnId));
		}
		return event;
	}

	private static Message agentEvent(EventBase event, String dn, String agentId) {
		return event.setMessageAttribute("ThisDN", dn).setMessageAttribute("AgentID", agentId);
	}

	private static Message monitoringEvent(EventBase event, String dn, String otherDN) {
		return event.setMessageAttribute("ThisDN", dn).setMessageAttribute("ThisDNRole", DNRole.Origination)
				.setMessageAttribute("OtherDN", otherDN).setMessageAttribute("OtherDNRole", DNRole.Destination);
	}

	private void error(Client client, Message request, int code, String text) {
		client.send(new EventError().setMessageAttribute("ErrorCode", code).setMessageAttribute("ErrorMessage", text)
				.setMessageAttribute("ReferenceID", request.getMessageAttribute("ReferenceID")));
	}

	private void ack(Client client, Message request) {
		client.send(new EventBase(85, "EventACK").setMessageAttribute("ReferenceID",
				request.getMessageAttribute("ReferenceID")));
	}

	private void send(String dn, Message event) {
		Client client = registered.get(dn);
		if (client != null) {
			client.send(event);
		}
	}

	private void sendAll(Message event) {
		for (Client client : clients) {
			client.send(event);
		}
	}

	private static class Client {

		private final Socket socket;

		private final ObjectOutputStream out;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		synchronized void send(Message event) {
			System.out.println("-> " + event);
			try {
				out.writeObject(event);
				out.reset();
				out.flush();
			} catch (IOException e) {
				// the client is gone
			}
		}
	}

	private static class Agent {

		private final String agentId;

		private final String sessionId;

		/** 1 logged in, 2 ready, 3 not ready. */
		private int status = 1;

		Agent(String agentId, String sessionId) {
			this.agentId = agentId;
			this.sessionId = sessionId;
		}
	}

	private static class Call {

		private final String id;

		private final CallType type;

		private final String ani;

		private final String dnis;

		private final List<String> parties = new ArrayList<String>();

		private KeyValueCollection userData = new KeyValueCollection();

		private String transferConnId;

		Call(String id, CallType type, String ani, String dnis) {
			this.id = id;
			this.type = type;
			this.ani = ani;
			this.dnis = dnis;
		}
	}
}
