/* Stand-in for the browser and its Java plug-in: hosts the applet and types the page's calls. */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Usage: AppletHost appletClass name=value ... Gives the applet its parameters, init(), start(),
 * then runs one typed line a call, "method arg arg ..." ("null" for null), on the applet's public
 * method of that name and number of arguments, and prints what it returns. At end of input or
 * "quit": stop(), destroy(), waits for the work destroy started, exits.
 */
public class AppletHost implements AppletStub {

	private static final long DESTROY_WAIT = 10000;

	private final Map<String, String> parameters = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost();
		for (int i = 1; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			host.parameters.put(parameter[0], parameter[1]);
		}
		Applet applet = host.load(args[0]);
		applet.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (!line.trim().isEmpty()) {
				try {
					Object result = call(applet, line.trim().split("\\s+"));
					if (result != null) {
						System.out.println("= " + result);
					}
				} catch (Exception e) {
					System.out.println("call failed: " + e);
				}
			}
		}
		unload(applet);
		System.exit(0);
	}

	/** Creates the applet with this host's parameters and initializes it. */
	public Applet load(String appletClass) throws Exception {
		Applet applet = (Applet) Class.forName(appletClass).newInstance();
		applet.setStub(this);
		applet.init();
		return applet;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/** stop(), destroy(), then waits for the threads that destroy started. */
	public static void unload(Applet applet) throws InterruptedException {
		applet.stop();
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		applet.destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(DESTROY_WAIT);
			}
		}
	}

	/** Calls the public method named by words[0] with the rest as its arguments. */
	public static Object call(Object target, String[] words) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String word = words[i + 1].equals("null") ? null : words[i + 1];
					args[i] = types[i] == int.class ? Integer.valueOf(word) : word;
				}
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
	}
}
