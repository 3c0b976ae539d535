/*
 * Stand-in for the browser Java plug-in's JSObject, the page's JavaScript window handed to an
 * applet. No browser runs here: call prints the page call it stands for on standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) throws JSException {
		StringBuilder page = new StringBuilder(methodName).append("(");
		for (int i = 0; args != null && i < args.length; i++) {
			page.append(i == 0 ? "" : ", ").append(args[i]);
		}
		System.out.println(page.append(")").toString());
		return null;
	}
}
