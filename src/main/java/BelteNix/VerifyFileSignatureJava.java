package BelteNix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VerifyFileSignatureJava {
	
	/**
	 * Returns false on systems other than Windows, Linux or Mac. Linux paths and Mac ".sh" paths
	 * also return false; all other paths go to the native check.
	 */
	public boolean IsValid(String strPath, String strCommonName) throws IllegalArgumentException, FileNotFoundException {
		boolean bProprietaryVerification = false;
		if(WhichOs.isOsWindows()) {
			bProprietaryVerification = false;
		} else if (WhichOs.isOsLinux()) {
			bProprietaryVerification = true;
		} else if (WhichOs.isOsMac()) {
			/* Only shell scripts are verified .sh */
			final String strBashPostfix = ".sh";
			if(strPath.endsWith(strBashPostfix)) {
				bProprietaryVerification = true;
			} else {
				bProprietaryVerification = false;
			}
		} else {
			JavaLogger.log("No signature checking on this OS");
			return false;
		}
		
		/* Proprietary verification is not supported, so it always fails */
		if(bProprietaryVerification) {
			return false;
		} else {
			return IsValidJNI(strPath, strCommonName);
		}
	}
	
	/**
	 * A failed extraction or load returns false rather than throwing.
	 */
	public boolean IsValidJNI(String strPath, String strCommonName) {
		try {
			loadLib(JNIVERIFY);
		} catch(Exception ignore) {
			JavaLogger.log("loadLib Exception " + ignore);
			return false;
		}

		VerifyFileSignatureJNI vfsJNI = new VerifyFileSignatureJNI();
		return vfsJNI.IsValid(strPath, strCommonName);		
	}
	
	private void loadLib(String name) throws IOException
	{
		String strRes = null;
		String strTemp = null;
		
		// Other systems load nothing; IsValid returns false on Linux before reaching this.
		if(WhichOs.isOsWindows()) {
			name += ".dll";
		} else if (WhichOs.isOsMac()) {
			name += ".so";
		} else {
			/* Nothing to load on other systems */
			return;
		}
		
		// The leading slash resolves from the classpath root, e.g. "/BelteNix/jniverify.dll".
		strRes = "/BelteNix/" + name;
		/* Prefix the temp file name with a timestamp */
		Calendar now = Calendar.getInstance();
		// createTempFile adds a random part and makes the file only if no such file exists yet.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmssS");
		strTemp = formatter.format(now.getTime());
		
		/* Copy the bundled library to the temp dir and load it from there */
		File fileOut = File.createTempFile(strTemp, name);
		try (InputStream in = getClass().getResourceAsStream(strRes);
				OutputStream out = new FileOutputStream(fileOut)) {
			byte[] buf = new byte[1024];
			int length = 0;
			// read returns -1 only at end of stream, so every byte is copied.
			while ((length = in.read(buf)) >= 0) {
				out.write(buf, 0, length);
			}
		}
		System.load(fileOut.getAbsolutePath());
	}

	private String m_strCatalog = null;
	private static final String JNIVERIFY = "jniverify";
}
