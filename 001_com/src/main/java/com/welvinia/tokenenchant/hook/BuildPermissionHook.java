package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.LogSetup;

class BuildPermissionHook extends ProtectionHook {
	
	private static final String[] encodedStrings;
	
	// Decodes the packed string table: each part is XORed with a per-pass key and a rotating 7-entry mask
	static {
		String[] decoded = new String[8];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '/';
		int position = -1;
		int key = 28;
		boolean secondPass = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 81;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 48;
						break;
					case 3:
						mask = 9;
						break;
					case 4:
						mask = 85;
						break;
					case 5:
						mask = 28;
						break;
					default:
						mask = 67;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			position += partLength;
			if (position < encodedLength) {
				partLength = encoded.charAt(position);
				continue;
			}
			if (secondPass) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			partLength = '\u000f';
			position = -1;
			key = 97;
			secondPass = true;
		}
		encodedStrings = decoded;
	}
	
	@Override
	String getName() {
		return encodedStrings[5];
	}
	
	@Override
	boolean registerHook(Set<ProtectionHook> hooks) {
		
		boolean result = Bukkit.getServer(
		).getPluginManager(
		).isPluginEnabled(
			encodedStrings[6]
		);
		if (result && !hooks.contains(
			this
		)) {
			hooks.add(
				this
			);
			result = true;
		}
		return result;
		
	}
	
	@Override
	boolean canInteract(Player player, Location location) {
		
		try {
			Class<?> bpc = Class.forName(
				encodedStrings[0]
			);
			Field f = bpc.getField(
				encodedStrings[1]
			);
			Method m = bpc.getMethod(
				encodedStrings[4],
				Player.class, Location.class,
				Material.class
			);
			Object o = m.invoke(
				f.get(
					bpc
				),
				player, location,
				Material.DIRT
			);
			return o == null;
		} catch (Exception | Error e) {
			if (LogSetup.enabled
			) e.printStackTrace(
			);
		}
		
		return true;
		
	}
	
	@Override
	boolean canPlaceBlock(Player player, Location location, int id, byte data) {
		return checkPlaceBlock(player, location, id, data);
	}
	
	@Override
	boolean checkPlaceBlock(
		Player player, Location location, int id, byte data
	) {
		
		try {
			Class<?> bpc = Class.forName(
				encodedStrings[7]
			);
			Field f = bpc.getField(
				encodedStrings[3]
			);
			Method m = bpc.getMethod(
				encodedStrings[2],
				Player.class, Location.class,
				Material.class
			);
			Object o = m.invoke(
				f.get(
					bpc
				),
				player, location,
				Material.DIRT
			);
			return o == null;
		} catch (Exception | Error e) {
			if (LogSetup.enabled
			) e.printStackTrace(
			);
		}
		
		return true;
		
	}
	
	@Override
	List<Chunk> getChunks(Location location, boolean allianceReq) {
		return new ArrayList<>(
			Arrays.asList(
				location.getChunk(
				)
			)
		);
	}
	
	@Override
	List<UUID> getMembersAt(Location location) {
		return new ArrayList<>(
		);
	}
	
	@Override
	List<UUID> getTrustedAt(Location location) {
		return new ArrayList<>(
		);
	}
	
	@Override
	List<UUID> getTrustedOf(String name) {
		return new ArrayList<>(
		);
	}
	
	@Override
	List<UUID> getTrustedBy(Player player) {
		return new ArrayList<>(
		);
	}
	
	@Override
	List<UUID> getMembersOf(String name) {
		return new ArrayList<>(
		);
	}
	
}
