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
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.util.EnumLookup;

class FactionsHook extends ProtectionHook {
	private static boolean initialized = false;

	// Usual stuff
	private static Class<?> apiClass = null;
	private static Method permissionMethod = null;
	// Faction Locations
	private static Class<?> locationWrapperClass = null;
	private static Method worldGetter = null;
	private static Method xGetter = null;
	private static Method zGetter = null;
	private static Constructor<?> wrapperConstructor = null;
	// Managers
	private static Class<?> managerClass = null;
	private static Method managerGetter = null;
	private static Method getFactionMethod = null;
	private static Method claimedChunksMethod = null;
	// Factions
	private static Method instanceGetter = null;
	private static Method factionByNameMethod = null;
	private static Method getIdMethod = null;
	private static Class<?> factionClass = null;
	private static Method getFactionOfPlayerMethod = null;
	// Players
	private static Class<?> factionPlayerClass = null;
	private static Method getPlayerWrapperMethod = null;
	private static Class<?> playerWrapperClass = null;
	private static Method getPlayerWrapperInstanceMethod = null;
	private static Method playerFactionGetter = null;
	private static Method memberUuidsMethod = null;
	private static Method getBukkitPlayerMethod = null;
	private static Method getUuidStringMethod = null;
	private static Method isMemberMethod = null;
	// Permission
	private static Object permissionTarget = null;
	private static Object permissionTargetAlt = null;

	private static final String[] STRINGS;

	static {
		String[] decoded = new String[37];
		java.util.Arrays.fill(decoded, "");
		int count = decodeSegment("", '\u000b', 25, decoded, 0);
		decodeSegment("", '\u0011', 15, decoded, count);
		STRINGS = decoded;
	}

