/*
 * Drives an agent install from a web page. start() runs start2() on a worker thread. start2()
 * reads the applet parameters, derives the server host from the url parameter, picks a locale
 * transform code and prepares a temp directory. It then hands off by OS and para_agent to one of
 * five Setup methods. Each Setup method fetches files with downloadFile, optionally checked
 * against a SHA-256 hex string, unpacks them where needed, checks a signature through
 * VerifyFileSignatureJava, and runs the installer as a child process, waiting for it to exit.
 * Progress and outcome are reported only through the static status field, which the steps
 * overwrite as they go; start2 ignores the Setup methods' return values, and the instance fields
 * it fills (url, para_ssip, para_mst) must be set before the Setup calls read or rewrite them.
 */
package BelteNix;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Applet that downloads, verifies and launches the agent installers.
 */
public class BelteNix_2 extends Applet {
	// downloader program status flag

	public static volatile int status = 0;

	/**
	 * Set by start2 when url ends with "auth"; the Setup methods then rebuild the download URL
	 * from url's prefix instead of using url as given.
	 */
	public boolean oldserver = false;

	/**
	 * Filled from the url parameter in start2; SetupWebAgentDownloader and SetupNacAgentDownloader
	 * rewrite it in place on legacy servers.
	 */
	public String url = "";

	/**
	 * Also read from the "url" parameter and used unchanged as the Mac agent tarball URL, so
	 * legacy rewrites of url do not reach it.
	 */
	public String macurl = "";

	/**
	 * Optional postureurl parameter; when non-null, ExecuteDownloader appends it after /PURL in
	 * the non-NSP argument string.
	 */
	public String postureUrl = null;

    /**
     * Passed after /UK to the web agent downloader; start2 stops with status -1 if it is missing
     * and no spw_profile is given.
     */
    public String para_userkey = "";

	/**
	 * Read from the para_ssip parameter but then replaced in start2 by the host derived from url,
	 * so the value sent after /CAS is that host.
	 */
	public String para_ssip = "";

	/**
	 * Holds the OpenModeHost parameter; SetupNacAgentDownloader rewrites it into the form
	 * OPENMODEHOST="..." with empty quotes when absent.
	 */
	public String para_OpenModeHost = "";

	public String version = System.getProperty("java.version");

	public String vendor = System.getProperty("java.vendor");

	/**
	 * Chooses the setup in start2. A value containing "nativespprofile" picks an NSP setup, one
	 * starting with "nacagent" picks the NAC agent, and anything else picks the web agent. It
	 * defaults to "webagent" when spw_profile is absent.
	 */
	public String para_agent = "";

	/**
	 * Set by start2 to a numeric code string chosen from the OS locale; SetupNacAgentDownloader
	 * appends ".mst" before it reaches msiexec /t.
	 */
	public String para_mst = "";

	/**
	 * Starts empty. On Windows, SetupNacAgentDownloader first appends the zip name and then
	 * replaces the whole value with the zip's full path in the temp directory.
	 */
	public String para_config = "";

    /**
     * msiexec UI switch; SetupNacAgentDownloader falls back to "/qf" when the page gives none.
     */
    public String para_cmd = "";

    /**
     * Log path passed after msiexec /L; defaults to nacagentsetup-win.log in the temp directory.
     */
    public String para_log = "";

    /**
     * Extra property for the MSI install command; SetupNacAgentDownloader supplies a default
     * launch property when the page gives none.
     */
    public String para_launch = "";

	public boolean defaultEN = false; // true when the English (default) installer is used

	// empty string to pick up default windows or linux temp directory location
	private static final String DOWNLOADER_TEMP_DIR = "";

	// MSI installer name inside the NAC agent zip
	private static final String WIN_SETUP_FILE_NAME = "nacagentsetup-win.msi";

	// Signature check non NSP string
	private static final String COMMONNAME = "Cisco Systems, Inc.";

	// Alternate signature common name, also accepted
	private static final String COMMONNAME_INFO_SEC = "Cisco Systems";

	// Signature check NSP (MAC) string
	private static final String COMMONNAMENSP = "Developer ID Application: Cisco/";

	// worker thread running start2()
	private Thread t;

	// OS and VM detection flags, refreshed in start2()
	private boolean bOsIsWindows = (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);

	private boolean bOsIsLinux = (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1);

