package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class LegacyProtectionHook extends ProtectionHook {

	private static final String[] STRINGS;

	static {
		String[] strings = new String[12];
		int count = decodeSegments(strings, 0, "", '\u000b', 98);
		decodeSegments(strings, count, "", '\u001f', 90);
		STRINGS = strings;
	}

	// Decodes consecutive length-prefixed segments of the data into the target array.
	private static int decodeSegments(String[] target, int count, String data, int firstLength, int key) {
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
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	private static int mask(int index) {
		switch (index % 7) {
		case 0:
			return 3;
		case 1:
			return 59;
		case 2:
			return 113;
		case 3:
			return 34;
		case 4:
			return 16;
		case 5:
			return 93;
		default:
			return 47;
		}
	}

	@Override
	String getPluginName() {
		return STRINGS[9];
	}

	@Override
	boolean registerIfEnabled(Set<ProtectionHook> protectionPlugins) {
		final boolean fb = ProtectionHook.isFallbackEnabled();
		boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[1]);

		if (!fb) {
			return enabled;
		}

		if(enabled) {
			if(!protectionPlugins.contains(this)) {
				protectionPlugins.add(this);
			}
			enabled = true;
		}
		return enabled;
	}

	@Override
	boolean canBuild(Player player, Location location, int id, byte data) {
		return checkBuildAccess(player, location, id, data);
	}

	@Override
	boolean checkBuildAccess(Player player, Location location, int id, byte data) {
		final boolean fb = ProtectionHook.isFallbackEnabled();
		try {
			Class<?> holderClass = Class.forName(STRINGS[10]);
			Method holderGetter = holderClass.getMethod(STRINGS[7]);
			Method targetGetter = holderClass.getMethod(STRINGS[5]);
			Class<?> targetClass = Class.forName(STRINGS[6]);
			Method check = targetClass.getMethod(STRINGS[0], Player.class, Location.class);

			Object holder = holderGetter.invoke(null);

			Object target = targetGetter.invoke(holder);

			return (Boolean) check.invoke(target, player, location);
		} catch (Exception | Error error) {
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
	boolean canPlayerBuild(Player player, Location location) {
		final boolean fb = ProtectionHook.isFallbackEnabled();
		try {
			Class<?> holderClass = Class.forName(STRINGS[11]);
			Method holderGetter = holderClass.getMethod(STRINGS[3]);
			Method targetGetter = holderClass.getMethod(STRINGS[8]);
			Class<?> targetClass = Class.forName(STRINGS[4]);
			Method check = targetClass.getMethod(STRINGS[2], Player.class, Location.class);

			Object holder = holderGetter.invoke(null);

			Object target = targetGetter.invoke(holder);

			return (Boolean) check.invoke(target, player, location);
		} catch (Exception | Error error) {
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
	List<Chunk> getAffectedChunks(Location location, boolean owner) {
		List<Chunk> chunks = new ArrayList<>();
		chunks.add(location.getChunk());
		return chunks;
	}

	@Override
	List<UUID> getOwnersAt(Location location) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnersByName(String owner) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getTrustedAt(Location location) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getRegionIdsFor(Player player) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getRegionIdsIn(String world) {
		return new ArrayList<>();
	}

}
