/*
 * Finds out whether a desktop agent is installed and running on Windows or macOS, starts its
 * Windows service or launches it when needed, and reports a numeric status to the hosting web
 * page. The applet's start() runs start2() on a worker thread and joins it; start2 reads os.name
 * and calls getAgentStatus, which hands off to launchNacAgent. launchNacAgent locates the install
 * (registry on Windows, a fixed bundle path on macOS), on Windows checks and if needed starts the
 * service, then checks the agent process and retries launching it. Each external check runs a
 * shell command the same way: start two StreamCapture readers, waitFor, join both, then scan the
 * captured text. The outcome lands in the static volatile agentStatus, which start() passes to the
 * page's JavaScript after the join.
 */
package BelteNix;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * All checking logic is static; the instance only supplies the applet lifecycle methods that drive
 * it and the window handle used to report back.
 */
public class NacAgentCheck extends Applet {
	/**
	 * Worker thread created by start() to run start2(); start() joins it before reporting, so it
	 * never outlives a start() call.
	 */
	private Thread thread = null;

	private static final String WIN_OS = "win";
	private static final String MAC_OS = "mac";
	/**
	 * Written by start2 from the lowercased os.name; the static methods take the OS string as a
	 * parameter rather than reading this field.
	 */
	private static String os = null;
	private static final String AGENT_NAME_EXE = "NACAgentUI.exe";
	private static final String NACAGENT_GENERIC_NAME = "NACAgent";
	
	/**
	 * Prefix and suffix for the temporary VBScript files; File.createTempFile adds a unique part,
	 * so repeated calls never collide.
	 */
	private static final String TMP_FILE = "isAppRunning";
	private static final String TMP_FILE_EXTN = ".vbs";
	/**
	 * MessageFormat replaces {0} with the script path; //NoLogo suppresses the cscript banner so
	 * the captured output holds only what the script echoes.
	 */
	private static final String CSCRIPT_CMD = "cscript //NoLogo {0}";
	private static final String NETSTART_CMD = "net start {0}";
	// Windows registry query
	private static final String REGISTRY_HKCU = "HKCU";
	private static final String REGISTRY_HKLM = "HKLM";
	/**
	 * {0} is the full key path and {1} the value name; the key is quoted because the subkey
	 * contains spaces.
	 */
	private static final String REGISTRY_CMD = "reg query \"{0}\" /v {1}";
	/**
	 * readRegistry returns the text that follows the first occurrence of this type token in the
	 * reg query output.
	 */
	private static final String REGSTR_TOKEN = "REG_SZ";
	private static final String SUB_KEY = "Software\\Cisco\\Cisco NAC Agent";
	private static final String LOCATION_KEY = "Location";

	// Mac specific
	private static final String AGENT_NAME = "CCAAgent";
	private static final String AGENT_FIXED_LOCATION = "/Applications/CCAAgent.app";
	/**
	 * The trailing grep -v grep drops the grep process itself, whose own command line contains the
	 * pattern and would otherwise always match.
	 */
	private static final String MAC_CMD = "ps -ef | grep -i {0} | grep -v grep";
	/**
	 * {0} is the application name; the output is filtered case-insensitively to lines mentioning
	 * it, which findAgentLocationInMAC then parses.
	 */
	private static final String SYSTEM_PROFILER_CMD = "system_profiler SPApplicationsDataType | grep -i {0}";
	private static final String MAC_LAUNCH_APP_CMD = "open {0}";

	/**
	 * Service-level outcomes parsed from sc and net output; they steer the retry logic but are
	 * never sent to the page.
	 */
	public static enum AgentServiceStatusEnum {
		NOT_STARTED, STARTING, STARTED, RUNNING, NOT_RUNNING, STOPPING, STOPPED, ACCESS_DENIED;
	};

	public static enum AgentStatusEnum {
		/**
		 * The numeric codes are what the page receives through agentStatus, so changing a number
		 * changes what the page's updateNacAgentCheckerStatus sees.
		 */
		UNKNOWN(0), NOT_INSTALLED(1), INSTALLED(2), RUNNING(3), COULD_NOT_START_SERVICE(
				4), LAUNCH_FAILED_RETRY_TIMEOUT(5), LAUNCHED(6);

		private final int agentState;
		AgentStatusEnum(int tmpAgentState) {
			this.agentState = tmpAgentState;
		}

		public int agentState() {
			return agentState;
		}
	};

	// Initialize it to UNKNOWN
	public static volatile int agentStatus = AgentStatusEnum.UNKNOWN
			.agentState();

	// Number of milliseconds to wait before retrying to see whether the
	// application has been launched.
	private static int RETRY_TIMER = 3000;

	/**
	 * Used by both retry loops: three checks with RETRY_TIMER (3000 ms) of sleep after each failed
	 * one, so a never-successful loop sleeps 9000 ms in total.
	 */
	private static final int RETRIAL_COUNTER = 3;