	/**
	 * Any os.name containing "mac" routes start2 to the Mac setups; every other OS, Linux
	 * included, takes the Windows-or-script branch.
	 */
	private boolean bOsIsMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);

	private boolean bVmIsMs = (System.getProperty("java.vendor").toLowerCase().indexOf("microsoft") != -1);

	// installer constants
	private final String WINNSP = "winNSP.exe";

	/**
	 * Saved next to the downloaded NSP installer; the directory is joined to it without a
	 * separator, so that directory must already end in one.
	 */
	private final String PROFILE = "spwprofile.xml";

	/**
	 * Mac NSP tarball name; tar extracts it in the same directory to produce MACNSPAPP, the path
	 * that is signature-checked and opened.
	 */
	private final String MACNSP = "macNSP.tar.gz";

	private final String MACNSPAPP = "spw.app";

	/**
	 * Used both as the substring that enables the checksum test in downloadFile and as the scheme
	 * prefix for rebuilt legacy NAC URLs.
	 */
	private final String HttpHeader = "http://";

	/**
	 * Writes a timestamped line to standard output, the only logging channel used here.
	 */
	protected void log(String s) {
		java.util.Date date = new java.util.Date();
		System.out.println(date.toString() + " " + s);
	}

	protected String downloadFile(String fromUrl, String toFile,
			String checksum) throws java.io.IOException, Exception,
			java.io.FileNotFoundException, SecurityException {
		log("download from:" + fromUrl + "   to: " + toFile + " checksum: "
				+ checksum);
		final int MAX_READ_CHUNK = 4096;

		java.io.BufferedInputStream in = null;

		java.io.BufferedOutputStream out = null;

		java.io.File fileDest = null;

		// Becomes true only after the copy loop reaches end of stream; the checksum step below
		// runs only then.
		boolean rt = false;

		try {
			fileDest = new java.io.File(toFile);
			try {
				if (fileDest.exists()) {
					if (!fileDest.canWrite()) {
						log("download filedest error: Cannot be written");
						status = -2;
						return null;
					}

					try {
						// just make sure we can overwrite existing file
						java.io.FileOutputStream fout = new java.io.FileOutputStream(
								fileDest);

						// The probe stream is closed at once; its only job is to show that the
						// existing file can be opened for writing before it is deleted.
						fout.close();
					} catch (java.io.FileNotFoundException fnfe) {
						log("fout downloadFile FileNotFoundException: "
								+ fnfe.getMessage());
						fnfe.printStackTrace();
						status = 38;
						return null;
					} catch (Exception e) {
						log("downloadFile fout Exception: " + e.getMessage());
						e.printStackTrace();
						status = -2;
						return null;
					}
				}
			} catch (SecurityException sece) {
				log("downloadFile fileDest SecurityException: "
						+ sece.getMessage());
				sece.printStackTrace();
				status = -2;
				return null;
			}
			// Runs whether or not the file existed; delete on a missing file simply returns false.
			fileDest.delete(); // remove file for reuse

			java.net.URL UrlSrc = new java.net.URL(fromUrl);
			// Failures opening the URL are logged here and rethrown into the outer catches below,
			// which map them to status -2.
			try {
				in = new java.io.BufferedInputStream(UrlSrc.openStream());
			} catch (IOException ioe) {
				log("IOException: " + ioe.getMessage());
				log("Error attempting to download " + fromUrl);
				throw ioe;
			} catch (Exception e) {
				log("Exception: " + e.getMessage());
				log("Error attempting to download " + fromUrl);
				e.printStackTrace();
				throw e;
			}
			out = new java.io.BufferedOutputStream(
					new java.io.FileOutputStream(fileDest));

			byte[] buffer = new byte[MAX_READ_CHUNK];

			log("start downloading file -- " + fileDest.getAbsolutePath());
			// read returns -1 only at end of stream; each positive count is written exactly, so a
			// short final chunk is not padded.
			while (true) {
				int size = in.read(buffer, 0, MAX_READ_CHUNK);
				if (size == -1)
					break;
				out.write(buffer, 0, size);
			}
			log("downloaded successfully to: " + fileDest.getAbsolutePath());
			rt = true;
		} catch (SecurityException sece) {
			log("downloadFile SecurityException: " + sece.getMessage());
			sece.printStackTrace();
			log("Error attempting to download to" + toFile);
			status = -2;
		} catch (java.io.FileNotFoundException fnfe) {
			log("downloadFile FileNotFoundException: " + fnfe.getMessage());
			fnfe.printStackTrace();
			log("Error attempting to download to" + toFile);
			status = 38;
		} catch (IOException ioe) {
			log("downloadFile Exception: " + ioe.getMessage());
			ioe.printStackTrace();
			log("Error attempting to download to" + toFile);
			status = -2;
		} catch (Exception e) {
			log("downloadFile Exception: " + e.getMessage());
			e.printStackTrace();
			log("Error attempting to download to" + toFile);
			status = -2;
		} finally {
			// Closing out flushes the buffered tail of the file; this happens before the checksum
			// step below reads the file back.
			if (null != out)
				out.close();
			if (null != in)
				in.close();
		}
		if (rt) {

			String filePath = fileDest.getAbsolutePath();
			log("is http:  " + (fromUrl.indexOf(HttpHeader) != -1));
			log("filePath:" + filePath);
			if (fromUrl.indexOf(HttpHeader) != -1) {
				if (checksum == null) {
					log("ignoring checksum");
					return filePath;
				}
				if (isSha256Match(checksum, filePath)) {
					log("checksum matches");
					return filePath;
				} else {
					log("checksum does not match");
					return null;
				}
			} else {
				return filePath;
			}
		} else
			return null;
	}

	/*
	 * Extracts the zip file into toFile. Returns the MSI path on Windows, the
	 * last created directory otherwise, or null on failure.
	 */
	protected String unzipFile(String fromUrl, String toFile)
			throws java.io.IOException, Exception,
			java.io.FileNotFoundException, SecurityException {
		// rt flips to true only after every entry is written; any exception leaves it false, so
		// the method returns null.
		boolean rt = false;
		String fname = "";
		String msiPath = "";
		String newDir = toFile;
		String fileSep = "";
		String tempDir = "";

		log("unzip from:" + fromUrl + "   to: " + toFile);

		try (java.util.zip.ZipFile zfile = new java.util.zip.ZipFile(fromUrl)) {

			// Every entry's canonical path must start with this canonical folder plus a trailing
			// separator. The separator keeps a sibling directory whose name merely begins with the
			// same text from counting as inside.
			String folder = new File(toFile).getCanonicalPath() + File.separator;
			Enumeration e = zfile.entries();
			while (e.hasMoreElements()) {
				java.util.zip.ZipEntry ze = (java.util.zip.ZipEntry) e
						.nextElement();
				// An entry resolving outside the folder, for example through "../", aborts the
				// whole extraction: the IOException is caught below, status becomes -2 and null is
				// returned, while files already written stay on disk.
				if (!new File(toFile + ze.getName()).getCanonicalPath().startsWith(folder))
					throw new IOException("zip entry outside " + toFile + ": " + ze.getName());

				// Directory entries only create folders. For example, toFile "/t/" with entry
				// "agent/" gives "/t/agent/", which is cut at its last "/" to "/t/agent" and given
				// the platform separator back.
				if (ze.isDirectory()) {
					fileSep = System.getProperty("file.separator");
					newDir = toFile + ze.getName();

					newDir = newDir.substring(0, newDir.lastIndexOf("/"))
							+ fileSep;
					if (newDir == null)
						fname = "." + fileSep;
					else {
						fname = newDir;
						if (newDir.lastIndexOf(fileSep) != newDir.length() - 1)
							fname = fname + fileSep;
					}
					tempDir = fname + DOWNLOADER_TEMP_DIR;

					boolean exists = (new File(tempDir)).exists();
					if (!exists) {
						boolean success = (new File(tempDir)).mkdirs();
						if (!success) {
							tempDir = ".";
						}
					}
					continue;

				}

				// toFile must end with a separator for this path to fall inside it, as the temp
				// directory from start2 does.
				fname = toFile + ze.getName(); // fname is the filename + file
												// path

				java.io.FileOutputStream fout = new java.io.FileOutputStream(
						fname);

				// Copy loop with a 1024-byte buffer; read returns -1 at the end, and a zero-length
				// read writes nothing.
				InputStream in = zfile.getInputStream(ze);

				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) >= 0) {
					fout.write(buffer, 0, len);
				}

				in.close();
				fout.close();

				// find the *.msi path if we are on nac agent
				if (bOsIsWindows && fname.indexOf(WIN_SETUP_FILE_NAME) != -1) {
					// Only on Windows, for the entry named WIN_SETUP_FILE_NAME: the last "/" in
					// its path is replaced by the separator recorded from a directory entry. If
					// several entries match, the last one wins.
					int idx = fname.lastIndexOf("/");
					if (idx != -1 && idx != fname.length()) {
						msiPath = fname.substring(0, idx)
								+ fileSep
								+ fname.substring(idx + 1,
										fname.length());
					} else
						msiPath = fname;
				}
			}
			rt = true;
		} catch (SecurityException sece) {
			log("unzipFile SecurityException: " + sece.getMessage());
			sece.printStackTrace();
			log("Error attempting to download to" + fname);
			status = -2;
		} catch (java.io.FileNotFoundException fnfe) {
			log("unzipFile FileNotFoundException: " + fnfe.getMessage());
			fnfe.printStackTrace();
			log("Error attempting to download to" + fname);
			status = 38;
		} catch (IOException ioe) {
			log("unzipFile ioe Exception: " + ioe.getMessage());
			ioe.printStackTrace();
			log("Error attempting to download to" + fname);
			status = -2;
		} catch (Exception e) {
			log("unzipFile e Exception: " + e.getMessage());
			e.printStackTrace();
			log("Error attempting to download to" + fname);
			status = -2;
		}

		if (rt) {
			// On Windows the caller receives the MSI path, which stays "" when no entry matched;
			// elsewhere it gets the last directory entry's folder, or toFile when the zip had
			// none.
			if (bOsIsWindows)
				newDir = msiPath;
			return newDir;
		} else
			return null;
	}

	/**
	 * Verifies dldrFileName's signature and runs it, returning the child's exit code, or -3 (with
	 * status -3) when neither accepted common name validates. The web agent gets a single argument
	 * string; NSP installers get none. bIsCached appends a tab and "-cd". On Windows the file is
	 * executed directly, elsewhere through sh. If that exec throws IOException, one retry goes
	 * through cmd.exe /c; other failures are logged and rethrown.
	 */
	protected int ExecuteDownloader(String dldrFileName, String stInitialUrl,
			String para_userkey, String para_ssip, boolean bIsCached,
			boolean isNSP) throws SecurityException,
			java.io.FileNotFoundException, java.io.IOException, Exception {
		int rval = -1;

		String dnldrArgs = "";

		// No parameters for NSP agent
		if (isNSP == false) {
			// A null postureUrl drops the /PURL switch entirely, while para_userkey and para_ssip
			// are concatenated as given, so a null would become the text "null".
			dnldrArgs = " /UK "
					+ para_userkey
					+ " /CAS " + para_ssip
					+ (postureUrl != null ? " /PURL " + postureUrl : "");
		}

		if (bIsCached) {
			dnldrArgs += "\t-cd";
		}

		try // executing command
		{
			// Signature check; call validation function
			log("Checking signature of file " + dldrFileName);
			VerifyFileSignatureJava vfsJava = new VerifyFileSignatureJava();

			// Rejected only when both names fail; on rejection nothing is executed.
			if (!vfsJava.IsValid(dldrFileName, COMMONNAME)
					&& !vfsJava.IsValid(dldrFileName, COMMONNAME_INFO_SEC)) {
				log("Signature check failed on downloader: " + dldrFileName);
				status = -3;
				return -3;
			} else {
				log("File has a valid signature: " + dldrFileName);
			}

			String[] params;
			if (bOsIsWindows) {
				params = new String[] { dldrFileName, dnldrArgs };
			} else {
				params = new String[] { "sh", dldrFileName, dnldrArgs };
			}
			// Status 3 marks the launch; it stays until the caller maps the exit code.
			status = 3;
			Runtime myrun = java.lang.Runtime.getRuntime();
			// A null environment makes the child inherit this process's environment; the array
			// form keeps the file path as one argument even if it contains spaces.
			Process myprocess = myrun.exec(params, null);

			log("Exec process WebAgent:..... ");

			// Wait for the process to terminate
			rval = myprocess.waitFor();

		} catch (java.lang.SecurityException sece) {
			log("ExecuteDownloader SecurityException: " + sece.getMessage());
			sece.printStackTrace();
			throw sece;
		} catch (java.io.FileNotFoundException fnfe) {
			rval = 38;
			log("ExecuteDownloader FileNotFoundException: " + fnfe.getMessage());
			fnfe.printStackTrace();
			throw fnfe;
		} catch (IOException ioe) {
			// retry through cmd.exe
			try {
				// an argument list, so the page's params reach cmd.exe quoted
				String[] execCmd = { "cmd.exe", "/c", dldrFileName, dnldrArgs };

				// Second attempt, reached only after an IOException from the first exec, runs the
				// file through cmd.exe /c with the same argument string; a second IOException is
				// rethrown.
				Runtime myrun2 = java.lang.Runtime.getRuntime();
				Process myprocess2 = myrun2.exec(execCmd);

				log("Exec process WebAgent:..... ");

				// Wait for the process to terminate
				rval = myprocess2.waitFor();
			} catch (IOException ioe2) {
				log("ExecuteDownloader IOException: " + ioe2.getMessage());
				ioe2.printStackTrace();

				throw ioe2;
			}

		} catch (Exception e) {
			log("spawned Process Exception: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		log("ExecuteDownloader exited: " + rval);
		return rval;
	}

	protected int SetupWebAgentDownloader(String stInitialUrl,
			String dldrFileName, String tempDir, String fname, String checksum) {
		int rval = -1;
		try {
			if (bOsIsWindows) {
				if (true == oldserver) {
					url = url.substring(0, url.lastIndexOf("/"));
					url += "/auth/webagentsetup-win.exe";
				}
				// tempDir from start2 ends in a separator; the script path below adds "/" anyway,
				// which at most doubles it.
				fname = tempDir + "webagentsetup-win.exe";
			} else {
				if (true == oldserver) {
					url = url.substring(0, url.lastIndexOf("/"));
					url += "/auth/webagentsetup.sh";
				}
				fname = tempDir + "/webagentsetup.sh";
			}
			status = 2;
			log("Downloading the webagentsetup file - " + fname);
			dldrFileName = this.downloadFile(url, fname, checksum);
			// A null result means downloadFile already set status, or left it at 2 after a
			// checksum mismatch.
			if (dldrFileName != null && dldrFileName.length() != 0) {
				log("Launching the downloaded copy of the WebAgent");

				// Passes the para_userkey and para_ssip fields; the NSP flag is false, so the /UK
				// and /CAS switches are built.
				int exitVal = this.ExecuteDownloader(dldrFileName,
						stInitialUrl, para_userkey, para_ssip, false, false);
				if (exitVal == 0) {
					log("WebAgent exe success");
					status = 4;
				} else if (exitVal == 1) {
					log("WebAgent exe failure");
					status = -3;
				} else {
					log("WebAgent returns number - " + exitVal);
					status = exitVal;
				}

				return rval;
			} else {
				log("Error downloading " + url);
				return rval;
			}
		} catch (Exception e) {
			log("bDnldDnldr Exception: " + e.getMessage());
			e.printStackTrace();
			status = -1;
		}
		// If any exceptions list above, downloading of web agent failed
		log("WebAgentsetup failed");
		// Reached only after an exception; status -1 overrides whatever the failing step had set.
		status = -1;
		return rval;
	}

	/**
	 * Windows NSP path: downloads the installer, checked against checksum, then the profile, never
	 * checked, into tempDir, and runs the installer with no arguments. Either download failing
	 * sets status -2 and stops before anything runs. Exit codes map as for the web agent: 0 gives
	 * 4, 1 gives -3, others are copied. The method returns -1 on every path.
	 */
	protected int SetupNSPDownloader(String spwUrl, String profileUrl,
			String tempDir, String checksum) {
		int rval = -1;
		try {
			// Download nspWeb Agent setup file:
			String spwName = tempDir + WINNSP;
			status = 2;
			log("Downloading the winNSP file - " + spwName);
			String spw = this.downloadFile(spwUrl, spwName, checksum);
			if (spw == null || spw.length() == 0) {
				log("Error downloading " + spwUrl);
				status = -2;
				return rval;
			}

			// Download profile file:
			String profileName = tempDir + PROFILE;
			status = 2;
			log("Downloading the profile file - " + profileName);
			// The profile is fetched with a null checksum, so downloadFile skips verification; it
			// is saved as PROFILE in the same directory as the installer.
			String profile = this.downloadFile(profileUrl, profileName, null);
			if (profile == null || profile.length() == 0) {
				status = -2;
				log("Error downloading " + profileUrl);
				return rval;
			}

			log("Launching the downloaded copy of winSPW");

			// With the NSP flag true the argument string stays empty, so the null key and host are
			// never concatenated.
			int exitVal = this.ExecuteDownloader(spw, null, null, null, false,
					true);
			if (exitVal == 0) {
				log("WinNSP exe success");
				status = 4;
			} else if (exitVal == 1) {
				log("WinNSP exe failure");
				status = -3;
			} else {
				log("WinNSP returns number - " + exitVal);
				status = exitVal;
			}

			return rval;
		} catch (Exception e) {
			log("resource download Exception: " + e.getMessage());
			e.printStackTrace();
			status = -1;
		}
		// If any exceptions list above, downloading of web agent failed
		log("WinNSP failed");
		status = -1;
		return rval;
	}

	/*
	 * Runs the NAC agent MSI, first applying the locale transform unless the
	 * English installer is used. Returns the installer's exit code, or -3 if
	 * the signature check fails.
	 */
	protected int ExecuteNacAgentDownloader(String dldrFileName, String stInitialUrl, String para_mst, String para_cmd, String para_launch, String para_log, String para_OpenModeHost,  boolean bIsCached) throws SecurityException, java.io.FileNotFoundException, java.io.IOException, Exception {
		int rval = -1;

        try { // executing command
            // The English path has no transform step and runs only the install. Every other locale
            // first advertises with its .mst file and installs only if that step exits 0.
            if (defaultEN) {
                // With the defaults this gives " /qf", the default launch property,
                // OPENMODEHOST="", then " /L " and the log path in the temp directory.
                String dnldrArgs = " " + para_cmd + " " + para_launch + " " + para_OpenModeHost + " /L " + para_log;

                if (bIsCached) {
                    dnldrArgs += "\t-cd";
                }

                // Signature check; call validation function
                log("Checking signature of file " + dldrFileName);
                VerifyFileSignatureJava vfsJava = new VerifyFileSignatureJava();

                // The signature check comes before any msiexec run; on failure the method returns
                // -3 without launching anything.
                if (!vfsJava.IsValid(dldrFileName, COMMONNAME) && !vfsJava.IsValid(dldrFileName, COMMONNAME_INFO_SEC)) {
                    log("Signature check failed on downloader: " + dldrFileName);
                    status = -3;
                    return -3;
                } else {
                    log("File has a valid signature: " + dldrFileName);
                }

                // Msi executable command
                String execMsiCmd = "";

                // Parameters for the non-Windows script
                String[] params = {};

                // Non-Windows runs the script through sh.
                if (bOsIsWindows) {
                    // The Windows command is one string; Runtime.exec(String) splits it at
                    // whitespace, so each switch reaches msiexec as a separate argument.
                    execMsiCmd = "msiexec /i " + dldrFileName + dnldrArgs;
                } else {
                    // Elsewhere the same switches go to sh as a single argument after the file
                    // path.
                    params = new String[] { "sh", dldrFileName, dnldrArgs };
                }

                log("ExecuteNacDownloader exec msi CMD=" + execMsiCmd);

                Runtime myrun = java.lang.Runtime.getRuntime();

                Process myprocess;

                if (bOsIsWindows) {
                    myprocess = myrun.exec(execMsiCmd);
                } else {
                    myprocess = myrun.exec(params, null);
                }

                log("Exec process NAC Agent MSI:..... ");

                // Wait for the MSI process to terminate
                rval = myprocess.waitFor();

            } else {
                // Cisco Agent MST command line
                String dnldrArgsMst = " /t " + para_mst + " /L " + para_log;

                if (bIsCached) {
                    dnldrArgsMst += "\t-cd";
                }

                // Signature check; call validation function
                log("Checking signature of file " + dldrFileName);
                VerifyFileSignatureJava vfsJava = new VerifyFileSignatureJava();

                if (!vfsJava.IsValid(dldrFileName, COMMONNAME) && !vfsJava.IsValid(dldrFileName, COMMONNAME_INFO_SEC)) {
                    log("Signature check failed on downloader: " + dldrFileName);
                    status = -3;
                    return -3;
                } else {
                    log("File has a valid signature: " + dldrFileName);
                }

                // Mst executable command
                // Parameters for the non-Windows script
                String[] paramsMst = {};
                String execMstCmd = "";

                // Non-Windows runs the script through sh.
                if (bOsIsWindows) {
                    // msiexec /j advertises the package with the transform named after /t, with no
                    // UI because of /qn; only an exit code of 0 lets the install below run.
                    execMstCmd = "msiexec /qn /j " + dldrFileName + dnldrArgsMst;
                } else {
                    paramsMst = new String[] { "sh", dldrFileName, dnldrArgsMst };
                }

                log("ExecuteNacDownloader exec mst CMD=" + execMstCmd);
                // Status 3 is set only on this non-English path; the English path leaves the
                // caller's status unchanged.
                status = 3;
                Runtime myrunMst = java.lang.Runtime.getRuntime();

                Process myprocessMst;

                if (bOsIsWindows) {
                    myprocessMst = myrunMst.exec(execMstCmd);
                } else {
                    myprocessMst = myrunMst.exec(paramsMst, null);
                }

                log("Exec process NacAgent MST..... ");

                // Wait for the process to terminate
                rval = myprocessMst.waitFor();
                log("ExecuteNacDownloader returns: " + rval);

                // stop if the transform step failed
                if (rval != 0) {
                    return rval;
                }
                // The install reuses the file whose signature was checked above and builds the
                // same command as the English path.
                log("Start launching MSI... ");
                // Cisco Agent MSI command line
                String dnldrArgs = " " + para_cmd + " " + para_launch + " " + para_OpenModeHost + " /L " +
                        para_log;

                if (bIsCached) {
                    dnldrArgs += "\t-cd";
                }

                // Msi executable command
                String execMsiCmd = "";
                // Parameters for the non-Windows script
                String[] params = {};
                // Non-Windows runs the script through sh.
                if (bOsIsWindows) {
                    execMsiCmd = "msiexec /i " + dldrFileName + dnldrArgs;
                } else {
                    params = new String[] { "sh", dldrFileName, dnldrArgs };
                }

                log("ExecuteNacDownloader exec msi CMD=" + execMsiCmd);
                final Runtime myrun = java.lang.Runtime.getRuntime();
                Process myprocess;
                if (bOsIsWindows) {
                    myprocess = myrun.exec(execMsiCmd);
                } else {
                    myprocess = myrun.exec(params, null);
                }
                log("Exec process NAC Agent MSI:..... ");
                // Wait for the MSI process to terminate
                rval = myprocess.waitFor();
            }

        }
        catch (java.lang.SecurityException sece) {
            log("ExecuteNacDownloader SecurityException: " + sece.getMessage());
            sece.printStackTrace();
            throw sece;
        } catch (java.io.FileNotFoundException fnfe) {
            rval = 38;
            log("ExecuteNacDownloader FileNotFoundException: " + fnfe.getMessage());
            fnfe.printStackTrace();
            throw fnfe;
        } catch (IOException ioe) {
            log("ExecuteNacDownloader IOException: " + ioe.getMessage());
            ioe.printStackTrace();

            throw ioe;
        }

        catch (Exception e) {
            log("spawned Process Exception: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
        log("ExecuteNacDownloader exited: " + rval);
        return rval;
    }

	/**
	 * Reads the installer parameters, substituting defaults, then downloads the agent: a zip on
	 * Windows, a script elsewhere. On Windows it unzips the file to find the MSI, then hands
	 * everything to ExecuteNacAgentDownloader. para_launch and para_OpenModeHost are read again
	 * from the page, replacing what start2 stored. Exit codes map 0 to status 4 and 1 to -3, and
	 * others are copied. The return value stays 0, and any exception sets status -1.
	 */
	protected int SetupNacAgentDownloader(String stInitialUrl,
			String dldrFileName, String tempDir, String fname, String checksum) {
		// Used only on legacy servers, where the Windows zip is fetched over plain http from port
		// 80 under this path.
		final String DownloadPath = ":80/perfigo_download/CCAA/";
		final String HttpsHeader = "https://";
		int rval = 0;
		int pos = 0;
		try {

			  // Obtain the installer parameters
            para_cmd = this.getParameter("para_cmd");
            para_launch = this.getParameter("para_launch");
            para_log = this.getParameter("para_log");
            para_OpenModeHost = this.getParameter("OpenModeHost");
            // Each parameter falls back to a default when null or empty; "".equals(null) is false,
            // so a null safely reaches the second test.
            if ("".equals(para_cmd) || para_cmd == null) {
                para_cmd = "/qf";
                log("proceed nac agent install mode  " + para_cmd);
            }
            if ("".equals(para_launch) || para_launch == null) {
                para_launch = "LAUNCHCCA=1";
                log("proceed nac agent install launch option mode  " + para_launch);
            }
            if ("".equals(para_log) || para_log == null) {
                para_log = tempDir + "nacagentsetup-win.log";
                log("create nac agent installation log file as " + para_log);

            }

            if ("".equals(para_OpenModeHost) || para_OpenModeHost == null) {
                log("no secure remote host provided, open mode disabled or older server");
                // Both branches set the property, so the MSI always receives OPENMODEHOST
                // explicitly, empty when no host is given.
                para_OpenModeHost = "OPENMODEHOST=\"\"";
            } else {
                log("secure remote host provided as " + para_OpenModeHost + ". open mode enabled");
                para_OpenModeHost = "OPENMODEHOST=\"" + para_OpenModeHost + "\"";
            }

            if (bOsIsWindows) {
                para_config += "nacagentsetup-win.zip";
                if (true == oldserver) {

                    pos = url.indexOf(HttpsHeader) + HttpsHeader.length();

                    url = HttpHeader + url.substring(pos, url.lastIndexOf("/"))
                            + DownloadPath + para_config;
                }
                fname = tempDir + para_config;

                // Painful, have to unzip the file to this folder
                para_config = fname;
            } else {

                if (true == oldserver) {
                    url = url.substring(0, url.lastIndexOf("/"));
                    url += "/auth/nacagentsetup.sh";
                }
                fname = tempDir + "/nacagentsetup.sh";
            }
            status = 2;

            log("Downloading the zip file - " + fname);
            // The second legacy rewrite cuts at the last "/" and re-adds the same file name, so
            // the URL built above comes out unchanged; the script URL likewise ends as
            // ".../auth/nacagentsetup.sh".
            if (bOsIsWindows) {
                final String zipFileName = "nacagentsetup-win.zip";
                if (true == oldserver) {
                    url = url.substring(0, url.lastIndexOf("/"));
                    url += "/" + zipFileName;
                }
                fname = tempDir + zipFileName;
            } else {
                if (true == oldserver) {
                    url = url.substring(0, url.lastIndexOf("/"));
                    url += "/nacagentsetup.sh";
                }
                fname = tempDir + "/nacagentsetup.sh";
            }

            dldrFileName = this.downloadFile(url, fname, checksum);
            if (dldrFileName == null || dldrFileName.length() == 0) {
                log("Error downloading " + url);
                status = -2;
                return rval;
            } else if (bOsIsWindows) {
                // Unzips next to the zip; the returned MSI path replaces tempDir and becomes the
                // file passed to msiexec. An empty string, meaning no MSI entry, still passes this
                // null check.
                tempDir = this.unzipFile(fname, tempDir);
                if (tempDir == null) {
                    log("Error - unzipFile() fails. " + fname + " could be damaged or not a zip file.");
                    status = -2;
                    return rval;
                } else {
                    dldrFileName = tempDir;
                }
            }

            // Turns start2's locale code into a transform file name, for example "1031" into
            // "1031.mst".
            para_mst = para_mst + ".mst";
            log("Launching the downloaded copy of the NacAgent Windows msi");
            int exitVal =   this.ExecuteNacAgentDownloader(dldrFileName,
                    stInitialUrl, para_mst, para_cmd, para_launch, para_log, para_OpenModeHost, false);
			if (exitVal == 0) {
                log("NACAgent exe success");
                status = 4;
            } else if (exitVal == 1) {
                log("NACAgent exe failure");
                status = -3;
            } else {
                log("NACAgent returns number - " + exitVal);
                status = exitVal;
            }

			return rval;
		} catch (Exception e) {
			log("bDnldDnldr Exception: " + e.getMessage());
			e.printStackTrace();
			status = -1;
		}
		// If any exceptions list above, downloading of web agent failed
		log("NACAgentsetup failed");
		status = -1;

		return rval;
	}

	// builds "2.<major>.<minor>" from the os.version property
	private String getMacOSVersion() {
		String os = System.getProperty("os.version");
		StringBuffer osVersion = new StringBuffer();
		osVersion.append("2.");

		// Example: "10.15.7" splits into 10, 15 and 7 and yields "2.10.15". A version with no dot
		// has no fragments[1] and throws, which the caller's catch turns into status -1.
		String[] fragments = os.split("\\.");
		osVersion.append(fragments[0]);
		osVersion.append(".");
		osVersion.append(fragments[1]);
		return osVersion.toString();
	}

	/**
	 * Mac agent path: downloads the tarball into fname, removes any earlier extracted package and
	 * untars. It writes setting.xml when a discovery host is given, checks the package signature,
	 * then opens the package and waits for the installer to exit. Success is judged only by
	 * whether the fixed status file exists afterwards: present gives status 4, absent gives -5.
	 * The normal path returns open's exit code; a failed signature returns -1.
	 */
	protected int SetupMacAgentDownloader(String stInitialMacUrl,
			String dldrFileName,
			String tempDir,
			String fname,
			String checksum) {

		int rval = 0;
		try {

			// fname from start2 ends in a separator, so the download path fname + "/" + name and
			// src = fname + name refer to the same file despite the doubled slash.
			String macAgentName = "CCAAgent_MacOSX.tar.gz";
			String macAgentPkg = "CCAAgent.pkg";

			// download the file
			dldrFileName = this.downloadFile(stInitialMacUrl,
					fname + "/" + macAgentName,
					checksum);

			if (dldrFileName == null || dldrFileName.length() == 0) {
				log("Error downloading " + url);
				status = -2;
				return rval;
			}

			Runtime myrunpkg = java.lang.Runtime.getRuntime();
			Process myprocess;

			String src = fname + macAgentName;
			String dest = fname + macAgentPkg;

			// remove previously extracted package
			String command = "rm -rf " + dest;
			log("cleanup ... : " + command);
			// rm -rf runs before extraction so leftovers from an earlier package are cleared
			// before the signature check; its exit code is stored but not tested.
			myprocess = myrunpkg.exec(command);
			rval = myprocess.waitFor();

			// extract the package into fname
			command = "tar -zxf " + src + " -C " + fname;

			log("extracting ... : " + command);
			// tar's exit code lands in rval but is not tested; the signature check on dest is the
			// next gate.
			myprocess = myrunpkg.exec(command);

			// Wait for the process to terminate
			rval = myprocess.waitFor();
			log("extract command: done");

			// write setting.xml with the discovery host
			String para_OpenModeHost = this
					.getParameter("OpenModeHost");

			// setting.xml is written only for a non-empty OpenModeHost, with the host text
			// inserted into the XML as given.
			if (para_OpenModeHost != null && !"".equals(para_OpenModeHost)) {

				String filecreated = fname + "/" + "setting.xml";
				java.io.File f;
				log("create file: " + filecreated);
				f = new java.io.File(filecreated);
				if (!f.exists()) {
					// FileOutputStream would create or truncate the file by itself; this only adds
					// a log line when the file is new.
					f.createNewFile();
					log("create file done: " + filecreated);

				}

				java.io.FileOutputStream fout = new java.io.FileOutputStream(
						filecreated);

				java.io.PrintStream ps = new java.io.PrintStream(fout);
				ps.println("<?xml version=\"1.0\" ?><cfg><DiscoveryHost>"
						+ para_OpenModeHost + "</DiscoveryHost></cfg>");

				fout.close();

			}

			// Signature check; call validation function
			log("Checking signature of file " + dest);
			VerifyFileSignatureJava vfsJava = new VerifyFileSignatureJava();
			if (!vfsJava.IsValid(dest, COMMONNAME)
					&& !vfsJava.IsValid(dest, COMMONNAME_INFO_SEC)) {
				log("Signature check failed on downloader: " + dest);
				status = -3;
				return -1;
			} else {
				log("File has a valid signature: " + dest);
			}

			// Deleted before launch so that only a file created during this install can count as
			// success.
			final String statusFileStr = "/opt/cisco/nac/status";
			File statusFile = new File(statusFileStr);
			if (statusFile.exists()) {
				statusFile.delete();
			}

			// launch the installer and wait for it
			String installer = "open -W " + dest;
			// open -W waits until the opened application quits, so the waitFor below covers the
			// whole installer session.
			myprocess = myrunpkg.exec(installer);
			log("installation ...: " + installer);

			// Wait for installation to terminate
			rval = myprocess.waitFor();
			log("installation done ");

			if (statusFile.exists()) {
				log("MAC agent installation success");
				status = 4;

			} else {
				log("MAC agent installation failed/cancelled");
				status = -5;
			}
			return rval;

		} catch (java.lang.SecurityException sece) {
			log("ExecuteNacDownloader SecurityException: " + sece.getMessage());
			sece.printStackTrace();
			status = -1;
		} catch (java.io.FileNotFoundException fnfe) {
			rval = 38;
			log("ExecuteNacDownloader FileNotFoundException: "
					+ fnfe.getMessage());
			fnfe.printStackTrace();
			status = -1;
		} catch (IOException ioe) {
			log("ExecuteNacDownloader IOException: " + ioe.getMessage());
			ioe.printStackTrace();
			status = -1;
		}

		catch (Exception e) {
			log("spawned Process Exception: " + e.getMessage());
			e.printStackTrace();
			status = -1;
		}
		log("MACAgentsetup failed");
		// Reached after any caught exception; status ends at -1 whichever catch ran.
		status = -1;
		return rval;
	}

	/**
	 * Mac NSP path: downloads the NSP tarball, checked against checksum, and a profile whose URL
	 * gains "&osversion=" plus getMacOSVersion(). It untars next to them and requires the app to
	 * validate against the NSP common name, then opens it and waits. The outcome is read from a
	 * status file in tempDir. start2 calls it with the separator-terminated fname as tempDir.
	 */
	protected int SetupMacNSPDownloader(String spwUrl,
			String profileUrl,
			String tempDir,
			String checksum) {

		int rval = 0;
		try {

			log("setupMacNSPDownload");

			// download the file
			String spwName = tempDir + "/" + MACNSP;
			status = 2;

			log("Downloading the MacNSP file - " + spwName);
			String spw = this.downloadFile(spwUrl, spwName, checksum);
			if (spw == null || spw.length() == 0) {
				log("Error downloading " + spwUrl);
				status = -2;
				return rval;
			}

			// Download profile file:
			String profileName = tempDir + PROFILE;

			status = 2;
			log("Downloading the profile file - " + tempDir);
			// Example: on macOS 10.15.7 the profile URL gains "&osversion=2.10.15"; this rewritten
			// URL is downloaded without a checksum.
			profileUrl = profileUrl + "&" + "osversion=" + this.getMacOSVersion();
			log("Downloading the profile file url- " + profileUrl);
			String profile = this.downloadFile(profileUrl, profileName, null);
			if (profile == null || profile.length() == 0) {
				status = -2;
				log("Error downloading " + profileUrl);
				return rval;
			}

			status = 3;
			Runtime myrunpkg = java.lang.Runtime.getRuntime();
			Process myprocess;
			String dest = tempDir + "/" + MACNSPAPP;

			// remove already installed pkg
			String command = "rm -rf " + dest;
			log("cleanup ... : " + command);
			myprocess = myrunpkg.exec(command);
			rval = myprocess.waitFor();

			// untar
			command = "tar -zxf " + spwName + " -C " + tempDir;

			log("extracting ... : " + command);
			myprocess = myrunpkg.exec(command);

			// Wait for the process to terminate
			rval = myprocess.waitFor();
			log("extract command: done");

			// Signature check; call validation function
			log("Checking signature of file " + dest);
			VerifyFileSignatureJava vfsJava = new VerifyFileSignatureJava();
			// Only the NSP common name is accepted here, whereas the other installers accept
			// either of two names.
			if (!vfsJava.IsValid(dest, COMMONNAMENSP)) {
				log("Signature check failed on downloader: " + dest);
				status = -3;
				return -1;
			} else {
				log("File has a valid signature: " + dest);
			}

			// Deleted before launch; if the installer leaves no file, the default below decides
			// the result.
			final String statusFileStr = tempDir + "/" + "status";

			File statusFile = new File(statusFileStr);
			if (statusFile.exists()) {
				statusFile.delete();
			}

			// launch the installer and wait for it
			String installer = "open -W " + dest;

			myprocess = myrunpkg.exec(installer);
			log("installation ...: " + installer);

			// Wait for installation to terminate
			rval = myprocess.waitFor();
			log("installation done ");

			// last character of the status file is the exit code
			char nspExitStatus = '2';

			// If the file is missing, the initial '2' stands and the run counts as cancelled
			// (status 5), not failed.
			if (statusFile.exists()) {
				java.io.FileInputStream fis = new java.io.FileInputStream(statusFile);
				log("filePath to check status of SPW:" + statusFileStr);

				int nread = 0;
				// Reads byte by byte and keeps only the last byte; for example, contents "30"
				// leave '0'.
				while ((nread = fis.read()) != -1) {
					nspExitStatus = (char) nread;
				}
				fis.close();
			}

			// '0' gives status 4, '2' or '5' gives 5, and any other final byte gives -5.
			if (nspExitStatus == '0') {
				log("MAC NSP agent installation success");
				status = 4;
			} else if (nspExitStatus == '2'
					|| nspExitStatus == '5') {
				log("MAC NSP agent installation cancelled by user");
				status = 5;
			} else {
				log("MAC NSP agent installation failed");
				status = -5;
			}
			return rval;

		} catch (java.lang.SecurityException sece) {
			log("ExecuteNacDownloader SecurityException: " + sece.getMessage());
			sece.printStackTrace();
			status = -1;
		} catch (java.io.FileNotFoundException fnfe) {
			rval = 38;
			log("ExecuteNacDownloader FileNotFoundException: "
					+ fnfe.getMessage());
			fnfe.printStackTrace();
			status = -1;
		} catch (IOException ioe) {
			log("ExecuteNacDownloader IOException: " + ioe.getMessage());
			ioe.printStackTrace();
			status = -1;
		}

		catch (Exception e) {
			log("spawned Process Exception: " + e.getMessage());
			e.printStackTrace();
			status = -1;
		}
		log("MACAgentsetup failed");
		status = -1;
		return rval;
	}

	/**
	 * Hashes the file with SHA-256 in 1 KB reads and compares the lowercase hex digest to sha
	 * ignoring case, so either case of input matches. Errors such as an unreadable file propagate
	 * out of downloadFile to its caller.
	 */
	private boolean isSha256Match(String sha, String filePath) throws Exception {

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		java.io.FileInputStream fis = new java.io.FileInputStream(filePath);
		log("filePath to check checksum:" + filePath);

		byte[] dataBytes = new byte[1024];

		int nread = 0;
		while ((nread = fis.read(dataBytes)) != -1) {
			md.update(dataBytes, 0, nread);
		}
		fis.close();
		byte[] mdbytes = md.digest();

		// convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps exactly two. Byte 0x0a
			// gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff", then "ff".
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		log("checksum of file " + filePath + " is: " + sb.toString());
		// sha must be non-null; downloadFile returns early for a null checksum before calling
		// here.
		if (sha.equalsIgnoreCase(sb.toString()))
			return true;
		else
			return false;
	}

	/**
	 * Runs start2 on a new thread so the applet's start() returns at once; each call to start()
	 * launches another worker and replaces t.
	 */
	@Override
    public void start() {
        t = new Thread(new Runnable() {
            public void run() {
                start2();
            }
        });
        t.start();
    }

	// ********************
	// Main Program
	// ********************
	public void start2() {

		// update the global variables

		bOsIsWindows = (System.getProperty("os.name").toLowerCase()
				.indexOf("windows") != -1);
		bOsIsLinux = (System.getProperty("os.name").toLowerCase()
				.indexOf("linux") != -1);
		bOsIsMac = (System.getProperty("os.name").toLowerCase()
				.indexOf("mac") != -1);
		bVmIsMs = (System.getProperty("java.vendor").toLowerCase()
				.indexOf("microsoft") != -1);

		Locale osDefLocale = java.util.Locale.getDefault();

		// Tests are case-sensitive substring matches on Locale.toString(), tried in order, so the
		// first hit wins. "en" is tried first, and "ca_ES" skips the "es" test because "ES" is
		// uppercase, then matches "ca" later.
		String osLocaleStr = osDefLocale.toString();

		log("current os locale is " + osLocaleStr);

		log("Java Applet Version = 4.9.5.1");
        // Reset on each run; only the "en" branch and the unsupported fallback set it true, which
        // makes ExecuteNacAgentDownloader skip the transform step.
        defaultEN = false;

		// pick the MST transform (Windows LCID) for the OS locale
		if (osLocaleStr.indexOf("en") != -1) {
			log("current locale is EN.\n");
			para_mst = "1033";
            defaultEN = true;
		} else if (osLocaleStr.indexOf("de") != -1) {
			log("current locale is de_DE.\n");
			para_mst = "1031";
		} else if (osLocaleStr.indexOf("it") != -1) {
			log("current locale is Italy.\n");
			para_mst = "1040";
		} else if (osLocaleStr.indexOf("ru") != -1) {
			log("current locale is Russia.\n");
			para_mst = "1049";
		} else if (osLocaleStr.indexOf("fi") != -1) {
			log("current locale is Finnish.\n");
			para_mst = "1035";
		} else if (osLocaleStr.indexOf("cs") != -1) {
			log("current locale is Czech.\n");
			para_mst = "1029";
		} else if (osLocaleStr.indexOf("no") != -1 || osLocaleStr.indexOf("nb") != -1) {
			log("current locale is Norwegian.\n");
			para_mst = "1044";
		} else if (osLocaleStr.indexOf("es") != -1) {
			log("current locale is Spanish.\n");
            para_mst = "1034";
		} else if (osLocaleStr.indexOf("da") != -1) {
			log("current locale is Danish - Denmark.\n");
            para_mst = "1030";
		} else if (osLocaleStr.indexOf("fr") != -1) {
			// A "CA" region gets its own code; "FR" and any other French region share one.
			if (osLocaleStr.indexOf("FR") != -1) {
				log("current locale is FR.\n");
				para_mst = "1036";
			} else if (osLocaleStr.indexOf("CA") != -1) {
				log("current locale is CA.\n");
				para_mst = "3084";
			} else {
				log("current locale is" + osLocaleStr + "\n");
				para_mst = "1036";
			}
		} else if (osLocaleStr.indexOf("sv") != -1) {
			log("current locale is Swedish.\n");
            para_mst = "1053";
		} else if (osLocaleStr.indexOf("tr") != -1) {
			log("current locale is Turkish.\n");
            para_mst = "1055";
		} else if (osLocaleStr.indexOf("sr") != -1) {
			// All three Serbian cases assign the same code.
			if (osLocaleStr.indexOf("Cyrl-CS") != -1) {
				log("current locale is Serbia,Cyrillic.\n");
				para_mst = "3098";
			} else if (osLocaleStr.indexOf("Latn-CS") != -1) {
				log("current locale is Serbia, Latin.\n");
				para_mst = "3098";
			} else {
				log("current locale is Serbia.\n");
				para_mst = "3098";
			}
		} else if (osLocaleStr.indexOf("ca") != -1) {
			log("current locale is Catalan.\n");
            para_mst = "1027";
		} else if (osLocaleStr.indexOf("nl") != -1) {
			log("current locale is Dutch - Netherland.\n");
            para_mst = "1043";
		} else if (osLocaleStr.indexOf("pt") != -1) {
            if (osLocaleStr.indexOf("BR") != -1) {
                log("current locale is Potuguese Brazilian.\n");
                para_mst = "1046";
            } else if (osLocaleStr.indexOf("PT") != -1) {
                log("current locale is Potuguese Potuguese.\n");
                para_mst = "2070";
            } else {
                log("current locale is Potuguese Potuguese.\n");
                para_mst = "2070";
            }
		} else if (osLocaleStr.indexOf("el") != -1) {
			log("current locale is Greece.\n");
            para_mst = "1032";
		} else if (osLocaleStr.indexOf("ja") != -1) {
			log("current locale is Japan.\n");
            para_mst = "1041";
		} else if (osLocaleStr.indexOf("ko") != -1) {
			log("current locale is Korea.\n");
            para_mst = "1042";
		} else if (osLocaleStr.indexOf("zh") != -1) {
			// Only "TW" gets a separate code; CN, HK and every other Chinese region share one.
			if (osLocaleStr.indexOf("CN") != -1) {
				log("current locale is CN.\n");
				para_mst = "2052";
			} else if (osLocaleStr.indexOf("TW") != -1) {
				log("current locale is TW.\n");
				para_mst = "1028";
			} else if (osLocaleStr.indexOf("HK") != -1) {
				log("current locale is CN.\n");
				para_mst = "2052";
			} else {
				log("current locale is CN.\n");
				para_mst = "2052";
			}
		} else if (osLocaleStr.indexOf("hu") != -1) {
			log("current locale is Hungarian.\n");
            para_mst = "1038";
		} else if (osLocaleStr.indexOf("pl") != -1) {
			log("current locale is Polish.\n");
            para_mst = "1045";
		} else {
			log("OS locale not supported. Use EN as locale.\n");
			para_mst = "1033";
            defaultEN = true;
		}
		log("proceed nac agent mst file as " + para_mst + ".mst");

		// Status 1 marks that the page parameters are about to be read.
		status = 1;

		// url and macurl both come from the "url" parameter; only url is later rewritten for
		// legacy servers.
		url = this.getParameter("url");
		macurl = this.getParameter("url");
		postureUrl = this.getParameter("postureurl");

		para_userkey = this.getParameter("para_userkey");
		para_ssip = this.getParameter("para_ssip");
		para_agent = this.getParameter("para_agent");
		this.para_launch = this
				.getParameter("para_launch");
		this.para_OpenModeHost = this
				.getParameter("OpenModeHost");

		String spwUrl = this.getParameter("spw_url");
		String spwProfileUrl = this
				.getParameter("spw_profile");
		String para_checksum = this
				.getParameter("para_checksum");

		// The user key and host checks, and the para_agent default, apply only when no spw_profile
		// is given.
		if ("".equals(spwProfileUrl) || spwProfileUrl == null) {
			if ("".equals(para_userkey) || para_userkey == null) {
				log("cannot proceed without para_userkey:" + para_userkey);
				status = -1;
				return;
			}

			if ("".equals(para_ssip) || para_ssip == null) {
				log("cannot proceed without para_ssip:" + para_ssip);
				status = -1;
				return;
			}

			if ("".equals(para_agent) || para_agent == null) {
				para_agent = "webagent"; // default to webagent
				log("proceed agent as " + para_agent);
			}

		}

		// determines legacy or not for certdomain, default to auth
		final String authUrl = "auth";

		// A url ending in "auth" marks a legacy server and switches the Setup methods to building
		// download URLs from its prefix.
		if (url.endsWith(authUrl)) {
			log("speaking with legacy server");
			oldserver = true;
		}

		// certdomain is the host part of the url, without port
		String certdomain = "";
		final String urlHeader = "://";
		int offset_pos = url.indexOf(urlHeader);

		offset_pos = offset_pos + urlHeader.length();

		if (true == oldserver) {
			certdomain = url.substring(offset_pos, url.lastIndexOf("/"));
		} else {
			certdomain = url.substring(offset_pos);
			certdomain = certdomain.substring(0, certdomain.indexOf("/"));
			log("certdomain with possible port= " + certdomain);
			if (certdomain.lastIndexOf(":") != -1) {
				certdomain = certdomain.substring(0, certdomain.lastIndexOf(":"));
			}
		}

		// The derived host replaces the para_ssip parameter, so ExecuteDownloader's /CAS switch
		// gets the host from url.
		para_ssip = certdomain;

		log("certdomain= " + certdomain);

		String stInitialUrl, stInitialMacUrl;
		stInitialUrl = url;
		stInitialMacUrl = macurl;

		// ********************
		// Download Web Agent file
		// ********************
		log("InitialUrl is " + stInitialUrl);

		// Create a temporary directory to store the downloaded web agent copy
		// in, if one doesn't exist
		String parentDir = "";

		String fileSep = "";

		String dldrFileName = "";

		String tempDir = ""; // for downloadDir

		String fname = "";

		// Get the temporary file directory of the current platform
		try {
			// may be null
			parentDir = System.getProperty("java.io.tmpdir");

			fileSep = System.getProperty("file.separator");

			// Ensures a trailing separator: "/tmp" becomes "/tmp/", a value already ending in one
			// is kept, and with no property "./" is used.
			if (parentDir == null) {
				fname = "." + fileSep;
			} else {
				fname = parentDir;
				if (parentDir.lastIndexOf(fileSep) != parentDir.length() - 1)
					fname = fname + fileSep;
			}

			tempDir = fname + DOWNLOADER_TEMP_DIR;

			boolean exists = (new File(tempDir)).exists();
			if (!exists) {
				// If mkdirs fails, tempDir becomes "." with no trailing separator while fname
				// keeps the original path; the Mac setups receive fname.
				boolean success = (new File(tempDir)).mkdirs();
				if (!success) {
					tempDir = ".";
				}
				log("tempDir=:" + tempDir + " - File or directory does not exist");
			}

		} catch (java.lang.SecurityException sece) {
			status = -1;
			log("Dir SecurityException: " + sece.getMessage());
			sece.printStackTrace();
			return;
		} catch (Exception e) {
			status = -1;
			log("Dir Exception: " + e.getMessage());
			e.printStackTrace();
			return;
		}

		// shunting Web Agent Setup and to NSP and Mac Agent Setup process
		boolean bDnldDnldr = true;
		if (bDnldDnldr == true) {

			// Mac OS names go to the Mac setups; everything else takes the other branch, where the
			// Windows flag picks file names and commands.
			if (bOsIsMac) {

				if (para_agent.toLowerCase().indexOf(
						"nativespprofile") != -1) {
					log("SetupMacNSPDownloader ...");
					// Missing SPW URLs end the run here without changing status, which stays at 1.
					if (spwUrl == null || spwUrl.length() == 0
							|| spwProfileUrl == null
							|| spwProfileUrl.length() == 0) {
						return;
					}
					// fname, the separator-terminated temp directory, is passed as the directory
					// instead of tempDir.
					this.SetupMacNSPDownloader(spwUrl, spwProfileUrl, fname,
							para_checksum);
				} else {
					log("SetupMacAgentDownloader ...");
					// An empty or missing url ends the run with status left at 1.
					if (macurl == null || macurl.length() == 0)
						return;
					this.SetupMacAgentDownloader(stInitialMacUrl, dldrFileName,
							tempDir, fname, para_checksum);
				}
			}

			else {
				// webAgent starts ...
				if (para_agent
						.toLowerCase()
						.indexOf("nativespprofile") != -1) {
					log("SetupWinNSPDownloader ...");
					if (spwUrl == null || spwUrl.length() == 0
							|| spwProfileUrl == null
							|| spwProfileUrl.length() == 0) {
						return;
					}
					SetupNSPDownloader(spwUrl, spwProfileUrl, tempDir,
							para_checksum);
				} else if (para_agent.toLowerCase().indexOf("nacagent") != 0)  {
					log("SetupWebAgentDownloader ...");
					SetupWebAgentDownloader(stInitialUrl, dldrFileName, tempDir,
							fname, para_checksum);
				} else {
					log("SetupNacAgentDownloader ...");
					SetupNacAgentDownloader(stInitialUrl, dldrFileName, tempDir, fname,
							para_checksum);
				}
			}
		}

	} // start
} // class
