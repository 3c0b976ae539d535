/*
 * Runs BelteNix_2's download and install work end to end against a local HTTP server and checks
 * what it leaves behind. Each test puts response bodies into served, keyed by path, and calls
 * start2 with the page params. It then checks the static BelteNix_2.status, the files written
 * under tmp and the request log. Every assert reads the status from the most recent start2,
 * because status is static and shared across runs. setProperty records each property's value from
 * before the test, and restore puts those values back along with the default locale, so an os.name
 * override does not carry into a later test.
 */
package BelteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import browser.AppletHost;

class BelteNix_2Test {
	@TempDir
	File dir;

	private File tmp;
	private HttpServer server;
	/**
	 * Looked up by request path only, so any query string is ignored; a path with no entry gets a
	 * 404 with no body.
	 */
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * Holds the full request URI, query included, in arrival order, so tests can check what was
	 * fetched and in what order, or that nothing was fetched.
	 */
	private final List<String> requested = new ArrayList<String>();
	/**
	 * Only the first value recorded for each name is kept, so restore brings back the value from
	 * before the test even when a property is set twice.
	 */
	private final Map<String, String> saved = new HashMap<String, String>();
	private final Locale locale = Locale.getDefault();

	@BeforeEach
	void serve() throws IOException {
		// Port 0 lets the system pick a free port; url reads the real port back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().toString());
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		tmp = new File(dir, "tmp");
		assertTrue(tmp.mkdir());
		// The applet writes its downloads under java.io.tmpdir, so pointing it at tmp lets tests
		// read them back, and JUnit deletes them with dir.
		setProperty("java.io.tmpdir", tmp.getPath());
	}

	@AfterEach
	void restore() {
		server.stop(0);
		for (Map.Entry<String, String> property : saved.entrySet()) {
			System.setProperty(property.getKey(), property.getValue());
		}
		Locale.setDefault(locale);
	}

	private void setProperty(String name, String value) {
		if (!saved.containsKey(name)) {
			saved.put(name, System.getProperty(name));
		}
		System.setProperty(name, value);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the applet's work as its host would, with name, value pairs for the page's params. */
	private BelteNix_2 start2(String... params) {
		Map<String, String> page = new HashMap<String, String>();
		// Params are read in name, value pairs: ("url", "u", "para_ssip", "H") gives url=u and
		// para_ssip=H; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			page.put(params[i], params[i + 1]);
		}
		BelteNix_2 applet = new BelteNix_2();
		applet.setStub(new AppletHost(page));
		// The status is asserted as soon as this returns, so the tests need start2 to finish its
		// work on the calling thread.
		applet.start2();
		return applet;
	}

