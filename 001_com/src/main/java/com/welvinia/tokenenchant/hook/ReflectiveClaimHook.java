/*
 * Answers land-claim questions for Bukkit players by calling another plugin's claim API through
 * reflection, so this class compiles without that plugin. The class, method and enum names it uses
 * come from a string table that the static initializer decodes once into STRINGS. hookOnce
 * registers the hook only when the named plugin is enabled and its version has the expected
 * prefix. initReflection resolves every reflected member on first use. Each query method calls
 * initReflection, finds the region at a location or by owner name, and reads build access,
 * ownership, chunks or member UUIDs from it, returning false or an empty list on failure.
 */
package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import com.welvinia.tokenenchant.core.LogSetup;

/**
 * Protection hook that reaches a claim plugin's API through reflection.
 */
class ReflectiveClaimHook extends ProtectionHook {

	/**
	 * Guards initReflection. It is set to true after the first attempt even if a lookup failed, so
	 * a failed lookup is never retried and the fields after it stay null.
	 */
	private static boolean initialized;
	private static Class<?> worldClass;
	private static Method getChunkAtMethod;
	private static Method chunkGetter;
	private static Class<?> apiClass;
	private static Method instanceMethod;
	private static Method claimsByWorldMethod;
	private static Method claimByChunkMethod;
	private static Class<?> chunkClass;
	private static Class<?> settingsEnumClass;
	private static Class<?> settingsClass;
	private static Method settingsGetter;
	private static Class<?> regionClass;
	private static Method getRoleMethod;
	private static Method getPlayerDataMethod;
	private static Method hasAccessMethod;
	private static Class<?> roleClass;
	private static Class<?> playerClass;
	private static Method getServerMethod;
	private static Method ownerMethod;
	private static Method getPlayerByNameMethod;
	private static Method getMembersMethod;
	private static Method toPlayerMethod;
	private static Method wrapPlayerMethod;
	private static Method getUuidMethod;
	private static Method enumValueOfMethod;
	/**
	 * Holds 29 decoded names, looked up by index both here and in the reflective calls.
	 */
	private static final String[] STRINGS;

	static {
		String[] table = new String[29];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		// The first chunk has a fixed length of 12. Each later chunk's length is the character
		// stored just before it.
		int chunkLength = 12;
		// Starts at -1 so the increment at the top of the loop reaches 0 on the first pass and
		// steps over the length character on later passes.
		int position = -1;
		int key = 100;
		boolean lastBlob = false;
		while (true) {
			position++;
			// Every iteration fills the next slot. The first block is decoded with key 100 and the
			// second with key 106.
			table[count++] = decode(blob.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < blobLength) {
				// the next chunk's length is stored in front of it
				chunkLength = blob.charAt(position);
				continue;
			}
			// Only two blocks exist, so the loop ends once the second block is used up.
			if (lastBlob) {
				break;
			}
			// continue with the second encoded block
			lastBlob = true;
			blob = "";
			blobLength = blob.length();
			chunkLength = 13;
			position = -1;
			key = 106;
		}
		STRINGS = table;
		initialized = false;
	}

