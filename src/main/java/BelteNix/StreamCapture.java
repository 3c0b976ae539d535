/*
 * Runs as a named thread that copies each line of an input stream into a PrintWriter until end of
 * stream, then closes both.
 */
package BelteNix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class StreamCapture extends Thread {
	private InputStream inStream;
	private PrintWriter writer;

	StreamCapture(String threadName, InputStream inStream, PrintWriter writer) {
		super(threadName);
		this.inStream = inStream;
		this.writer = writer;
	}

	public void run() {
		BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream));
		String line = null;
		try {
			while ((line = buffReader.readLine()) != null)
				writer.println(line);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing here also ends the writer for whoever passed it in; a read error only
				// prints a stack trace.
				writer.close();
				buffReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