	/**
	 * Produces the lowercase hex digest in the form para_checksum expects; for example, a digest
	 * byte 0x0a becomes "0a".
	 */
	private static String sha256(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private byte[] tarball(String folder) throws Exception {
		File source = new File(dir, "source");
		assertTrue(new File(source, folder).mkdirs());
		Files.write(new File(source, folder + "/Info.plist").toPath(), "app".getBytes());
		File tarball = new File(dir, folder + ".tar.gz");
		// The -C option makes the archive entries start at the folder name, for example
		// CCAAgent.pkg/Info.plist, with no path from source in front.
		Process tar = new ProcessBuilder("tar", "-zcf", tarball.getPath(), "-C", source.getPath(), folder).start();
		// A nonzero exit from tar fails the test before any bytes are served.
		assertEquals(0, tar.waitFor());
		return Files.readAllBytes(tarball.toPath());
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	void webAgentIsDownloadedCheckedAndRefusedAtTheSignature() throws Exception {
		byte[] setup = "echo installed\n".getBytes();
		served.put("/webagentsetup.sh", setup);

		BelteNix_2 applet = start2("url", url("/webagentsetup.sh"), "para_userkey", "KEY",
				"para_ssip", "HOST", "para_checksum", sha256(setup));
		// -3 is the status reached when the downloaded bytes match para_checksum.
		assertEquals(-3, BelteNix_2.status);
		assertEquals("echo installed\n", read(new File(tmp, "webagentsetup.sh")));
		// para_ssip ends up as the host of the download url, not the "HOST" value passed in the
		// params.
		assertEquals("127.0.0.1", applet.para_ssip);

		// Same download, but the checksum is of different bytes, and the run ends with status 2
		// instead.
		start2("url", url("/webagentsetup.sh"), "para_userkey", "KEY", "para_ssip", "HOST",
				"para_checksum", sha256("other".getBytes()));
		assertEquals(2, BelteNix_2.status);
	}

	@Test
	void nacAgentZipIsUnzippedAndItsMsiRefused() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		// The directory entry goes in before the file so the folder exists when the archive is
		// unpacked.
		entries.putNextEntry(new ZipEntry("nacagent/"));
		entries.putNextEntry(new ZipEntry("nacagent/nacagentsetup-win.msi"));
		entries.write("msi".getBytes());
		entries.close();
		served.put("/nacagentsetup-win.zip", zip.toByteArray());
		// On Windows the applet fetches the zip; the test at nacAgentScriptOffWindows shows that
		// the same para_agent fetches a .sh script off Windows.
		setProperty("os.name", "Windows 10");

		start2("url", url("/nacagentsetup-win.zip"), "para_userkey", "KEY", "para_ssip", "HOST",
				"para_agent", "nacagent", "para_checksum", sha256(zip.toByteArray()));
		assertEquals(-3, BelteNix_2.status);
		// The zip stays in tmp next to its unpacked msi.
		assertTrue(new File(tmp, "nacagentsetup-win.zip").exists());
		assertEquals("msi", read(new File(tmp, "nacagent/nacagentsetup-win.msi")));
	}

	@Test
	void supplicantWizardAndProfileAreDownloadedAndRefused() throws Exception {
		byte[] wizard = "exe".getBytes();
		served.put("/winNSP.exe", wizard);
		served.put("/spwprofile.xml", "<profile/>".getBytes());

		// With url at the root, the files come from spw_url and spw_profile; the checksum covers
		// only the wizard bytes.
		start2("url", url("/"), "para_agent", "nativespprofile", "spw_url", url("/winNSP.exe"),
				"spw_profile", url("/spwprofile.xml"), "para_checksum", sha256(wizard));
		assertEquals(-3, BelteNix_2.status);
		assertEquals("exe", read(new File(tmp, "winNSP.exe")));
		assertEquals("<profile/>", read(new File(tmp, "spwprofile.xml")));
	}

	@Test
	void macAgentTarballIsUnpackedWithItsSettingsAndRefused() throws Exception {
		byte[] agent = tarball("CCAAgent.pkg");
		served.put("/CCAAgent_MacOSX.tar.gz", agent);
		setProperty("os.name", "Mac OS X");

		start2("url", url("/CCAAgent_MacOSX.tar.gz"), "para_userkey", "KEY", "para_ssip", "HOST",
				"OpenModeHost", "nac.example", "para_checksum", sha256(agent));
		assertEquals(-3, BelteNix_2.status);
		assertEquals("app", read(new File(tmp, "CCAAgent.pkg/Info.plist")));
		// setting.xml is written next to the unpacked package and carries the OpenModeHost value
		// as its DiscoveryHost.
		assertTrue(read(new File(tmp, "setting.xml")).contains("<DiscoveryHost>nac.example</DiscoveryHost>"));
	}

	@Test
	void macWizardTarballIsUnpackedWithItsProfileAndRefused() throws Exception {
		byte[] wizard = tarball("spw.app");
		served.put("/macNSP.tar.gz", wizard);
		served.put("/spwprofile.xml", "<profile/>".getBytes());
		setProperty("os.name", "Mac OS X");

		start2("url", url("/"), "para_agent", "nativespprofile", "spw_url", url("/macNSP.tar.gz"),
				"spw_profile", url("/spwprofile.xml?user=KEY"), "para_checksum", sha256(wizard));
		assertEquals(-3, BelteNix_2.status);
		assertEquals("app", read(new File(tmp, "spw.app/Info.plist")));
		assertEquals("<profile/>", read(new File(tmp, "spwprofile.xml")));
		// The second request is the profile, fetched after the wizard; the applet adds &osversion=
		// after the existing query string, with a value starting "2.".
		assertTrue(requested.get(1).startsWith("/spwprofile.xml?user=KEY&osversion=2."), requested.toString());
	}

	@Test
	void missingUserKeyOrServerStopsBeforeAnyDownload() {
		// Each run leaves out one of para_userkey and para_ssip, and either one missing gives -1.
		start2("url", url("/webagentsetup.sh"), "para_ssip", "HOST");
		assertEquals(-1, BelteNix_2.status);
		start2("url", url("/webagentsetup.sh"), "para_userkey", "KEY");
		assertEquals(-1, BelteNix_2.status);
		// An empty request log shows the run stopped before any download.
		assertEquals(0, requested.size());
	}

	@Test
	void serverUrlChoosesWhereTheWebAgentComesFrom() throws Exception {
		byte[] setup = "echo installed\n".getBytes();
		served.put("/auth/webagentsetup.sh", setup);

		start2("url", url("/auth"), "para_userkey", "KEY", "para_ssip", "HOST",
				"para_checksum", sha256(setup));
		// The url param /auth is used as a base, and the file name is added after a slash.
		assertEquals("[/auth/webagentsetup.sh]", requested.toString());
		assertEquals(-3, BelteNix_2.status);
	}

	@Test
	void nacAgentScriptOffWindowsIsDownloadedAndRefused() throws Exception {
		byte[] setup = "echo installed\n".getBytes();
		served.put("/auth/nacagentsetup.sh", setup);

		start2("url", url("/auth"), "para_userkey", "KEY", "para_ssip", "HOST",
				"para_agent", "nacagent", "para_checksum", sha256(setup));
		assertEquals("[/auth/nacagentsetup.sh]", requested.toString());
		assertEquals(-3, BelteNix_2.status);
		assertEquals("echo installed\n", read(new File(tmp, "nacagentsetup.sh")));
	}

	@Test
	void localePicksTheInstallerTransform() {
		// Each pair is a locale and the para_mst value it should give; ar_SA is the only case
		// where defaultEN is expected to be true.
		String[][] cases = { { "de_DE", "1031" }, { "fr_CA", "3084" }, { "el_GR", "1032" }, { "sr_RS", "3098" },
				{ "ar_SA", "1033" } };
		for (String[] locale : cases) {
			// Splits, for example, "fr_CA" into the language "fr" and the country "CA".
			Locale.setDefault(new Locale(locale[0].substring(0, 2), locale[0].substring(3)));
			BelteNix_2 applet = start2();
			assertEquals(locale[1], applet.para_mst, locale[0]);
			assertEquals("ar_SA".equals(locale[0]), applet.defaultEN, locale[0]);
		}
	}
}