	// Beginning of methods to check the NAC agent status using jApplet

	private static void log(String message) {
		// Timestamped lines go to standard output, which for an applet is the Java console.
		System.out.println(new Date().toString() + " " + message);
	}

	/**
	 * Writes the shared field that start() reports; it is volatile and the worker is joined before
	 * the read, so the reporting thread sees the last value set.
	 */
	private static void logAndSetStatus(AgentStatusEnum tmpAgentStatus,
			String message) {
		System.out.println(new Date().toString() + " " + message);
		agentStatus = tmpAgentStatus.agentState();
	}

	private static void setAgentStatus(AgentStatusEnum tmpAgentStatus) {
		agentStatus = tmpAgentStatus.agentState();
	}

	/**
	 * "win" is tested before "mac". For a null or other OS this returns NOT_INSTALLED without
	 * touching agentStatus, so the page receives UNKNOWN (0) while start2 discards the returned
	 * value.
	 */
	public static AgentStatusEnum getAgentStatus(String os) {
		AgentStatusEnum agentStatus = AgentStatusEnum.NOT_INSTALLED;
		if (null != os && os.contains(WIN_OS)) {
			agentStatus = launchNacAgent(WIN_OS);
		} else if (null != os && os.contains(MAC_OS)) {
			agentStatus = launchNacAgent(MAC_OS);
		}
		return agentStatus;
	}

	/**
	 * Each process stream is copied on its own thread into writer through a PrintWriter with
	 * auto-flush on. Callers start both readers before waitFor and read the writers only after it
	 * returns and both readers are joined.
	 */
	private static StreamCapture startStreamReader(String threadName,
			InputStream stream, StringWriter writer) {
		StreamCapture inputReader = new StreamCapture(threadName, stream,
				new PrintWriter(writer, true));
		inputReader.start();
		return inputReader;
	}

