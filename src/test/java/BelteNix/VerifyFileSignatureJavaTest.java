/*
 * On Linux, VerifyFileSignatureJava.IsValid returns false for an existing empty file, whatever
 * signer name is given.
 */
package BelteNix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyFileSignatureJavaTest {

	@Test
	void linuxRefusesEveryFile(@TempDir File dir) throws Exception {
		File installer = new File(dir, "webagentsetup.sh");
		assertTrue(installer.createNewFile());
		// Guards the assumption that the test runs on Linux, so on another system the test fails
		// here instead of checking a different branch.
		assertTrue(WhichOs.isOsLinux());
		assertFalse(new VerifyFileSignatureJava().IsValid(installer.getPath(), "Any Signer"));
	}
}
