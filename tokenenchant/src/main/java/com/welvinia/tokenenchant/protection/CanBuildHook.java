/*
 * Asks another protection plugin, through reflection, whether a player may build or reach a
 * location, so the shared ProtectionHook checks can use it. Plugin, class, field and method names
 * come from lookupNames, filled once in the static initializer by unpack and decode. Ownership and
 * membership queries return empty lists.
 */
package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.CoreSettings;

class CanBuildHook extends ProtectionHook {

	@Override
	String getPluginName() {
		return lookupNames[5];
	}

	@Override
	boolean register(Set<ProtectionHook> list) {
		// The return value reports whether the plugin was found, even when the hook was already in
		// the set.
		boolean found = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[0]);
		if (found && ! list.contains(this)) {
			list.add(this);
		}
		return found;
	}

	@Override
	boolean canBuild(Player player, Location loc, int id, byte data) {
		return checkBuild(player, loc, id, data);
	}

	@Override
	boolean checkBuild(Player player, Location loc, int id, byte data) {
		try {
			Class c = Class.forName(lookupNames[7]);
			Field f = c.getField(lookupNames[4]);
			Method m = c.getMethod(lookupNames[1], Player.class, Location.class, Material.class);
			// A null result counts as permission; the block passed is always Material.DIRT,
			// whatever id and data hold.
			return m.invoke(f.get(c), player, loc, Material.DIRT) == null;

		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		// Any reflection failure or thrown Error denies the build.
		return false;
	}

	@Override
	boolean canAccess(Player player, Location loc) {
		try {
			Class c = Class.forName(lookupNames[3]);
			Field f = c.getField(lookupNames[6]);
			Method m = c.getMethod(lookupNames[2], Player.class, Location.class, Material.class);
			return m.invoke(f.get(c), player, loc, Material.DIRT) == null;

		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		// Unlike checkBuild, a failure here grants access.
		return true;
	}

	@Override
	List<Chunk> getChunks(Location loc, boolean trust) {
		List<Chunk> results = new ArrayList<>();
		// The trust flag is not consulted; the result is only the chunk holding loc.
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
		String[] names = new String[8];
		java.util.Arrays.fill(names, "");
		// The second call starts at the count the first returns, so its entries follow on.
		int count = unpack(names, 0, "", 15, 113);
		unpack(names, count, "", 8, 42);
		lookupNames = names;
	}

	// Each blob holds entries prefixed by their length; the first entry's length is passed in.
	private static int unpack(String[] out, int count, String blob, int firstLength, int key) {
		// Trace: blob of three chars, a length char 2, then two chars gives entries from 0 to 3
		// and 4 to 6, returning count plus 2.
		int length = firstLength;
		int pos = 0;
		while (blob.length() > 0) {
			out[count++] = decode(blob.substring(pos, pos + length), key);
			pos += length;
			if (pos >= blob.length()) {
				return count;
			}
			length = blob.charAt(pos);
			pos++;
		}
		return count;
	}

	private static String decode(String text, int key) {
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int salt;
			switch (i % 7) {
				case 0:
					salt = 81;
					break;
				case 1:
					salt = 61;
					break;
				case 2:
					salt = 22;
					break;
				case 3:
					salt = 100;
					break;
				case 4:
					salt = 113;
					break;
				case 5:
					salt = 4;
					break;
				default:
					salt = 6;
					break;
			}
			// Each char is XORed with key XOR a salt picked by position mod 7, so decoding twice
			// with one key restores the text.
			chars[i] = (char) (chars[i] ^ (key ^ salt));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
