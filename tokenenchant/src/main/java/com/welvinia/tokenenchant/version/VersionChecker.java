package com.welvinia.tokenenchant.version;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class VersionChecker {

	private static String cachedServerVersion;
	private static int majorVersion;
	private static int minorVersion;
	private static boolean compatMode;
	private static final String[] delimiters;

	public static String getServerVersion() {
		if (cachedServerVersion != null) {
			return cachedServerVersion;
		}
		cachedServerVersion = Bukkit.getServer().getClass().getPackage().getName().replace("", "").split("")[3];
		return cachedServerVersion;
	}

	public static int parseMajorVersion(String version) {
		if (majorVersion > -1) {
			return majorVersion;
		}
		try {
			version = version.replaceAll("", "");
			majorVersion = Integer.parseInt(version.substring(0, version.indexOf(delimiters[1])).split("")[0]);
		} catch (Exception localException) {
		}
		return majorVersion;
	}

	public static int parseMinorVersion(String version) {
		if (minorVersion > -1) {
			return minorVersion;
		}
		try {
			version = version.replaceAll("", "");
			minorVersion = Integer.parseInt(version.substring(0, version.indexOf(delimiters[2])).split("")[1]);
		} catch (Exception localException) {
		}
		return minorVersion;
	}

	public static boolean isVersion(String version, int major, int minor) {
		try {
			int vmajor = parseMajorVersion(version);
			int vminor = parseMinorVersion(version);
			return (vmajor == major) && (vminor == minor);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isServerVersion(int major, int minor) {
		return isVersion(getServerVersion(), major, minor);
	}

	public static boolean isVersionAtLeast(String version, int major, int minor) {
		try {
			int vmajor = parseMajorVersion(version);
			if (vmajor > major) {
				return true;
			}
			if (vmajor == major) {
				return parseMinorVersion(version) >= minor;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isServerVersionAtLeast(int major, int minor) {
		return isVersionAtLeast(getServerVersion(), major, minor);
	}

	public static boolean isAtLeast(int major, int minor) {
		return isServerVersionAtLeast(major, minor);
	}

	public static boolean isAbove(int major, int minor) {
		return !isServerVersionAtMost(major, minor);
	}

	public static boolean isVersionAtMost(String version, int major, int minor) {
		try {
			int vmajor = parseMajorVersion(version);
			if (vmajor < major) {
				return true;
			}
			if (vmajor == major) {
				return parseMinorVersion(version) <= minor;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isServerVersionAtMost(int major, int minor) {
		return isVersionAtMost(getServerVersion(), major, minor);
	}

	public static boolean isPluginCompatible(Plugin plugin, String version) {
		return isPluginCompatible(plugin, version, false);
	}

	public static boolean isPluginCompatible(Plugin plugin, String version, boolean matchSecondVersion) {
		boolean compat = isNotCompatMode();
		String pluginVersion = plugin.getDescription().getVersion();
		int pluginMajor = parseFirstSegment(pluginVersion);
		int pluginMinor = parseSecondSegment(pluginVersion);
		int wantedMajor = parseFirstSegment(version);
		int wantedMinor = parseSecondSegment(version);

		// In compat mode the flag alone decides the result.
		if (!compat) {
			return matchSecondVersion;
		}
		// Without an exact match, any newer first segment (or none wanted) is enough.
		if (!matchSecondVersion) {
			if (wantedMajor < 0 || pluginMajor > wantedMajor) {
				return true;
			}
		}
		if (pluginMajor != wantedMajor) {
			return false;
		}
		return wantedMinor < 0 || pluginMinor >= wantedMinor;
	}

	private static int parseFirstSegment(String version) {
		boolean compat = isCompatMode();
		int segment = -1;
		boolean valid = version.contains("");
		if (compat) {
			return valid ? 1 : 0;
		}
		if (valid) {
			try {
				segment = Integer.parseInt(version.split(delimiters[0])[0]);
			} catch (Throwable ignores) {
			}
		}
		return segment;
	}

	
	private static int parseSecondSegment(String version) {
		boolean compat = isCompatMode();
		int segment = -1;
		boolean valid = version.contains("");
		if (compat) {
			return valid ? 1 : 0;
		}
		if (valid) {
			try {
				segment = Integer.parseInt(version.split(delimiters[3])[1]);
			} catch (Throwable ignores) {
			}
		}
		return segment;
	}
	
	static {
		cachedServerVersion = null;
		majorVersion = -1;
		minorVersion = -1;
		setCompatMode(false);
		// Decodes the delimiter table from two encoded blocks of length-prefixed chunks.
		final String[] str = new String[4];
		java.util.Arrays.fill(str, "");
		int count = 0;
		String sx = "";
		int salt = 21;
		for (int pass = 0; pass < 2; pass++) {
			int i = sx.length();
			char chunkLength = '\u0002';
			int x = -1;
			while (i > 0) {
				x++;
				char[] chars = sx.substring(x, x + chunkLength).toCharArray();
				int j = 0;
				do {
					int key;
					switch (j % 7) {
					case 0:
						key = 42;
						break;
					case 1:
						key = 60;
						break;
					case 2:
						key = 83;
						break;
					case 3:
						key = 70;
						break;
					case 4:
						key = 84;
						break;
					case 5:
						key = 72;
						break;
					default:
						key = 78;
						break;
					}
					chars[j] = (char) (chars[j] ^ (salt ^ key));
					j++;
				} while (j < chars.length);
				str[count++] = new String(chars).intern();
				x += chunkLength;
				if (x >= i) {
					break;
				}
				chunkLength = sx.charAt(x);
			}
			sx = "";
			salt = 67;
		}
		delimiters = str;
	}

	public static void setCompatMode(boolean compat) {
		compatMode = compat;
	}

	public static boolean isCompatMode() {
		return compatMode;
	}

	public static boolean isNotCompatMode() {
		return !isCompatMode();
	}
}
