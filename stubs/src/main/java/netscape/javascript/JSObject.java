/* Stand-in for the browser's JavaScript window object (the Java plug-in's JSObject). */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The page's window: each call of a page function is printed as name(args) and kept in CALLS.
 */
public class JSObject {

	/** Every call made on a window, as name(arg, ...), in order. */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		String args2 = Arrays.toString(args);
		String call = name + "(" + args2.substring(1, args2.length() - 1) + ")";
		CALLS.add(call);
		System.out.println(call);
		return null;
	}
}
