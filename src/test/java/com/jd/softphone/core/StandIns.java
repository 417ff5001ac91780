package com.jd.softphone.core;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.google.gson.Gson;
import com.seldetia.platform.commons.protocol.Message;

import netscape.javascript.JSObject;
import stubs.AppletHost;
import stubs.ConfServer;
import stubs.TServer;

/**
 * Both stand-in servers in this JVM on free loopback ports, and the applet loaded the way
 * stubs.AppletHost loads it; callbacks are read from the window stand-in's recorded calls.
 */
public class StandIns {

	private static final String OPTION = "application.SoftPhone.softphone.";

	public TServer tServer;

	public TServer backup;

	public ConfServer confServer;

	public AppletHost host = new AppletHost();

	public Bootstrap applet;

	private int start;

	private final Set<Integer> used = new HashSet<Integer>();

	/**
	 * Starts the servers with the sample data; option=value overrides an option, option= drops it,
	 * and /key=value sets an entry outside the application, such as a folder or a skill.
	 */
	public StandIns(String... options) throws Exception {
		start = JSObject.CALLS.size();
		tServer = new TServer(0, "SIPServer");
		backup = new TServer(0, "SIPServer_Backup");
		Properties data = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream("stubs/config.properties"), StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		data.setProperty(OPTION + "voice.sipserver-port", String.valueOf(tServer.getPort()));
		data.setProperty(OPTION + "voice.bkp-sipserver-port", String.valueOf(backup.getPort()));
		for (String option : options) {
			String[] keyValue = option.split("=", 2);
			String key = keyValue[0].startsWith("/") ? keyValue[0].substring(1) : OPTION + keyValue[0];
			if (keyValue[1].isEmpty()) {
				data.remove(key);
			} else {
				data.setProperty(key, keyValue[1]);
			}
		}
		File file = File.createTempFile("config", ".properties", new File("target"));
		file.deleteOnExit();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			data.store(writer, null);
		}
		confServer = new ConfServer(0, file.getPath());
		confServer.start();
		tServer.start();
		backup.start();
		Map<String, String> parameters = host.getParameters();
		parameters.put("appName", "SoftPhone");
		parameters.put("cfgServerHost", "localhost");
		parameters.put("cfgServerPort", String.valueOf(confServer.getPort()));
		parameters.put("thisDN", "7001");
		parameters.put("agentId", "agent001");
		parameters.put("password", "1234");
		parameters.put("queueId", "9001");
	}

	/** Loads the applet and waits for its DN to be registered. */
	public StandIns registered() throws Exception {
		load();
		await("handleRegisteredEvent", "EventRegistered");
		return this;
	}

	public Bootstrap load() throws Exception {
		applet = (Bootstrap) host.load(Bootstrap.class.getName());
		return applet;
	}

	/** Logs the agent in and sets it ready. */
	public StandIns ready() throws Exception {
		applet.login("voice");
		await("handleAgentStatusChanged", "LoggedIn");
		applet.ready("voice");
		await("handleAgentStatusChanged", "Ready");
		return this;
	}

	/**
	 * Waits for the first callback not awaited before whose text holds every part, and returns its
	 * JSON argument.
	 */
	public Map<?, ?> await(String... parts) throws InterruptedException {
		for (int wait = 0; wait < 200; wait++) {
			synchronized (JSObject.CALLS) {
				for (int i = start; i < JSObject.CALLS.size(); i++) {
					if (!used.contains(i) && holdsAll(JSObject.CALLS.get(i), parts)) {
						used.add(i);
						String call = JSObject.CALLS.get(i);
						String json = call.substring(call.indexOf('(') + 1, call.length() - 1);
						return json.isEmpty() ? null : new Gson().fromJson(json, Map.class);
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no callback with " + String.join(", ", parts) + " after " + JSObject.CALLS.subList(start, JSObject.CALLS.size()));
		return null;
	}

	/** The connId of the interaction of the next callback with these parts. */
	public String connId(String... parts) throws InterruptedException {
		return (String) await(parts).get("connId");
	}

	/** Waits for the SIP Server to receive the request, and returns it. */
	public Message request(TServer server, String name) throws InterruptedException {
		for (int wait = 0; wait < 200; wait++) {
			synchronized (server.received) {
				for (Message message : server.received) {
					if (message.messageName().equals(name)) {
						return message;
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no " + name + " in " + server.received);
		return null;
	}

	/** Waits until the last request the server received has this name, and returns it. */
	public Message last(TServer server, String name) throws InterruptedException {
		List<Message> received = server.received;
		for (int wait = 0; wait < 200; wait++) {
			synchronized (received) {
				Message last = received.get(received.size() - 1);
				if (last.messageName().equals(name)) {
					return last;
				}
			}
			Thread.sleep(50);
		}
		fail("the last request is not " + name + ": " + received);
		return null;
	}

	public int count(TServer server, String name) {
		int count = 0;
		synchronized (server.received) {
			for (Message message : server.received) {
				count += message.messageName().equals(name) ? 1 : 0;
			}
		}
		return count;
	}

	private static boolean holdsAll(String call, String... parts) {
		for (String part : parts) {
			if (!call.contains(part)) {
				return false;
			}
		}
		return true;
	}
}
