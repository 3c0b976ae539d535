/*
 * Writes timestamped messages to standard output; debuglog marks lines with a Dbg prefix.
 */
package BelteNix;

import java.util.Date;

public class JavaLogger {

	static void log(String strMsg)
	{
		System.out.println(new Date().toString() + " " + strMsg);
	}
	
	static void debuglog(String strMsg)
	{
        System.out.println(new Date().toString() + " Dbg: " + strMsg);
	}

}
