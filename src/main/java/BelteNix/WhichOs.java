/*
 * Reports the host OS from the os.name property, read once at class load by case-insensitive
 * substring match.
 */
package BelteNix;

public class WhichOs {
	
	public static boolean isOsWindows()
	{
		return bOsIsWindows;
	}

	public static boolean isOsLinux()
	{
		return bOsIsLinux;
	}
	
	public static boolean isOsMac()
	{
		return bOsIsMac;
	}
	
	private static boolean bOsIsWindows = (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);
	private static boolean bOsIsLinux = (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1);
	/**
	 * Each flag is computed independently, and all stay false on an unrecognised system.
	 */
	private static boolean bOsIsMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);

}