	/**
	 * Decodes one chunk of the encoded string table.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		// The do-while runs its body before testing, so the chunk must be non-empty or index 0 is
		// out of bounds.
		do {
			int mask;
			// The mask cycles through seven values by position. For example, index 8 gives 8 % 7 =
			// 1 and mask 20, and with key 100 the character is XORed with 100 ^ 20 = 112.
			switch (index % 7) {
				case 0:
					mask = 90;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 35;
					break;
				case 3:
					mask = 4;
					break;
				case 4:
					mask = 73;
					break;
				case 5:
					mask = 35;
					break;
				default:
					mask = 29;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		// Interning returns the canonical pooled instance of the decoded name.
		return new String(chars).intern();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean hookOnce(final Set<ProtectionHook> hs) {
		// Without the plugin enabled, the hook is not used.
		if (!Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[19])) {
			return false;
		}

		final PluginDescriptionFile desc = Bukkit.getServer().getPluginManager().getPlugin(STRINGS[19]).getDescription();
		// Only versions whose string starts with the stored prefix are accepted.
		if (!desc.getVersion().startsWith(STRINGS[14])) {
			return false;
		}

		// Registers this hook at most once and reports success whether or not it was already
		// present.
		if (hs.contains(this)) {
			return true;
		}
		hs.add(this);
		return true;
	}

	/**
	 * Resolves the reflected classes and methods once.
	 */
	static void initReflection() {

		if (initialized) {
			return;
		}

		// A failed lookup skips the remaining assignments, leaving those fields null. Callers then
		// fail inside their own try blocks and fall back to their default results.
		try {

			chunkClass = Class.forName(STRINGS[24]);
			worldClass = Class.forName(STRINGS[26]);
			getChunkAtMethod = worldClass.getMethod(STRINGS[13], Location.class);

			chunkGetter = worldClass.getMethod(STRINGS[23]);
			apiClass = Class.forName(STRINGS[2]);
			instanceMethod = apiClass.getMethod(STRINGS[17]);
			claimsByWorldMethod = apiClass.getMethod(STRINGS[0], worldClass);
			claimByChunkMethod = apiClass.getMethod(STRINGS[21], chunkClass);
			settingsEnumClass = Class.forName(STRINGS[8]);

			roleClass = Class.forName(STRINGS[4]);
			settingsClass = Class.forName(STRINGS[3]);
			settingsGetter = settingsClass.getMethod(STRINGS[1]);
			regionClass = Class.forName(STRINGS[7]);
			getRoleMethod = regionClass.getMethod(STRINGS[27], roleClass);
			getPlayerDataMethod = regionClass.getMethod(STRINGS[10]);
			hasAccessMethod = chunkClass.getMethod(STRINGS[25], settingsClass, settingsEnumClass);

			playerClass = Class.forName(STRINGS[20]);
			getServerMethod = playerClass.getMethod(STRINGS[11]);
			ownerMethod = playerClass.getMethod(STRINGS[18]);
			getPlayerByNameMethod = playerClass.getMethod(STRINGS[5], String.class);
			getMembersMethod = chunkClass.getMethod(STRINGS[12]);
			toPlayerMethod = regionClass.getMethod(STRINGS[22]);

			wrapPlayerMethod = regionClass.getMethod(STRINGS[11], Object.class);

			getUuidMethod = regionClass.getMethod(STRINGS[9]);

			enumValueOfMethod = settingsEnumClass.getMethod(STRINGS[15], Class.class, String.class);

		} catch (final Exception e) {

			e.printStackTrace();

		}

		initialized = true;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	String getName() {
		return STRINGS[6];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean canBuild(Player p, Location loc, int id, byte data) {
		// Build permission uses the same check as checkBuild.
		return checkBuild(p, loc, id, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean checkBuild(Player p, Location loc, int id, byte data) {
		initReflection();

		try {
			// Finds the claim region covering the location, going through the API instance
			// returned by instanceMethod.
			Object region = claimsByWorldMethod.invoke(instanceMethod.invoke(null), getChunkAtMethod.invoke(null, loc));
			// An unclaimed location places no restriction, so building is allowed.
			if (region == null) {
				return true;
			}
			Object playerDataRegion = wrapPlayerMethod.invoke(null, p);
			// Access is decided by the region's hasAccess call, given the settings object and the
			// player's role in this region.
			return (boolean) hasAccessMethod.invoke(region, settingsGetter.invoke(null),
					getRoleMethod.invoke(playerDataRegion, region));
		} catch (Exception e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		// Reached only after an exception, so any reflective failure denies building.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean isOwner(Player p, Location loc) {
		initReflection();

		try {
			Object region = claimsByWorldMethod.invoke(instanceMethod.invoke(null), getChunkAtMethod.invoke(null, loc));
			Object playerDataReg = getServerMethod.invoke(null);

			// Ownership holds when the owner value from the server object equals the region.
			// Errors as well as exceptions yield false.
			return ownerMethod.invoke(playerDataReg).equals(region);
		} catch (Exception | Error e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	List<Chunk> getChunks(Location loc, boolean lightning) {
		initReflection();
		List<Chunk> chunks = new ArrayList<>();
		try {
			Object region = claimsByWorldMethod.invoke(instanceMethod.invoke(null), getChunkAtMethod.invoke(null, loc));
			if (region != null) {
				// Maps each claim entry to a Bukkit Chunk through chunkGetter.
				Set<Object> chs = (Set<Object>) claimByChunkMethod.invoke(instanceMethod.invoke(null), region);
				chs.forEach(t -> {
					try {
						chunks.add((Chunk)chunkGetter.invoke(t));
					} catch (Exception e) {
						// Wrapping lets checked reflection exceptions leave the lambda. The outer
						// catch prints them and returns the chunks gathered so far.
						throw new RuntimeException(e);
					}
				});
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
		return chunks;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "unlikely-arg-type" })
	@Override
	List<UUID> getTrustedUuids(Location loc) {
		initReflection();
		List<UUID> ids = new ArrayList<>();
		try {
			Object region = claimsByWorldMethod.invoke(instanceMethod.invoke(null), getChunkAtMethod.invoke(null, loc));
			if (region != null) {
				List<?> members = (List<Object>) getMembersMethod.invoke(region);

				// Resolves the trusted role constant by name so it can be compared with each
				// member's role.
				Enum<?> trustedEnum = (Enum<?>) enumValueOfMethod.invoke(null, settingsEnumClass, STRINGS[16]);

				for (int i = 0; i < members.size(); i++) {
					Object playerData = members.get(i);
					Enum<?> permission = (Enum<?>) getRoleMethod.invoke(playerData, region);
					// Only members whose role equals the trusted constant contribute their UUID.
					if (permission.equals(trustedEnum)) {
						ids.add((UUID) getUuidMethod.invoke(playerData));
					}
				}

			}
		} catch (Exception e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		return ids;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unlikely-arg-type", "unchecked" })
	@Override
	List<UUID> getTrustedUuidsByName(String name) {
		initReflection();
		List<UUID> ids = new ArrayList<>();
		try {
			// Looks up the region owned by the named player instead of one found by location. A
			// null result yields an empty list.
			Object owner = getPlayerByNameMethod.invoke(getServerMethod.invoke(null), name);
			if (owner != null) {
				
				List<Object> members = (List<Object>) getMembersMethod.invoke(owner);
				// Uses its own name entry for the trusted constant, which differs from the index
				// used by getTrustedUuids.
				Enum<?> trustedEnum = (Enum<?>) enumValueOfMethod.invoke(null, settingsEnumClass, STRINGS[28]);
				
				for(int i = 0; i < members.size(); i ++) {
					Object playerData = members.get(i);
					Enum<?> permission = (Enum<?>) getRoleMethod.invoke(playerData, owner);
					if(permission.equals(trustedEnum)) {
						ids.add((UUID) getUuidMethod.invoke(playerData));
					}
				}
					
			}
		} catch (Exception e) {
			if(LogSetup.enabled) e.printStackTrace();
		}
		return ids;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	List<UUID> getAllUuids(Location loc) {
		initReflection();
		List<UUID> ids = new ArrayList<>();
		try {
			Object region = claimsByWorldMethod.invoke(instanceMethod.invoke(null), getChunkAtMethod.invoke(null, loc));
			if (region != null) {
				List<Object> members = (List<Object>) getMembersMethod.invoke(region);
				// Every member's UUID is collected, whatever its role.
				members.forEach(t -> {
					UUID id;
					try {
						id = (UUID) getUuidMethod.invoke(t);
						ids.add(id);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	List<UUID> getPlayerUuids(Player player) {
		initReflection();
		List<UUID> ids = new ArrayList<>();
		try {
			// Wraps the Bukkit player, takes that player's data and walks its members, converting
			// each one to a Player to read its UUID.
			Object reg = wrapPlayerMethod.invoke(null, (Object) player);
			Object region = getPlayerDataMethod.invoke(reg);
			List<Object> members = (List<Object>) getMembersMethod.invoke(region);
			members.forEach(t -> {
				Object p;
				try {
					p = toPlayerMethod.invoke(t);
					ids.add(((Player) p).getUniqueId());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
		}
		// Failures here are not printed. Whatever was collected before the failure is returned.
		return ids;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	List<UUID> getUuidsByName(String name) {
		initReflection();
		List<UUID> ids = new ArrayList<>();
		try {
			Object owner = getPlayerByNameMethod.invoke(getServerMethod.invoke(null), name);
			if (owner != null) {
				List<Object> members = (List<Object>) getMembersMethod.invoke(owner);
				// A failure partway through ends the loop through the outer catch, which keeps the
				// UUIDs added so far.
				members.forEach(t -> {
					UUID id;
					try {
						id = (UUID) getUuidMethod.invoke(t);
						ids.add(id);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

}
