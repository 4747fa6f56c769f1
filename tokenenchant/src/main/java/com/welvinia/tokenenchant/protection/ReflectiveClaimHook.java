/*
 * Answers build and access checks for a claim plug-in found by name, reaching its classes only
 * through reflection. register adds the hook to the shared set only when that plug-in is enabled.
 * The first check resolves a claim class, its Location constructor and a static lookup method, and
 * caches them in static fields. Each check builds a claim for the location and allows the action
 * only when the lookup returns null. Class and method names come from a table built in the static
 * initializer; owner, member and region queries return empty lists.
 */
package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.CoreSettings;

class ReflectiveClaimHook extends ProtectionHook {


	@Override
	boolean register(Set<ProtectionHook> list) {
		boolean found = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[4]);
		// The contains test keeps a repeated register call from adding the hook twice, yet the
		// result still reports whether the plug-in is enabled.
		if (found && ! list.contains(this)) {
			list.add(this);
		}
		return found;
	}


	/**
	 * Set after the first attempt whether or not the lookups succeeded, so a failed lookup is
	 * never retried and leaves the cached members null.
	 */
	private static boolean initialized;
	private static Class claimClass;
	private static Constructor claimConstructor;
	private static Class apiClass;
	private static Method claimMethod;

	private static void initReflection() {
		if (initialized) return;
		try {
			claimClass = Class.forName(lookupNames[3]);
			claimConstructor = claimClass.getConstructor(Location.class);

			apiClass = Class.forName(lookupNames[1]);
			// The method is looked up with the claim class as its only parameter type, so it must
			// be declared with exactly that type.
			claimMethod = apiClass.getMethod(lookupNames[0], claimClass);
		} catch (Exception e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		initialized = true;
	}


	@Override
	String getPluginName() {
		return lookupNames[2];
	}

	@Override
	boolean canBuild(Player player, Location loc, int id, byte data) {
		// Delegates so that building and the separate checkBuild entry point share one claim test.
		return checkBuild(player, loc, id, data);
	}

	@Override
	boolean checkBuild(Player player, Location loc, int id, byte data) {
		initReflection();
		try {
			Object claim = claimConstructor.newInstance(loc);
			// The method is static, hence the null target; a null answer means no claim covers the
			// spot and building is allowed, and any other answer denies.
			return claimMethod.invoke(null, claim) == null;

		} catch (Exception | Error e) {
			// Catching Error as well as Exception covers linkage failures from the other plug-in;
			// every failure falls through to false, so the check denies.
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	boolean canAccess(Player player, Location loc) {
		initReflection();
		try {
			Object claim = claimConstructor.newInstance(loc);
			// Uses the same claim test as checkBuild and ignores the player.
			return claimMethod.invoke(null, claim) == null;

		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	List<Chunk> getChunks(Location loc, boolean trust) {
		List<Chunk> results = new ArrayList<>();
		// Only the chunk holding the location is reported, whatever trust is.
		results.add(loc.getChunk());
		return results;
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
	List<UUID> getMembersAt(Location loc) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getRegionsOf(Player player) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMembersByName(String player) {
		return new ArrayList<>();
	}

	private static final String[] lookupNames;

	static {
		// Every slot starts non-null, so a slot that no blob fills is never null.
		String[] names = new String[5];
		java.util.Arrays.fill(names, "");
		// unpack returns the next free index, so the second blob continues after the first blob's
		// entries, with its own first length and key.
		int count = unpack(names, 0, "", 14, 16);
		unpack(names, count, "", 33, 14);
		lookupNames = names;
		// Forces the reflection lookups to run on the first check.
		initialized = false;
	}

	// Each blob holds entries prefixed by their length; the first entry's length is passed in.
	private static int unpack(String[] out, int count, String blob, int firstLength, int key) {
		int length = firstLength;
		int pos = 0;
		while (blob.length() > 0) {
			out[count++] = decode(blob.substring(pos, pos + length), key);
			pos += length;
			if (pos >= blob.length()) {
				return count;
			}
			// After the first entry, each entry's length is the char code stored just before it.
			// With firstLength 3, chars 0 to 2 form an entry and char 3 gives the next length n,
			// covering chars 4 to 3+n.
			length = blob.charAt(pos);
			pos++;
		}
		// Reached only when the blob has no chars, leaving count unchanged.
		return count;
	}

	private static String decode(String text, int key) {
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int salt;
			// The salt cycles through seven values by position, so position 7 reuses position 0's
			// salt. For key 16 at position 0 the mask is 16^117 = 101.
			switch (i % 7) {
				case 0:
					salt = 117;
					break;
				case 1:
					salt = 89;
					break;
				case 2:
					salt = 117;
					break;
				case 3:
					salt = 78;
					break;
				case 4:
					salt = 20;
					break;
				case 5:
					salt = 101;
					break;
				default:
					salt = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ salt));
			i++;
		} while (i < chars.length);
		// Interning makes equal decoded names share one instance.
		return new String(chars).intern();
	}
}