	// Decodes length-prefixed chunks of the given data into the target array, returns the new count
	private static int decodeSegment(String data, char firstLength, int key, String[] target, int count) {
		int length = data.length();
		int chunkLength = firstLength;
		int position = -1;
		while (length > 0) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ (key ^ keyFor(index)));
				index++;
			} while (index < chars.length);
			target[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return count;
			}
			chunkLength = data.charAt(position);
		}
		return count;
	}

	private static int keyFor(int index) {
		switch (index % 7) {
			case 0:
				return 111;
			case 1:
				return 110;
			case 2:
				return 117;
			case 3:
				return 59;
			case 4:
				return 87;
			case 5:
				return 60;
			default:
				return 16;
		}
	}

	@Override
	boolean register(Set<ProtectionHook> installedHooks) {
		if (!Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[12])) {
			return false;
		}

		PluginDescriptionFile pdf = Bukkit.getServer().getPluginManager().getPlugin(STRINGS[36]).getDescription();
		if (!pdf.getVersion().startsWith(STRINGS[4])) {
			return false;
		}

		boolean isNew = !installedHooks.contains(this);
		if (!isNew) {
			// Already registered
			return true;
		}
		installedHooks.add(this);
		return true;
	}

	static void initReflection() {
		if (initialized) {
			return;
		}

		// Get permission
		Class<?> permissionEnum = null;
		try {
			permissionEnum = Class.forName(STRINGS[23]);
			permissionTarget = EnumLookup.findEnum(permissionEnum, STRINGS[17]);
			permissionTargetAlt = EnumLookup.findEnum(permissionEnum, STRINGS[19]);
		} catch (final Throwable t) {
			permissionTarget = null;
			permissionTargetAlt = null;
		}

		// Reflection:
		try {
			// Permission method
			apiClass = Class.forName(STRINGS[16]);
			if (permissionTarget == null) {
				permissionMethod = apiClass.getMethod(STRINGS[27], Player.class, Location.class,
						String.class, boolean.class);
			} else {
				permissionMethod = apiClass.getMethod(STRINGS[31], Player.class, Location.class,
						permissionEnum, boolean.class);
			}

			factionClass = Class.forName(STRINGS[21]);
			getFactionOfPlayerMethod = factionClass.getMethod(STRINGS[28]);

			// Locations:
			locationWrapperClass = Class
					.forName(STRINGS[18]);
			worldGetter = locationWrapperClass.getMethod(STRINGS[11]);
			xGetter = locationWrapperClass.getMethod(STRINGS[33]);
			zGetter = locationWrapperClass.getMethod(STRINGS[1]);
			wrapperConstructor = locationWrapperClass.getConstructor(Location.class);

			// Manager:
			managerClass = Class.forName(STRINGS[15]);
			managerGetter = managerClass.getMethod(STRINGS[24]);
			getFactionMethod = managerClass.getMethod(STRINGS[3], locationWrapperClass);
			claimedChunksMethod = managerClass.getMethod(STRINGS[10], factionClass);

			// Faction
			Class<?> factionsClass = Class.forName(STRINGS[9]);
			instanceGetter = factionsClass.getMethod(STRINGS[6]);
			getIdMethod = factionsClass.getMethod(STRINGS[14]);
			factionByNameMethod = factionsClass.getMethod(STRINGS[29], String.class);

			// Get player
			factionPlayerClass = Class
					.forName(STRINGS[13]);
			getPlayerWrapperMethod = factionPlayerClass.getMethod(STRINGS[25]);
			playerWrapperClass = Class
					.forName(STRINGS[2]);
			getPlayerWrapperInstanceMethod = playerWrapperClass.getMethod(STRINGS[6]);
			playerFactionGetter = playerWrapperClass.getMethod(STRINGS[0],
					Player.class);
			memberUuidsMethod = factionClass.getMethod(STRINGS[34]);
			getBukkitPlayerMethod = factionPlayerClass.getMethod(STRINGS[8]);
			getUuidStringMethod = factionPlayerClass.getMethod(STRINGS[7]);
			isMemberMethod = factionClass.getMethod(STRINGS[22], locationWrapperClass);
		} catch (final Exception e) {
			CoreSettings.logger
					.warning(STRINGS[30]);
			e.printStackTrace();
		}
		initialized = true;
	}

	@Override
	String getPluginName() {
		return STRINGS[26];
	}

	@Override
	boolean canBuild(Player player, Location location, int id, byte data) {
		initReflection();
		try {
			if (permissionTargetAlt == null) {
				return (boolean) permissionMethod.invoke(null, player, location, STRINGS[20], false);
			}
			return (boolean) permissionMethod.invoke(null, player, location, permissionTargetAlt,
					false);
		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	boolean checkBuild(Player player, Location location, int id, byte data) {
		initReflection();
		try {
			if (permissionTarget == null) {
				return (boolean) permissionMethod.invoke(null, player, location, STRINGS[32], false);
			}
			return (boolean) permissionMethod.invoke(null, player, location, permissionTarget,
					false);
		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	boolean canAccess(Player player, Location location) {
		initReflection();
		try {
			Object factionLocation = wrapperConstructor.newInstance(location);
			return getFactionMethod.invoke(managerGetter.invoke(null), factionLocation)
					.equals(getIdMethod.invoke(instanceGetter.invoke(null)));
		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
			return true;
		}
	}

	// PRIVATE METHODS

	@SuppressWarnings("null")
	private static Chunk toChunk(Object fChunk) throws IllegalStateException {
		try {
			World world = (World) worldGetter.invoke(fChunk);
			Integer x = ((Long) xGetter.invoke(fChunk)).intValue();
			if (x == null) {
				throw new IllegalStateException(STRINGS[35]);
			}
			Integer z = ((Long) zGetter.invoke(fChunk)).intValue();
			if (z == null) {
				throw new IllegalStateException(STRINGS[5]);
			}
			return world.getChunkAt((int) x, (int) z);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	List<Chunk> getChunks(Location location, boolean showBorders) {
		initReflection();
		List<Chunk> chunks = new ArrayList<>();
		try {
			Object factionId =
					getFactionMethod.invoke(managerGetter.invoke(null),
							wrapperConstructor.newInstance(location));
			Set<?> fChunks = (Set<?>) claimedChunksMethod.invoke(managerGetter.invoke(null),
					factionId);
			for (Object fChunk : fChunks) {
				chunks.add(toChunk(fChunk));
			}

		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		return chunks;
	}

	@Override
	List<UUID> getOwnersAt(Location location) {
		initReflection();
		List<UUID> owners = new ArrayList<>();
		try {
			Object factionLocation = wrapperConstructor.newInstance(location);
			Object factionId = getFactionMethod.invoke(managerGetter.invoke(null), factionLocation);
			Object leaderWrapper = getFactionOfPlayerMethod.invoke(factionId);
			Object leader = getBukkitPlayerMethod.invoke(leaderWrapper);
			owners.add(((Player) leader).getUniqueId());

		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		return owners;
	}

	@Override
	List<UUID> getOwnersByName(String team) {
		initReflection();
		List<UUID> owners = new ArrayList<>();
		try {
			Object factionsPlugin = instanceGetter.invoke(null);
			Object fTag = factionByNameMethod.invoke(factionsPlugin, team);
			Object leaderWrapper = getFactionOfPlayerMethod.invoke(fTag);
			Object leader = getBukkitPlayerMethod.invoke(leaderWrapper);
			owners.add(((Player) leader).getUniqueId());

		} catch (Exception | Error e) {
			if (CoreSettings.debug) {
				e.printStackTrace();
			}
		}
		return owners;
	}

	@Override
	List<UUID> getMembersAt(Location location) {
		initReflection();
		List<UUID> uuids = new ArrayList<>();
		try {
			Object factionLocation, factionId;

			factionLocation = wrapperConstructor.newInstance(location);
			factionId = getFactionMethod.invoke(managerGetter.invoke(null), factionLocation);

			@SuppressWarnings("unchecked")
			Set<Object> members = (Set<Object>) memberUuidsMethod.invoke(factionId);

			for (Object player : members) {
				final String uuidStr =
						(String) getUuidStringMethod.invoke(player);
				UUID uuid = UUID.fromString(uuidStr);
				uuids.add(uuid);
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}

		return uuids;
	}

	@Override
	List<UUID> getRegionsOf(Player player) {
		initReflection();
		List<UUID> uuids = new ArrayList<>();
		try {
			Object fPlayerId = playerFactionGetter.invoke(null, player);
			Object fPlayer = getPlayerWrapperMethod.invoke(fPlayerId);

			@SuppressWarnings("unchecked")
			Set<Object> members = (Set<Object>) memberUuidsMethod.invoke(fPlayer);

			for (Object pl : members) {
				UUID uuid = UUID.fromString((String) getUuidStringMethod.invoke(pl));
				uuids.add(uuid);
			}
		} catch (Exception e) {}
		return uuids;
	}

	@Override
	List<UUID> getMembersByName(String team) {
		initReflection();
		List<UUID> uuids = new ArrayList<>();
		try {
			Object factionsPlugin = instanceGetter.invoke(null);
			Object fTag = factionByNameMethod.invoke(factionsPlugin, team);

			@SuppressWarnings("unchecked")
			Set<Object> members = (Set<Object>) memberUuidsMethod.invoke(fTag);

			for (Object pl : members) {
				UUID uuid = UUID.fromString((String) getUuidStringMethod.invoke(pl));
				uuids.add(uuid);
			}
		} catch (Exception e) {}
		return uuids;
	}
}
