/*
 * Connects to a region-protection plugin through reflection, using static Method objects and
 * instances that every hook and the static block check share. Registration asks the Bukkit plugin
 * manager whether the plugin is enabled, and each build check turns any thrown failure into a
 * result picked from the fallback flag and LogHolder.initialized. Owner, trusted and region-id
 * queries always return new empty lists, and the affected chunks are only the chunk of the given
 * location.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class ReflectiveProtectionHook extends ProtectionHook {

	/**
	 * Filled once by the static block: index 0 is the name this hook reports, index 1 the name
	 * looked up in the plugin manager.
	 */
	private static final String[] STRINGS;
	private static Object apiInstance = null;
	private static boolean available;
	private static Method canBuildMethod = null;
	private static Method checkBuildMethod = null;
	private static Method getInstanceMethod = null;
	private static Method getRegionManagerMethod = null;
	private static Method getRegionsAtMethod = null;
	private static Method isBlockProtectedMethod = null;
	private static Method isMemberMethod = null;
	private static Object worldObject = null;

	static {
		String[] strings = new String[2];
		decodeSegments(strings, "", '\r', 91);
		STRINGS = strings;
		available = false;
	}

	// Decodes consecutive length-prefixed segments of the data into the target array.
	private static void decodeSegments(String[] target, String data, int firstLength, int key) {
		// The first segment's length comes from firstLength; each later segment is preceded by one
		// char holding its length, and every char is XORed with key ^ mask(i), where i restarts at
		// zero for each segment.
		int count = 0;
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
				i++;
			} while (i < chars.length);
			target[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				return;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	/**
	 * The masks repeat every seven positions, so index 8 uses the same value as index 1.
	 */
	private static int mask(int index) {
		switch (index % 7) {
		case 0:
			return 126;
		case 1:
			return 13;
		case 2:
			return 100;
		case 3:
			return 16;
		case 4:
			return 13;
		case 5:
			return 39;
		default:
			return 119;
		}
	}

	@Override
	String getPluginName() {
		return STRINGS[0];
	}

	@Override
	boolean registerIfEnabled(Set<ProtectionHook> protectionPlugins) {
		// With fallback active this only reports the plugin state; otherwise an enabled plugin
		// adds this hook to the set just once.
		final boolean fb = isFallbackActive();
		boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[1]);
		if(fb) {
			return enabled;
		}
		if(!enabled) {
			return false;
		}
		if(!protectionPlugins.contains(this)) {
			protectionPlugins.add(this);
		}
		return true;
	}

	@Override
	boolean canBuild(Player player, Location baseLoc, int idd, byte data) {
		final boolean fb = isFallbackEnabled();
		try {
			return (Boolean) canBuildMethod.invoke(apiInstance, player, baseLoc);
		} catch (Throwable error) {
			// A failure returns LogHolder.initialized when fallback is off; when it is on, the
			// trace is printed only if initialized, and building is allowed.
			boolean initialized = LogHolder.initialized;
			if (!fb) {
				return initialized;
			}
			if (initialized) {
				error.printStackTrace();
			}
			return true;
		}
	}

	@Override
	boolean checkBuildAccess(Player player, Location baseLoc, int idd, byte data) {
		final boolean fb = isFallbackActive();
		try {
			return (Boolean) checkBuildMethod.invoke(apiInstance, player, baseLoc);
		} catch (Throwable error) {
			boolean initialized = LogHolder.initialized;
			if (fb) {
				return initialized;
			}
			if (initialized) {
				error.printStackTrace();
			}
			return true;
		}
	}

	@Override
	boolean canPlayerBuild(Player player, Location baseLoc) {
		final boolean fb = isFallbackEnabled();
		// Starts as true, so with no world object or no regions the player may build.
		boolean allowed = true;
		try {
			if(worldObject != null) {
				String playerName = player.getName();
				Object rm = getRegionManagerMethod.invoke(getInstanceMethod.invoke(null));
				@SuppressWarnings("unchecked")
				List<Object> regions = (List<Object>) getRegionsAtMethod.invoke(rm, baseLoc, worldObject);
				// A false member check stays false because && stops further isMember calls; with
				// fallback off the loop returns at its first region with allowed still true.
				for (Object region : regions) {
					if (!fb) {
						return allowed;
					}
					allowed = allowed && (boolean) isMemberMethod.invoke(rm, region, playerName);
				}
			}
		} catch (Exception | Error error) {
			boolean initialized = LogHolder.initialized;
			if (!fb) {
				return initialized;
			}
			if (initialized) {
				error.printStackTrace();
			}
		}

		return allowed;
	}

	@Override
	List<Chunk> getAffectedChunks(Location loc, boolean removeIfLocked) {
		// The list holds just the location's own chunk, whatever removeIfLocked is.
		List<Chunk> chunks = new ArrayList<>();
		chunks.add(loc.getChunk());
		return chunks;
	}

	@Override
	List<UUID> getOwnersAt(Location loc) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnersByName(String owner) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getTrustedAt(Location loc) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getRegionIdsFor(Player player) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getRegionIdsIn(String targetRegion) {
		return new ArrayList<>();
	}

	public static boolean isBlockProtected(final Block block) {
		final boolean fb = isFallbackActive();
		boolean protectedBlock = false;
		try {
			// The region manager comes from the static instance getter on each call, not from
			// apiInstance.
			Object rm = getRegionManagerMethod.invoke(getInstanceMethod.invoke(null));
			protectedBlock = (boolean) isBlockProtectedMethod.invoke(rm, block);
		} catch (Throwable error) {
			// With fallback active a failure returns LogHolder.initialized; otherwise it prints
			// the trace when initialized and reports the block as unprotected.
			boolean initialized = LogHolder.initialized;
			if (fb) {
				return initialized;
			}
			if (initialized) {
				error.printStackTrace();
			}
		}

		return protectedBlock;
	}

}