	/**
	 * Check the service's status by counting the "RUNNING" lines in the
	 * output of "sc query". Two threads read the output and error streams.
	 * 
	 * @param serviceName The service to check
	 * @return RUNNING if the count is 1, otherwise NOT_RUNNING
	 */
	private static AgentServiceStatusEnum isAgentServiceRunning(
			String serviceName) {
		log("Check if agent service is running");

		BufferedReader buffReader = null;
		InputStream inStream = null;
		InputStream errorStream = null;
		try {
			// cmd /c is needed for the pipe; find /C prints a count of output lines containing
			// RUNNING, e.g. "1" when the state line reads RUNNING and "0" when the service is
			// stopped.
			Process process = Runtime.getRuntime().exec(
					"cmd /c sc query " + serviceName + " | find /C \"RUNNING\"");
			synchronized (process) {

				inStream = process.getInputStream();
				errorStream = process.getErrorStream();

				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();

				StreamCapture inReader = startStreamReader("agentServiceInputStream", inStream,
						inWriter);

				StreamCapture errorReader = startStreamReader("agentServiceErrorStream", errorStream,
						errorWriter);

				// The readers keep draining both pipes so the child cannot block on a full buffer;
				// joining them afterwards ensures the writers hold the complete output before
				// toString.
				process.waitFor();
				inReader.join();
				errorReader.join();

				// Just making a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();

				buffReader = new BufferedReader(new StringReader(inputStr));
				String line = null;

				log("Reading the input");
				while (null != (line = buffReader.readLine())) {
					log("line: " + line);
					// The first line holding a digit decides: "1" is tested before "0", so output
					// "1" gives RUNNING and "0" gives NOT_RUNNING.
					if (line.contains("1")) {

						return AgentServiceStatusEnum.RUNNING;
					} else if (line.contains("0")) {

						return AgentServiceStatusEnum.NOT_RUNNING;
					}
				}

				// No count found in the output, so log the error output
				buffReader = new BufferedReader(new StringReader(errorStr));
				// Reached only when no count line was found; the error text is logged for
				// diagnosis and the method falls through to NOT_RUNNING.
				log("Reading the error");
				line = null;
				while (null != (line = buffReader.readLine())) {
					log("line: " + line);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != buffReader) {
					buffReader.close();
				}
				if (null != inStream) {
					inStream.close();
				}
				if (null != errorStream) {
					errorStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Any exception or unparsable output also ends here, so launchNacAgent treats it as a
		// stopped service and tries to start it.
		return AgentServiceStatusEnum.NOT_RUNNING;
	}

	/**
	 * Create a VBS file to start a service with elevated permissions
	 * @param serviceName The name of the service to start
	 * @return The VBS script's path
	 */
	private static String scriptToStartAgentServiceWithElevatedPerms(
			String serviceName) {
		File file = null;
		FileWriter fw = null;
		try {
			// Same prefix as the process-check script; deleteOnExit removes the file only when the
			// JVM exits, not after the script runs.
			file = File.createTempFile(TMP_FILE, TMP_FILE_EXTN);
			file.deleteOnExit();
			fw = new FileWriter(file);
			
			StringBuffer vbScript = new StringBuffer();
			vbScript.append("Set objShell = CreateObject(\"Shell.Application\")\n");
			// ShellExecute with the "runas" verb asks Windows to run net start elevated, normally
			// through a consent prompt; the final 0 hides its window.
			vbScript.append("objShell.ShellExecute \"net\", \"start " + serviceName + " \", \"\", \"runas\", 0\n");
			vbScript.append("Set objShell = Nothing\n");
			fw.write(vbScript.toString());
			fw.close();
			
			return file.getPath();

		} catch (IOException exception) {
			exception.printStackTrace();
		}
		// An empty path signals failure; startAgentServiceWithElevatedPerms turns it into an
		// IOException.
		return "";
	}
	
	/**
	 * Attempt to start a service with elevated permissions
	 * @param serviceName The service to start
	 * @return The AgentServiceStatusEnum enum indicating the service's status
	 * @throws IOException
	 */
	private static AgentServiceStatusEnum startAgentServiceWithElevatedPerms(
			String serviceName) throws IOException {
		
		log("Attempting to start Agent service with elevated permissions...");
		BufferedReader buffReader = null;
		
		try {
			// Create vb script
			String filePath = scriptToStartAgentServiceWithElevatedPerms(serviceName);
			// A blank path throws, and retryLaunchingNacAgentService catches that and returns
			// false without polling.
			if (null != filePath && filePath.trim().length() != 0) {

				String cscriptCMD = MessageFormat.format(CSCRIPT_CMD, filePath);
				log(">>> Cmd script : " + cscriptCMD);
				Process process = Runtime.getRuntime().exec(cscriptCMD);

				InputStream inStream = process.getInputStream();
				InputStream errorStream = process.getErrorStream();

				
				synchronized (process) {

					StringWriter inWriter = new StringWriter();
					StringWriter errorWriter = new StringWriter();

					StreamCapture inReader = startStreamReader(
							"StartAgentServiceElevatedInStreamRdr", inStream,
							inWriter);
					StreamCapture errorReader = startStreamReader(
							"StartAgentServiceElevatedErrStreamRdr",
							errorStream, errorWriter);

					process.waitFor();
					inReader.join();
					errorReader.join();

					// Just making a local copy
					String inputStr = inWriter.toString();
					String errorStr = errorWriter.toString();

					buffReader = new BufferedReader(new StringReader(inputStr));
					String line = null;

					while (null != (line = buffReader.readLine())) {
						// Lowercased so matching ignores case; "been started" is tested before
						// "starting" on every line, and the first match returns.
						line = line.toLowerCase();
						log("Service line: " + line);
						if (line.contains("been started")) {

							log("Service : " + serviceName
									+ " has been started");

							return AgentServiceStatusEnum.STARTED;
						} 
						if (line.contains("starting")) {

							log("Service : " + serviceName
									+ " is still starting");

							return AgentServiceStatusEnum.STARTING;
						}

					}
				}

			} else {
				throw new IOException(
						"Could not create vb script to start agent service");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (null != buffReader) {
				try {
					buffReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		log("Service : " + serviceName + " not started");

		// Also returned when the output names neither phrase; the only caller discards this value
		// and goes straight to polling the service state.
		return AgentServiceStatusEnum.NOT_STARTED;
	}

	private static AgentServiceStatusEnum startAgentService(String serviceName) {
		log("Attempting to start Agent service...");

		// Produces "net start NACAgent" for the generic name; passing cmd, /c and the command as
		// separate arguments avoids splitting on spaces.
		String netStartCmd = MessageFormat.format(NETSTART_CMD, serviceName);
		List<String> processBuilderParams = new ArrayList<String>();
		processBuilderParams.add("cmd");
		processBuilderParams.add("/c");
		processBuilderParams.add(netStartCmd);

		ProcessBuilder processBuilder = new ProcessBuilder(processBuilderParams);

		BufferedReader buffReader = null;
		Process process = null;
		InputStream inStream = null;
		InputStream errorStream = null;
		try {
			process = processBuilder.start();
			synchronized (process) {

				inStream = process.getInputStream();
				errorStream = process.getErrorStream();

				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();

				StreamCapture inReader = startStreamReader("StartAgentServiceInStreamRdr", inStream,
						inWriter);

				StreamCapture errorReader = startStreamReader("StartAgentServiceErrStreamRdr", errorStream,
						errorWriter);

				process.waitFor();
				inReader.join();
				errorReader.join();

				// Just making a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();

				System.out.println("");

				// The error stream is scanned first and only for an access-denied message, which
				// sends the caller to the elevated path; other error text is printed but ignored.
				buffReader = new BufferedReader(new StringReader(errorStr));
				String line = null;

				while (null != (line = buffReader.readLine())) {
					System.out.println("<<<< line : " + line);
					line = line.toLowerCase();

					if (line.contains("access is denied")) {

						log("Access denied while trying to launch Service : "
								+ serviceName);

						return AgentServiceStatusEnum.ACCESS_DENIED;
					}
				}

				// Note that output might be in the input stream.
				buffReader = new BufferedReader(new StringReader(inputStr));
				line = null;
				while (null != (line = buffReader.readLine())) {
					line = line.toLowerCase();

					log("Service line: " + line);

					// Also matches net's "has already been started" message, so a service that was
					// already up counts as STARTED.
					if (line.contains("been started")) {

						log("Service : " + serviceName
								+ " has been started");

						return AgentServiceStatusEnum.STARTED;
					} else if (line.contains("starting")) {

						log("Service : " + serviceName
								+ " is still starting");

						return AgentServiceStatusEnum.STARTING;
					} else if (line.contains("access is denied")) {

						log("Access denied while trying to launch Service : "
								+ serviceName);
						return AgentServiceStatusEnum.ACCESS_DENIED;
					}

				}
			}

		} catch (IOException e) {
			e.printStackTrace();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (null != buffReader) {
				try {
					buffReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		log("Service : " + serviceName + " not started");
		return AgentServiceStatusEnum.NOT_STARTED;
	}

	/**
	 * Retry launching Cisco NAC Agent service. 
	 * 
	 * @return true on success and false on failure
	 */
	private static boolean retryLaunchingNacAgentService(String serviceName) {
		AgentServiceStatusEnum tmpServiceStatus = AgentServiceStatusEnum.NOT_STARTED;
		
		// Start the service
		tmpServiceStatus = startAgentService(serviceName);

		switch (tmpServiceStatus) {
		case STARTED:
			log("Service : NACAgent is running");
			return true;

		case ACCESS_DENIED:
			log("Trying to start service NACAgent with elevated permissions.");

			try {
				tmpServiceStatus = startAgentServiceWithElevatedPerms(serviceName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A failed elevated attempt skips polling entirely, so launchNacAgent reports
				// COULD_NOT_START_SERVICE immediately.
				return false;
			}
			break;
		default:
			// do nothing
		}

		// Check if the service is running.
		int counter = RETRIAL_COUNTER;
		while (counter > 0) {
			tmpServiceStatus = isAgentServiceRunning(serviceName);
			log("Checking service: NACAgent status : " + tmpServiceStatus.toString());

			switch (tmpServiceStatus) {
			case RUNNING:
				log("Service : NACAgent is running");

				return true;

			case NOT_RUNNING:
				log("Service : NACAgent not running.");
				break;

			default:
				// do nothing
			}

			counter--;
			try {
				Thread.sleep(RETRY_TIMER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Create a VB script to check if the Cisco agent is running for Windows.
	 * 
	 * @param agentName The process name prefix to look for
	 * @return The VBS script's path, or "" if it could not be created
	 */
	private static String scriptToCheckAgentProcess(String agentName) {
		File file = null;
		FileWriter fw = null;
		try {
			// A fresh temp script per call; deleteOnExit keeps it on disk until the JVM ends.
			file = File.createTempFile(TMP_FILE, TMP_FILE_EXTN);
			file.deleteOnExit();
			fw = new FileWriter(file);

			StringBuffer vbScript = new StringBuffer();
			vbScript.append("Set WshShell = WScript.CreateObject(\"WScript.Shell\")\n");
			vbScript.append("Set locator = CreateObject(\"WbemScripting.SWbemLocator\")\n");
			vbScript.append("Set service = locator.ConnectServer()\n");
			vbScript.append("Set processes = service.ExecQuery _\n");
			// % is the WQL wildcard, so names beginning with agentName match; each matching
			// process name is echoed on its own line.
			vbScript.append(" (\"select * from Win32_Process where name Like'"
					+ agentName + "%'\")\n");
			vbScript.append("For Each process in processes\n");
			vbScript.append("wscript.echo process.Name \n");
			vbScript.append("Next\n");
			vbScript.append("Set WSHShell = Nothing\n");

			fw.write(vbScript.toString());
			fw.close();
			return file.getPath();

		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return "";

	}

	/**
	 * Throws IOException when the script cannot be created or run; an interrupted wait is only
	 * logged, leaving found false.
	 */
	private static boolean isAgentRunningForWindows(String agentName)
			throws IOException {
		boolean found = false;
		BufferedReader buffReader = null;
		try {
			String filePath = scriptToCheckAgentProcess(agentName);

			if (null == filePath || filePath.trim().length() == 0) {
				throw new IOException(
						"Could not create vb script to check agent process");
			}
			String cscriptCMD = MessageFormat.format(CSCRIPT_CMD, filePath);
			log(">>> Cmd script : " + cscriptCMD);

			Process process = Runtime.getRuntime().exec(cscriptCMD);

			InputStream inStream = process.getInputStream();
			InputStream errorStream = process.getErrorStream();

			// Creating control threads to empty the buffers
			StringWriter inWriter = new StringWriter();
			StringWriter errorWriter = new StringWriter();
			StreamCapture inReader = startStreamReader("AgentRunningForWindowsInStreamRdr", inStream,
					inWriter);
			StreamCapture errorReader = startStreamReader("AgentRunningForWindowsErrStreamRdr",
					errorStream, errorWriter);

			process.waitFor();
			inReader.join();
			errorReader.join();
			// Just making a local copy
			String inputStr = inWriter.toString();
			String errorStr = errorWriter.toString();

			buffReader = new BufferedReader(new StringReader(inputStr));
			String line = null;
			// No early exit: every line is scanned and each match is logged, but one match is
			// enough for true.
			while (null != (line = buffReader.readLine())) {
				if (line.contains(agentName)) {
					found = true;
					log("Application " + agentName + " is running.");
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			throw exception;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (null != buffReader) {
				buffReader.close();
			}
		}
		if (!found) {
			log("Application is not running.");
		}
		return found;
	}

	/**
	 * agentLocation, e.g. /Applications/CCAAgent.app, is the grep pattern; a running bundle shows
	 * that path in its ps -ef command line.
	 */
	private static boolean isAgentRunningForMacOsX(String agentLocation)
			throws IOException {
		// MessageFormat inserts the location unquoted into the sh -c string, so the shell splits
		// it on any spaces.
		String command = MessageFormat.format(MAC_CMD, agentLocation);
		List<String> processBuilderParams = new ArrayList<String>();
		processBuilderParams.add("/bin/sh");
		processBuilderParams.add("-c");
		processBuilderParams.add(command);

		BufferedReader buffReader = null;
		Process process = null;
		InputStream inStream = null;
		InputStream errorStream = null;
		try {

			ProcessBuilder processBuilder = new ProcessBuilder(
					processBuilderParams);
			process = processBuilder.start();
			synchronized (process) {

				inStream = process.getInputStream();
				errorStream = process.getErrorStream();

				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();

				StreamCapture inReader = startStreamReader("AgentRunningForOsXInStreamRdr", inStream,
						inWriter);

				StreamCapture errorReader = startStreamReader("AgentRunningForOsXErrStreamRdr",
						errorStream, errorWriter);

				process.waitFor();
				inReader.join();
				errorReader.join();

				// Just making a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();

				buffReader = new BufferedReader(new StringReader(inputStr));
				String line = null;

				while (null != (line = buffReader.readLine())) {
					// grep filters case-insensitively but this test is case-sensitive, so only
					// lines holding the exact location string count.
					if (line.contains(agentLocation)) {
						return true;
					}
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();

		} finally {
			if (null != buffReader) {
				buffReader.close();
			}
		}

		return false;
	}

	/**
	 * On Windows the location is ignored and the process is searched by executable name; on macOS
	 * the location is the search key. Any other OS gives false.
	 */
	public static boolean isAgentRunning(String os, String agentLocation)
			throws IOException {
		boolean isAppRunning = false;
		if (null != os && os.trim().contains(WIN_OS)) {
			isAppRunning = isAgentRunningForWindows(AGENT_NAME_EXE);
		} else if (null != os && os.trim().contains(MAC_OS)) {
			isAppRunning = isAgentRunningForMacOsX(agentLocation);
		}
		return isAppRunning;
	}

	/**
	 * Launches once, then checks up to three times. An IOException from a check uses up an attempt
	 * without sleeping; the result of the last check is returned.
	 */
	private static boolean retryLaunchingNacAgent(String os,
			String agentLocation) {
		boolean isAgentRunning = false;

		launchAgent(os, agentLocation);

		int counter = RETRIAL_COUNTER;

		while (counter > 0) {
			try {
				isAgentRunning = isAgentRunning(os, agentLocation);
				if (isAgentRunning) {
					return true;
				} else {
					// The sleep also follows the third failed check, so a full failure waits 9000
					// ms before returning false.
					Thread.sleep(RETRY_TIMER);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			counter--;
		}
		return isAgentRunning;
	}

	/**
	 * Reads a registry location and some key and returns the value 
	 * 
	 * @param location The registry location to read
	 * @param key The registry key whose value is to be returned
	 * @return The registry key's value
	 */
	public static final String readRegistry(String location, String key) {
		// E.g. location "HKCU\\Software\\..." and key "Location" give: reg query
		// "HKCU\\Software\\..." /v Location.
		String registryCmd = MessageFormat.format(REGISTRY_CMD, location, key);
		System.out.println("Registry cmd: " + registryCmd);
		List<String> processBuilderParams = new ArrayList<String>();
		processBuilderParams.add("cmd.exe");
		processBuilderParams.add("/c");
		processBuilderParams.add(registryCmd);

		ProcessBuilder processBuilder = new ProcessBuilder(processBuilderParams);

		Process process = null;
		InputStream inStream = null;
		InputStream errorStream = null;
		try {
			process = processBuilder.start();
			synchronized (process) {
				inStream = process.getInputStream();
				errorStream = process.getErrorStream();

				// Creating control threads to empty the buffers
				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();
				StreamCapture inReader = startStreamReader("ReadRegistryInStreamRdr", inStream, inWriter);
				StreamCapture errorReader = startStreamReader("ReadRegistryErrStreamRdr", errorStream,
						errorWriter);

				process.waitFor();
				inReader.join();
				errorReader.join();
				// Just making a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();

				if (null != inputStr) {
					// A hit returns everything after the token up to the end of output, trimmed at
					// both ends, which for a single value is its data column.
					int index = inputStr.indexOf(REGSTR_TOKEN);
					if (-1 != index) {

						return inputStr.substring(
								index + REGSTR_TOKEN.length()).trim();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Returned when the value is absent, has no REG_SZ token, or the command fails; callers
		// read "" as not installed.
		return "";
	}

	/**
	 * Find the Cisco agent's location in a Windows Operating System
	 * 
	 * @param subKey
	 *            The registry location
	 * @param keyName
	 *            The registry key that stores the Cisco agent's location
	 * @return The location to the directory where the Cisco agent availible. If
	 *         the agent is not installed "" is returned.
	 */
	private static String findAgentLocationInWin(String subKey, String keyName) {
		String agentLocation = "";
		try {
			// The per-user hive is read first; the machine-wide hive is queried only when that
			// yields "".
			agentLocation = readRegistry(REGISTRY_HKCU + "\\" + subKey, keyName);
			if ("".equals(agentLocation)) {
				agentLocation = readRegistry(REGISTRY_HKLM + "\\" + subKey,
						keyName);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return agentLocation;
	}

	/**
	 * Find the Cisco agent's location on the Mac OS
	 * 
	 * @return The agent's location if it exists. Otherwise, a null string ("")
	 *         is returned
	 */
	private static String findAgentLocationOnMac() {
		// Only the fixed bundle path is checked; when it exists, that path itself becomes the
		// location used for launching and for the ps grep.
		File tmpFile = new File(AGENT_FIXED_LOCATION);
		if (tmpFile.exists()) {
			return AGENT_FIXED_LOCATION;
		}
		return "";

	}

	/**
	 * Parses system_profiler output for the first line naming both agentName and "Location" and
	 * returns that line's last whitespace token, e.g. "Location: /Applications/CCAAgent.app" gives
	 * the path.
	 */
	private static String findAgentLocationInMAC(String agentName) {

		String systemProfilerCmd = null;

		if (null != agentName) {
			systemProfilerCmd = MessageFormat.format(SYSTEM_PROFILER_CMD,
					agentName);

		}
		List<String> processBuilderParams = new ArrayList<String>();
		processBuilderParams.add("/bin/sh");
		processBuilderParams.add("-c");
		processBuilderParams.add(systemProfilerCmd);

		ProcessBuilder processBuilder = new ProcessBuilder(processBuilderParams);

		Process process = null;
		try {
			process = processBuilder.start();

			BufferedReader buffReader = null;
			synchronized (process) {
				InputStream inStream = process.getInputStream();
				InputStream errorStream = process.getErrorStream();

				// Creating control threads to empty the buffers
				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();
				StreamCapture inReader = startStreamReader("AgentLocationInMacInStreamRdr", inStream,
						inWriter);
				StreamCapture errorReader = startStreamReader("AgentLocationInMacErrStreamRdr", errorStream,
						errorWriter);

				process.waitFor();
				inReader.join();
				errorReader.join();
				// Just making a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();
				String line = null;

				String agentLocation = null;

				buffReader = new BufferedReader(new StringReader(inputStr));
				try {
					while (null != (line = buffReader.readLine())) {
						if (line.contains(agentName)
								&& line.contains(LOCATION_KEY)) {
							log("line: " + line);
							// The location is the last token of the line
							StringTokenizer stringTokenizer = new StringTokenizer(
									line);
							agentLocation = null;
							while (stringTokenizer.hasMoreElements()) {

								agentLocation = (String) stringTokenizer
										.nextElement();
							}

							// Returns on the first matching line even though buffReader is then
							// closed by the finally block; "" means no line matched or the command
							// failed.
							return agentLocation;
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (null != buffReader) {
						buffReader.close();
					}
				}
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * "win" is tested before "mac", as in getAgentStatus; a null or other OS gives "", which
	 * launchNacAgent reports as NOT_INSTALLED.
	 */
	public static String findAgentLocation(String os, String agentName) {
		if (null != os) {
			if (os.contains(WIN_OS)) {
				return findAgentLocationInWin(NacAgentCheck.SUB_KEY,
						NacAgentCheck.LOCATION_KEY);
			} else if (os.contains(MAC_OS)) {
				return findAgentLocationOnMac();
			}
		}
		return "";

	}

	private static void launchWinProgram(String agentLocation) {
		// The location and executable name are joined with no separator, so the registry data must
		// end with a path separator, e.g. "C:\\Agent\\" + "NACAgentUI.exe".
		String command = agentLocation + NacAgentCheck.AGENT_NAME_EXE;
		log("Launching NACAgentUI.exe in Windows: " + command);
		List<String> processBuilderParams = new ArrayList<String>();
		processBuilderParams.add("cmd");
		processBuilderParams.add("/c ");
		processBuilderParams.add(command);

		ProcessBuilder processBuilder = new ProcessBuilder(processBuilderParams);

		Process process = null;
		InputStream inStream = null;
		InputStream errorStream = null;
		try {
			process = processBuilder.start();
			synchronized (process) {

				inStream = process.getInputStream();
				errorStream = process.getErrorStream();

				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();

				// Neither readers nor process are waited on here, so the captured strings read
				// just below may be empty, and this returns while the program keeps running.
				startStreamReader("LaunchWinProgramInStreamRdr", inStream,
						inWriter);
				startStreamReader("LaunchWinProgramErrStreamRdr", errorStream,
						errorWriter);

				// Just a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();

				if (null != inputStr && inputStr.trim().length() != 0) {
					System.out.println("InputStr : " + inputStr);
				}

				if (null != errorStr && errorStr.trim().length() != 0) {
					System.out.println("ErrorStr : " + errorStr);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void launchMacOsXProgram(String agentLocation) {
		// "open" hands the bundle to the system and returns, so waitFor here does not wait for the
		// agent to be running; the retry loop's polling covers that.
		String command = MessageFormat.format(MAC_LAUNCH_APP_CMD, agentLocation);

		log("Launching cca agent in Mac OsX" + command);

		List<String> processBuilderParams = new ArrayList<String>();
		processBuilderParams.add("/bin/sh");
		processBuilderParams.add("-c");
		processBuilderParams.add(command);

		ProcessBuilder processBuilder = new ProcessBuilder(processBuilderParams);

		Process process = null;
		InputStream inStream = null;
		InputStream errorStream = null;
		try {
			process = processBuilder.start();
			synchronized (process) {
				inStream = process.getInputStream();
				errorStream = process.getErrorStream();

				StringWriter inWriter = new StringWriter();
				StringWriter errorWriter = new StringWriter();

				StreamCapture inReader = startStreamReader("LaunchOsXProgramInStreamRdr", inStream,
						inWriter);
				StreamCapture errorReader = startStreamReader("LaunchOsXProgramErrStreamRdr", errorStream,
						errorWriter);

				process.waitFor();
				inReader.join();
				errorReader.join();
				// Just a local copy
				String inputStr = inWriter.toString();
				String errorStr = errorWriter.toString();

				if (null != inputStr && inputStr.trim().length() != 0) {
					System.out.println("InputStr : " + inputStr);
				}

				if (null != errorStr && errorStr.trim().length() != 0) {
					System.out.println("ErrorStr : " + errorStr);
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Launch the Cisco Agent
	 * 
	 * @param os
	 *            The operating system name
	 * @param agentLocation
	 *            The agent's location
	 */
	private static void launchAgent(String os, String agentLocation) {
		// Same OS order as elsewhere, with trim; any other OS launches nothing and the retry loop
		// simply polls.
		if (null != os && os.trim().contains(NacAgentCheck.WIN_OS)) {
			launchWinProgram(agentLocation);
		} else if (null != os && os.trim().contains(NacAgentCheck.MAC_OS)) {
			launchMacOsXProgram(agentLocation);
		}
	}

	/**
	 * Reports through both the return value and agentStatus, setting INSTALLED before any check.
	 * An IOException from the first process check returns UNKNOWN but leaves agentStatus at
	 * INSTALLED (2), which is what the page then receives.
	 */
	public static AgentStatusEnum launchNacAgent(String os) {

		String agentLocation = findAgentLocation(os, AGENT_NAME);

		log("Agent Location: " + agentLocation);

		if (null == agentLocation || agentLocation.trim().length() == 0) {
			logAndSetStatus(AgentStatusEnum.NOT_INSTALLED, "Agent not installed.");
			return AgentStatusEnum.NOT_INSTALLED;
		}

		// Agent is available, but is it running?
		setAgentStatus(AgentStatusEnum.INSTALLED);

		boolean isAgentRunning = false;

		try {
			// Check if the NACAgent service has been started. Applicable only
			// to Windows
			if (null != os && os.contains(WIN_OS)) {
				boolean isAgentServiceRunning = false;
				AgentServiceStatusEnum agentServiceStatus = isAgentServiceRunning(NACAGENT_GENERIC_NAME);
				log("Agent service status : " + agentServiceStatus);

				// isAgentServiceRunning returns only RUNNING or NOT_RUNNING, so one of the two
				// named cases always applies.
				switch (agentServiceStatus) {
				case RUNNING:
					log("Service : " + NACAGENT_GENERIC_NAME + " is running");
					isAgentServiceRunning = true;
					break;

				case NOT_RUNNING:
					log("Retry Launching Agent service : " + NACAGENT_GENERIC_NAME);
					isAgentServiceRunning = retryLaunchingNacAgentService(NACAGENT_GENERIC_NAME);
					break;

				default:
					// do nothing
				}

				// A service that could not be brought up stops here; the agent process is never
				// checked or launched in that case.
				if (!isAgentServiceRunning) {
					logAndSetStatus(
							AgentStatusEnum.COULD_NOT_START_SERVICE,
							"Service : " + NACAGENT_GENERIC_NAME
									+ " could not be started.");
					return AgentStatusEnum.COULD_NOT_START_SERVICE;
				}
			}

			// Check if the agent itself is running
			isAgentRunning = isAgentRunning(os, agentLocation);

			if (isAgentRunning) {
				logAndSetStatus(AgentStatusEnum.RUNNING, "Is agent Running : " + isAgentRunning);

				return AgentStatusEnum.RUNNING;
			} else {
				if (!isAgentRunning) {
					log("Agent is not running. Retry launching it...");
					// Leads to a launch followed by up to three polls, so this path can take over
					// nine seconds before answering.
					isAgentRunning = retryLaunchingNacAgent(os, agentLocation);

					if (isAgentRunning) {
						logAndSetStatus(AgentStatusEnum.LAUNCHED, "Agent is was launched successfully.");

						return AgentStatusEnum.LAUNCHED;
					} else {
						logAndSetStatus(AgentStatusEnum.LAUNCH_FAILED_RETRY_TIMEOUT, "Agent could not be launched successfully.");

						return AgentStatusEnum.LAUNCH_FAILED_RETRY_TIMEOUT;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return AgentStatusEnum.UNKNOWN;
	}

	// Application specific methods

	@Override
	public void init() {
		log("Initializing NACAgent Checker...");
	}

	@Override
	public void destroy() {
		super.destroy();
		log("Unload NACAgent Checker...");
	}

	@Override
	public void start() {
		log("Starting NACAgent check>>>> <<<");
		
		// start2 runs on this thread, but start() joins it right away, so the applet's start
		// callback blocks until the whole check is done.
		thread = new Thread(new Runnable() {
			public void run() {
				start2();
			}
		});
		thread.setName("NacAgentCheckThread");
		thread.start();

		JSObject window = null;

		try {
			long startTime = System.currentTimeMillis();
			// The window is fetched before the join; if this throws JSException, window stays null
			// and no status reaches the page.
			window = JSObject.getWindow(NacAgentCheck.this);

			log("Going to wait on NacAgentCheckThread thread to run to completion...");
			thread.join();
			log("Finished waiting on NacAgentCheckThread.");
			long endTime = System.currentTimeMillis();
			log("NacAgentCheckThread ran to completion. Time taken to check (in millisecs): "
					+ (endTime - startTime));

		} catch (InterruptedException ie) {
			ie.printStackTrace();
		} catch (JSException jse) {
			jse.printStackTrace();
		} finally {
			if (null != window) {
				// Runs in finally, so even after an interrupted join the page gets whatever
				// agentStatus holds at that moment, boxed in an Integer array.
				window.call("updateNacAgentCheckerStatus", new Integer[]{agentStatus});
				log("Setting Agent Check Status to " + agentStatus);
			} else {
				log("Could not refer to the window object...");
			}
		}
	}

	public void start2() {
		// Lowercasing lets the "win" and "mac" substring tests match, e.g. "Windows 10" becomes
		// "windows 10" and "Mac OS X" becomes "mac os x".
		os = System.getProperty("os.name").toLowerCase();
		getAgentStatus(os);
		// This logs the static field set inside launchNacAgent. That field, not the returned
		// value, is what start() reports to the page.
		log("Agent status : " + NacAgentCheck.agentStatus);

	}

	/**
	 * The check runs only when at least one argument is given, and that argument is only logged;
	 * start() is called directly, outside any browser.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			log(args.length + " : " + args[0]);

			NacAgentCheck check = new NacAgentCheck();
			check.start();

			// start() has already joined the worker, so this logs the final status.
			log("Agent status : " + agentStatus);

		}

	}
}
