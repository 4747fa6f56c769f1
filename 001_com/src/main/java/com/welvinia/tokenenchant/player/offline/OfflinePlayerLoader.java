package com.welvinia.tokenenchant.player.offline;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.reflect.ServerReflector;

@SuppressWarnings({"rawTypes"})
public class OfflinePlayerLoader {
 
	private static boolean initialized;
	private static boolean available;
	private static Class serverClass;
	private static Class worldClass;
	private static Class baseWorldClass;
	private static Class interactManagerClass;
	private static Constructor interactManagerCtor;
	private static Class profileClass;
	private static Constructor profileCtor;
	private static Class entityPlayerClass;
	private static Constructor entityPlayerCtor;
	private static Method getBukkitEntity;
	private static Class craftServerClass;
	private static Method getServerMethod;
	private static Method getWorldServerMethod;
	private static Object worldObject;
	private static Method saveDataMethod;
	private static Class craftPlayerClass;

	/*
	 * Finds the file name (without extension) that starts with the given name and is closest in length to it
	 */
	private static String findPlayerFile(Collection<File> files, String name) {
		  if (name == null) {
		     return null;
		  }
		  name = name.toLowerCase();

	      String game = null;
	      int bestComplement = Integer.MAX_VALUE;
	      for(File potentialMatch : files ) {
	         String fileName = potentialMatch.getName().substring(0, potentialMatch.getName().length() - ".dat".length());
	         String lowerCaseFileName = fileName.toLowerCase();

	         if (lowerCaseFileName.startsWith(name)) {
	            int complement = fileName.length() - name.length();
	            if (complement < bestComplement) {
	               game = fileName;
	               bestComplement = complement;
	            }

	            if (complement == 0) {
	               break;
	            }
	         }
	      }

	      return game;
	   }
 
	private static void initReflection() {
		try {
			if (initialized) return;
			serverClass = ServerReflector.loadNmsClass(encodedStrings[5]);
			worldClass = ServerReflector.loadNmsClass(encodedStrings[8]);
			baseWorldClass = ServerReflector.loadNmsClass(encodedStrings[6]);
			interactManagerClass = ServerReflector.loadNmsClass(encodedStrings[14]);
			try {
				interactManagerCtor = interactManagerClass.getConstructor(baseWorldClass);
			} catch(Throwable t) {
				interactManagerCtor = interactManagerClass.getConstructor(worldClass);
			}
			profileClass = ServerReflector.loadClass(encodedStrings[12]);
			profileCtor = profileClass.getConstructor(UUID.class, String.class);
			entityPlayerClass = ServerReflector.loadNmsClass(encodedStrings[9]);
			entityPlayerCtor = entityPlayerClass.getConstructor(serverClass, worldClass, profileClass, interactManagerClass);
			getBukkitEntity = ServerReflector.checkFieldMatches(entityPlayerClass, encodedStrings[7], new Class[0]);
			craftServerClass = ServerReflector.loadCraftClass(encodedStrings[11]);
			Class nmsWorldClass = ServerReflector.loadNmsClass(encodedStrings[1]);
			if (nmsWorldClass != null) {
				getWorldServerMethod = ServerReflector.checkFieldMatches(serverClass, encodedStrings[0], new Class[]{nmsWorldClass});
				worldObject = ServerReflector.getFieldValue(null, nmsWorldClass, encodedStrings[3], true);
			} else {
				getWorldServerMethod = ServerReflector.checkFieldMatches(serverClass, encodedStrings[13], new Class[]{int.class});
			}
			getServerMethod = ServerReflector.checkFieldMatches(craftServerClass, encodedStrings[10], new Class[0]);
			craftPlayerClass = ServerReflector.loadCraftClass(encodedStrings[4]);
			saveDataMethod = ServerReflector.checkFieldMatches(craftPlayerClass, encodedStrings[15], new Class[0]);
			available = true;
			initialized = true;
		} catch(Exception|Error e) {
			available = false;
			e.printStackTrace();
		}
	}
 
	@SuppressWarnings({ "deprecation" })
	public static Player loadPlayer(String name) {
		return loadPlayer(Bukkit.getOfflinePlayer(name).getUniqueId());
	}
	
	public static Player loadPlayer(UUID uuid) {
		initReflection();
		if (!available) return null;
		try {
			File playersFolder = new File(Bukkit.getWorlds().get(0).getWorldFolder(), encodedStrings[2]);
			if (!playersFolder.exists()) return null;
			File[] files = playersFolder.listFiles();
			String file = findPlayerFile(Arrays.asList(files), uuid.toString());
			if (file == null) return null;
			Object server = getServerMethod.invoke(Bukkit.getServer());
			Object world;
			if (worldObject != null) {
				world = getWorldServerMethod.invoke(server, worldObject);
			} else {
				world = getWorldServerMethod.invoke(server, 0);
			}
 
			Object profile = profileCtor.newInstance(uuid, Bukkit.getOfflinePlayer(uuid).getName());
			Object interactManager = interactManagerCtor.newInstance(world);
 
			Object entityPlayer = entityPlayerCtor.newInstance(server, world, profile, interactManager);
			Player player;
			if (entityPlayer == null) {
				player = null;
			} else {
				player = (Player)getBukkitEntity.invoke(entityPlayer);
			}
			if (player != null) {
				player.loadData();
				return player;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return null;
	}
	
	public static void savePlayerData(Player player) {
		if (!available)
			return;
		try {
			saveDataMethod.invoke(player);
		} catch (Exception e) {//nothing
		}
	}

	private static final String[] encodedStrings;

	// Decodes the packed string table with a position-dependent XOR
	static {
		String[] decoded = new String[16];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u000e';
		int offset = -1;
		outer: while (true) {
			int key = 46;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int currentKey = key;
				int pending;
				if (charCount <= 1) {
					pending = 0;
				} else {
					pending = 1;
				}
				while (true) {
					if (pending != 0) {
						int limitCopy = limit;
						char[] bufferCopy = buffer;
						int keyCopy = currentKey;
						limit = limitCopy;
						if (limitCopy <= index) {
							String value = new String(buffer).intern();
							int remaining = limit;
							switch (currentStage) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < packedLength) {
										chunkLength = packed.charAt(offset);
										break;
									}
									encodedStrings = decoded;
									initialized = false;
									available = false;
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < packedLength) {
										chunkLength = packed.charAt(offset);
										continue outer;
									}
									packed = "";
									packedLength = "".length();
									chunkLength = '\u0015';
									offset = -1;
									break;
							}
							key = 126;
							offset++;
							chunk = packed.substring(offset, offset + chunkLength);
							stage = 0;
							break;
						}
						pending = 0;
						continue;
					}
					int mixKey = currentKey;
					char[] target = buffer;
					int position = index;
					while (true) {
						char[] targetChars = target;
						int targetIndex = position;
						int mix = mixKey;
						char original = target[position];
						int salt;
						switch (index % 7) {
							case 0:
								salt = 114;
								break;
							case 1:
								salt = 32;
								break;
							case 2:
								salt = 98;
								break;
							case 3:
								salt = 6;
								break;
							case 4:
								salt = 75;
								break;
							case 5:
								salt = 70;
								break;
							default:
								salt = 63;
								break;
						}
						targetChars[targetIndex] = (char) (original ^ (mix ^ salt));
						index++;
						if (currentKey != 0) {
							pending = 1;
							break;
						}
						mixKey = currentKey;
						target = buffer;
						position = currentKey;
					}
				}
			}
		}
	}
 
}
