/*
 * Answers build checks and owner and member lookups for a region plugin through reflection. The
 * static block decodes class, method and plugin names into lookupNames; initReflection resolves
 * the Method fields from them on first use. getOwners and getMembers invoke the static region
 * lookup for a Location and read a UUID array from the result, and canBuild allows a player found
 * in either list.
 */
package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

class RegionHook extends ProtectionHook {

	private static Method regionsMethod;
	private static Method ownersMethod;
	private static Method membersMethod;
	private static Method uuidMethod;
	private static final String[] lookupNames;
	/**
	 * Cleared by the static block; once set, initReflection returns at once and the cached Method
	 * fields are reused.
	 */
	private static boolean errored;

	private static void initReflection() {
		final int[] checkState = checkState();
		if (RegionHook.errored) {
			return;
		}
		try {
			// Invoked later with a null receiver, so this must resolve to a static method taking a
			// Location.
			RegionHook.regionsMethod = Class.forName(RegionHook.lookupNames[2])
					.getMethod(RegionHook.lookupNames[7], Location.class);
			final Class class1 = Class.forName(RegionHook.lookupNames[5]);
			RegionHook.ownersMethod = class1.getMethod(RegionHook.lookupNames[3]);
			RegionHook.membersMethod = class1.getMethod(RegionHook.lookupNames[4]);
			RegionHook.uuidMethod = class1.getMethod(RegionHook.lookupNames[0]);
		} catch (Exception ex) {
			final boolean debug = com.welvinia.tokenenchant.core.LogSetup.enabled;
			if (checkState != null) {
				RegionHook.errored = debug;
				return;
			}
			// Lookup failures are only reported when debugging is enabled.
			if (debug) {
				ex.printStackTrace();
			}
		}
		// Reached after a successful lookup and after a failure with checkState() null, so the
		// lookups are not repeated.
		RegionHook.errored = true;
	}

	RegionHook() {
		super();
	}

	@Override
	boolean registerOnce(final Set<ProtectionHook> hooks) {
		final int[] checkState = checkState();
		final boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(RegionHook.lookupNames[1]);
		if (checkState != null) {
			return enabled;
		}
		// A hook whose plugin is not enabled is never added to the shared set.
		if (!enabled) {
			return false;
		}
		final boolean contains = hooks.contains(this);
		if (checkState != null) {
			return contains;
		}
		// An entry the set already contains counts as registered, so the hook is added at most
		// once.
		if (contains) {
			return true;
		}
		hooks.add(this);
		return true;
	}

	@Override
	String getPluginName() {
		return RegionHook.lookupNames[6];
	}

	@Override
	boolean canPerformAction(final Player player, final Location location, final int type,
			final byte slot) {
		return this.canPerformActionChecked(player, location, type, slot);
	}

	@Override
	boolean canPerformActionChecked(final Player player, final Location location, final int type,
			final byte slot) {
		return this.canBuild(player, location);
	}

	@Override
	boolean canBuild(final Player player, final Location location) {
		initReflection();
		// Members are looked up only when the player is not an owner; a failed lookup gives an
		// empty list, which counts as not allowed.
		return this.getOwners(location).contains(player.getUniqueId()) || this.getMembers(location).contains(player.getUniqueId());
	}

	@Override
	List<Chunk> getChunks(final Location location, final boolean forceLoad) {
		final List<Chunk> chunks = new ArrayList<Chunk>();
		chunks.add(location.getChunk());
		return chunks;
	}

	@Override
	List<UUID> getOwners(final Location location) {
		initReflection();
		final int[] checkState = checkState();
		List<UUID> uuids = new ArrayList<UUID>();
		try {
			// A null region returns the empty list without calling ownersMethod.
			final Object region = RegionHook.regionsMethod.invoke(null, location);
			final Object obj;
			if (checkState != null) {
				obj = region;
			} else if (region != null) {
				obj = RegionHook.ownersMethod.invoke(region);
			} else {
				return uuids;
			}
			// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to
			// or remove from it.
			uuids = Arrays.asList((UUID[]) obj);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return uuids;
	}

	@Override
	List<UUID> getOwnersByName(final String playerName) {
		// Lookups by name or by player are not supported here and return a new empty list.
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getMembers(final Location location) {
		final int[] checkState = checkState();
		initReflection();
		List<UUID> uuids = new ArrayList<UUID>();
		try {
			final Object region = RegionHook.regionsMethod.invoke(null, location);
			final Object obj;
			if (checkState != null) {
				obj = region;
			} else if (region != null) {
				obj = RegionHook.membersMethod.invoke(region);
			} else {
				return uuids;
			}
			uuids = Arrays.asList((UUID[]) obj);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return uuids;
	}

	@Override
	List<UUID> getMembersByPlayer(final Player player) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getMembersByName(final String playerName) {
		return new ArrayList<UUID>();
	}

	static {
		// Decodes the class, method and plugin names used for the reflective lookups.
		final String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first part length is fixed here; the character right after each part gives the
		// length of the next part.
		int partLength = 11;
		int xorBase = 62;
		boolean lastBlock = false;
		int offset = -1;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int index = 0;
			do {
				final int xorStep;
				switch (index % 7) {
				case 0:
					xorStep = 32;
					break;
				case 1:
					xorStep = 35;
					break;
				case 2:
					xorStep = 16;
					break;
				case 3:
					xorStep = 18;
					break;
				case 4:
					xorStep = 51;
					break;
				case 5:
					xorStep = 66;
					break;
				default:
					xorStep = 30;
					break;
				}
				// The key is xorBase ^ xorStep, with xorStep cycling through seven values by
				// index; in the first block index 0 uses 62 ^ 32 = 30 and index 8 uses 62 ^ 35 =
				// 29.
				chars[index] = (char) (chars[index] ^ (xorBase ^ xorStep));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// Moves onto the length character; the offset++ at the loop head then skips it.
			offset += partLength;
			if (offset < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			// The end of the first block switches to the second; the end of the second ends the
			// loop.
			if (lastBlock) {
				break;
			}
			// The second block uses its own first part length and xor base.
			packed = "";
			packedLength = packed.length();
			partLength = 5;
			xorBase = 104;
			offset = -1;
			lastBlock = true;
		}
		lookupNames = decoded;
		RegionHook.errored = false;
	}
}
