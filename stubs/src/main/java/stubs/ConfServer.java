/* Stand-in for the Configuration Server: answers the softphone's object queries from a data file. */
package stubs;

import com.seldetia.platform.applicationblocks.com.objects.CfgAgentInfo;
import com.seldetia.platform.applicationblocks.com.objects.CfgAgentLogin;
import com.seldetia.platform.applicationblocks.com.objects.CfgAgentLoginInfo;
import com.seldetia.platform.applicationblocks.com.objects.CfgApplication;
import com.seldetia.platform.applicationblocks.com.objects.CfgFolder;
import com.seldetia.platform.applicationblocks.com.objects.CfgObjectID;
import com.seldetia.platform.applicationblocks.com.objects.CfgPerson;
import com.seldetia.platform.applicationblocks.com.objects.CfgSkill;
import com.seldetia.platform.commons.collections.KeyValueCollection;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.configuration.protocol.types.CfgObjectType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Usage: ConfServer port dataFile. The data file holds application.NAME.SECTION.OPTION=value,
 * person.EMPLOYEEID=dbid,tenantDbid,loginCode, folder.DBID=skillDbid,... and
 * skill.DBID=name,cn_name,rank. Each query gets the object it names, or null.
 */
public class ConfServer {

	private final Properties data = new Properties();

	private final ServerSocket serverSocket;

	public ConfServer(int port, String dataFile) throws IOException {
		try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		new ConfServer(Integer.parseInt(args[0]), args[1]).start();
		System.out.println("Configuration Server stand-in listening on port " + args[0]);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		listen(serverSocket, "ConfServer", this::serve);
	}

	/** Accepts connections on a thread of this name; each is served on a daemon thread of its own. */
	static void listen(final ServerSocket serverSocket, String name, final Consumer<Socket> serve) {
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					if (serverSocket.isClosed()) {
						// accepted while close() was waking this thread
						socket.close();
						return;
					}
					Thread client = new Thread(() -> serve.accept(socket));
					client.setDaemon(true);
					client.start();
				}
			} catch (IOException e) {
				// stopped
			}
		}, name).start();
	}

	private void serve(Socket socket) {
		try (Socket client = socket; ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream())) {
			out.flush();
			ObjectInputStream in = new ObjectInputStream(client.getInputStream());
			while (true) {
				Message query = (Message) in.readObject();
				Object found = find(query);
				System.out.println("query " + query + " -> " + (found == null ? "nothing" : "found"));
				out.writeObject(new Message(0, "EventObjectRead")
						.setMessageAttribute("ReferenceID", query.getMessageAttribute("ReferenceID"))
						.setMessageAttribute("Object", found));
				out.reset();
				out.flush();
			}
		} catch (Exception e) {
			// the client is gone
		}
	}

	private Object find(Message query) {
		Object dbid = query.getMessageAttribute("dbid");
		switch (query.messageName()) {
		case "CfgApplicationQuery":
			return application((String) query.getMessageAttribute("name"));
		case "CfgPersonQuery":
			return person((String) query.getMessageAttribute("employee_id"), query.getMessageAttribute("tenant_dbid"));
		case "CfgFolderQuery":
			return folder(data.getProperty("folder." + dbid));
		case "CfgSkillQuery":
			return skill(data.getProperty("skill." + dbid));
		default:
			return null;
		}
	}

	private CfgApplication application(String name) {
		String prefix = "application." + name + ".";
		KeyValueCollection options = new KeyValueCollection();
		boolean found = false;
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				String[] sectionOption = key.substring(prefix.length()).split("\\.", 2);
				if (options.getList(sectionOption[0]) == null) {
					options.addList(sectionOption[0], new KeyValueCollection());
				}
				options.getList(sectionOption[0]).addString(sectionOption[1], data.getProperty(key));
				found = true;
			}
		}
		return found ? new CfgApplication(options) : null;
	}

	private CfgPerson person(String employeeId, Object tenantDbid) {
		String value = data.getProperty("person." + employeeId);
		if (value == null) {
			return null;
		}
		String[] person = value.split(",");
		if (tenantDbid != null && !tenantDbid.toString().equals(person[1])) {
			return null;
		}
		List<CfgAgentLoginInfo> logins = Collections.singletonList(new CfgAgentLoginInfo(new CfgAgentLogin(person[2])));
		return new CfgPerson(Integer.parseInt(person[0]), new CfgAgentInfo(logins));
	}

	private CfgFolder folder(String skills) {
		if (skills == null) {
			return null;
		}
		List<CfgObjectID> ids = new ArrayList<CfgObjectID>();
		for (String skill : skills.split(",")) {
			ids.add(new CfgObjectID(CfgObjectType.CFGSkill, Integer.parseInt(skill.trim())));
		}
		return new CfgFolder(ids);
	}

	private CfgSkill skill(String value) {
		if (value == null) {
			return null;
		}
		String[] skill = value.split(",", -1);
		KeyValueCollection options = new KeyValueCollection();
		options.addString("cn_name", skill[1]);
		if (!skill[2].isEmpty()) {
			options.addString("rank", skill[2]);
		}
		KeyValueCollection userProperties = new KeyValueCollection();
		userProperties.addList("options", options);
		return new CfgSkill(skill[0], userProperties);
	}
}
