/*
 * Tests NacAgentCheck: start reporting the status through a page call, main with no arguments,
 * detection when no install location is found, and the process check on a Mac path. agentStatus is
 * static, so tests set it first to see whether a call overwrites it. os.name and System.out are
 * swapped only inside try blocks, and the finally blocks put them back.
 */
package BelteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import BelteNix.NacAgentCheck.AgentStatusEnum;

class NacAgentCheckTest {

	@Test
	void startHandsTheWorkersStatusToThePage() {
		NacAgentCheck applet = new NacAgentCheck();
		// Set to UNKNOWN first so the printed status can only come from the run itself.
		NacAgentCheck.agentStatus = AgentStatusEnum.UNKNOWN.agentState();
		String os = System.getProperty("os.name");
		PrintStream out = System.out;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// no agent at the fixed macOS location here
		System.setProperty("os.name", "Mac OS X");
		// JSObject.call prints the page call as text, so capturing standard output lets the test
		// read updateNacAgentCheckerStatus(1).
		System.setOut(new PrintStream(page, true));
		try {
			applet.start();
		} finally {
			System.setOut(out);
			System.setProperty("os.name", os);
		}
		assertTrue(page.toString().contains("updateNacAgentCheckerStatus(1)"), page.toString());
	}

	@Test
	void mainWithoutArgumentsDoesNotFail() {
		NacAgentCheck.main(new String[0]);
	}

	@Test
	void agentIsNotInstalledWhereNoLocationIsFound() {
		NacAgentCheck.agentStatus = AgentStatusEnum.RUNNING.agentState();
		assertEquals(AgentStatusEnum.NOT_INSTALLED, NacAgentCheck.getAgentStatus("linux"));
		// The linux check returns NOT_INSTALLED without storing it, so the RUNNING value set above
		// survives; the windows check below does store its result.
		assertEquals(AgentStatusEnum.RUNNING.agentState(), NacAgentCheck.agentStatus);

		// no reg command on this machine
		assertEquals("", NacAgentCheck.readRegistry("HKCU\\Software", "Location"));
		assertEquals(AgentStatusEnum.NOT_INSTALLED, NacAgentCheck.getAgentStatus("windows 10"));
		assertEquals(AgentStatusEnum.NOT_INSTALLED.agentState(), NacAgentCheck.agentStatus);
	}

	@Test
	void macAgentRunsWhileAProcessHoldsItsLocation(@TempDir File dir) throws Exception {
		File agent = new File(dir, "CCAAgent.app");
		FileWriter script = new FileWriter(agent);
		script.write("while :; do sleep 1; done\n");
		script.close();
		// Running the file with sh keeps a live process whose command line holds the agent path.
		Process process = new ProcessBuilder("sh", agent.getPath()).start();
		try {
			assertTrue(NacAgentCheck.isAgentRunning("mac os x", agent.getPath()));
		} finally {
			process.destroy();
			// Waiting for the process to exit makes sure it is gone before the second check
			// expects false.
			process.waitFor();
		}
		assertFalse(NacAgentCheck.isAgentRunning("mac os x", agent.getPath()));
	}
}
