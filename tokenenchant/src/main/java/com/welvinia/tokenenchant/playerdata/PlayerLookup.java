package com.welvinia.tokenenchant.playerdata;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;

public class PlayerLookup {

	private static boolean initialized = false;
	private static boolean available = false;
	private static Class craftServerClass;
	private static Class entityPlayerClass;
	private static Class worldServerClass;
	private static Class playerInteractManagerClass;
	private static Constructor playerConstructor;
	private static Class gameProfileClass;
	private static Constructor gameProfileConstructor;
	private static Class craftPlayerClass;
	private static Constructor craftPlayerConstructor;
	private static Method bukkitEntityGetter;
	private static Class serverClass;
	private static Method serverHandleGetter;
	private static Method worldGetter;
	private static Object defaultWorld;
	private static Method savePlayerMethod;
	private static Class playerClass;


	/**
	 * Finds the player data file whose name starts with the given name,
	 * preferring the closest match.
	 *
	 * @param files files to search
	 * @param name player file to search for
	 * @return <code>null</code> if nothing was found, else returns the matched
	 * file-name
	 */
	private static String findPlayerFile(Collection<File> files, String name) {
		if (name == null)
			return null;

		String currentCandidate = null;
		int bestScore = Integer.MAX_VALUE;
		name = name.toLowerCase();
		for (File file : files) {
			String fileName = file.getName().substring(0, file.getName().length() - 4);
			if (!fileName.toLowerCase().startsWith(name))
				continue;

			int score = fileName.length() - name.length();
			if (score < bestScore) {
				currentCandidate = fileName;
				bestScore = score;
			}

			if (score == 0)
				break;
		}

		return currentCandidate;
	}

	private static final String[] encodedNames;

	static {
		// the names are stored in two packed blocks, each part prefixed by its length
		String[] decoded = new String[16];
		Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\t';
		int position = -1;
		int key = 109;
		boolean lastBlock = false;
		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 112;
						break;
					case 1:
						mask = 110;
						break;
					case 2:
						mask = 101;
						break;
					case 3:
						mask = 68;
						break;
					case 4:
						mask = 17;
						break;
					case 5:
						mask = 96;
						break;
					default:
						mask = 53;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			packed = "";
			packedLength = "".length();
			partLength = '\u000f';
			position = -1;
			key = 12;
			lastBlock = true;
		}
		encodedNames = decoded;
		initialized = false;
		available = false;
	}

	private static void initReflection() {
		if (initialized)
			return;

		try {
			craftServerClass = ReflectionHelper.loadCraftClass(encodedNames[14]);
			entityPlayerClass = ReflectionHelper.loadCraftClass(encodedNames[5]);
			worldServerClass = ReflectionHelper.loadCraftClass(encodedNames[8]);
			playerInteractManagerClass = ReflectionHelper.loadCraftClass(encodedNames[1]);
			try {
				playerConstructor = playerInteractManagerClass.getConstructor(worldServerClass);
			} catch (Throwable t) {
				playerConstructor = playerInteractManagerClass.getConstructor(entityPlayerClass);
			}
			gameProfileClass = ReflectionHelper.loadClass(encodedNames[13]);
			gameProfileConstructor = gameProfileClass.getConstructor(UUID.class, String.class);
			craftPlayerClass = ReflectionHelper.loadCraftClass(encodedNames[6]);
			craftPlayerConstructor = craftPlayerClass
					.getConstructor(craftServerClass, entityPlayerClass, gameProfileClass, playerInteractManagerClass);
			bukkitEntityGetter = ReflectionHelper.findMethod(craftPlayerClass, encodedNames[12], new Class[0]);

			serverClass = ReflectionHelper.loadNmsClass(encodedNames[7]);
			Class worldClass = ReflectionHelper.loadCraftClass(encodedNames[15]);
			if (worldClass != null) {
				worldGetter = ReflectionHelper.findMethod(craftServerClass, encodedNames[2], new Class[]{worldClass});
				defaultWorld = ReflectionHelper.getFieldValue(null, worldClass, encodedNames[11], true);
			} else {
				worldGetter = ReflectionHelper.findMethod(craftServerClass, encodedNames[10], new Class[]{int.class});
			}

			serverHandleGetter = ReflectionHelper.findMethod(serverClass, encodedNames[0], new Class[0]);
			playerClass = ReflectionHelper.loadNmsClass(encodedNames[4]);
			savePlayerMethod = ReflectionHelper.findMethod(playerClass, encodedNames[9], new Class[0]);

			available = true;
			initialized = true;
		} catch (Exception | Error ex) {
			available = false;
			ex.printStackTrace();
		}
	}

	/**
	 * Search the target player by name and return the Player object if possible
	 *
	 * @param target player name
	 * @return Player object of the target or <code>null</code>
	 */
	public static Player getPlayer(String target) {
		return getPlayer(Bukkit.getOfflinePlayer(target).getUniqueId());
	}

	/**
	 * Builds a player object from the stored data of an offline player.
	 *
	 * @param uuid of the player
	 * @return player object or <code>null</code>
	 */
	public static Player getPlayer(UUID uuid) {
		initReflection();

		if (!available)
			return null;
		try {
			Player p;
			File file = new File(Bukkit.getWorlds().get(0).getWorldFolder(), encodedNames[3]);

			if (!file.exists())
				return null;

			String playerFile = findPlayerFile(Arrays.asList(file.listFiles()), uuid.toString());
			if (playerFile == null)
				return null;

			Object minecraftServer = serverHandleGetter.invoke(Bukkit.getServer());
			Object world = defaultWorld == null
					? worldGetter.invoke(minecraftServer, 0)
					: worldGetter.invoke(minecraftServer, defaultWorld);
			Object gameProfileObject = gameProfileConstructor.newInstance(uuid, Bukkit.getOfflinePlayer(uuid).getName());
			Object entityPlayerObject = playerConstructor.newInstance(world);
			Object craftPlayer = craftPlayerConstructor.newInstance(minecraftServer, world, gameProfileObject, entityPlayerObject);

			Object bukkitEntity = craftPlayer == null ? null : bukkitEntityGetter.invoke(craftPlayer);

			p = (Player) bukkitEntity;

			if (p != null) {
				p.loadData();
			}

			return p;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public static void savePlayerData(Player player) {
		if (!available)
			return; // this just isn't supported

		try {
			savePlayerMethod.invoke(player);
		} catch (Exception ex) {
			// failures while saving are ignored
		}
	}
}
