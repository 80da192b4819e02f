package unnamed;

/**
 * This class checks the property "sw_platform" (a group of devices).
 */

final public class PlatformChecker
{
	/**
	 * Returns true if the device's property "sw_platform" is "S60".
	 */
	public static final boolean isS60Platform(PlatformInfo info)
	{
		boolean isS60 = false;

		if(info != null) {
			String platform;
			// The match is case-insensitive, so "s60" also counts. A null info or a missing key
			// gives false.
			if(null != (platform = info.info.get("sw_platform")) && platform.toLowerCase().equals("S60".toLowerCase()))
				isS60 = true;
		}
		return isS60;
	}
}
