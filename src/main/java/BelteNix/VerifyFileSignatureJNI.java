package BelteNix;

/**
 * Implemented by the native jniverify library, which must be loaded before IsValid is called.
 */
class VerifyFileSignatureJNI {
	/* Is signed with this common name*/
	public native boolean IsValid(String strPath, String strCommonName);
}
