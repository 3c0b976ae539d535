/*
 * Stand-in for the browser's Java plug-in, the host that embedded the applets: it creates the
 * applet named on the command line, hands it the page's <param> values as name=value arguments,
 * calls init() then start(), and prints BelteNix_2.status as the page read it once the work ends.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import BelteNix.BelteNix_2;

public class AppletHost implements AppletStub {
	private final Map<String, String> params;

	public AppletHost(Map<String, String> params) {
		this.params = params;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Applet applet = (Applet) Class.forName(args[0]).newInstance();
		applet.setStub(new AppletHost(params));
		if (applet instanceof BelteNix_2) {
			// start() hands the work to a non-daemon thread: the JVM ends once it is done
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					System.out.println("BelteNix_2.status = " + BelteNix_2.status);
				}
			}));
		}
		applet.init();
		applet.start();
	}
}
