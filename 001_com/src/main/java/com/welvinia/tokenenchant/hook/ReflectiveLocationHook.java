package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Constructor;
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

import com.welvinia.tokenenchant.core.LogSetup;

class ReflectiveLocationHook extends ProtectionHook {
	
	private static Method targetMethod;
	private static Class<?> targetClass, locationClass;
	private static Constructor<?> locationConstructor;
	private static boolean initialized;
	
	@Override
	String getName() {
		return encodedStrings[1];
	}
	
	// Decodes the packed string table: each part is XORed with a per-pass key and a rotating 7-entry mask
	static {
		String[] decoded = new String[5];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u001f';
		int position = -1;
		int key = 29;
		boolean secondPass = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 91;
						break;
					case 1:
						mask = 13;
						break;
					case 2:
						mask = 85;
						break;
					case 3:
						mask = 67;
						break;
					case 4:
						mask = 34;
						break;
					case 5:
						mask = 38;
						break;
					default:
						mask = 124;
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
			partLength = '\u0006';
			position = -1;
			key = 113;
			secondPass = true;
		}
		encodedStrings = decoded;
	}
	
	private static final String[] encodedStrings;
	@Override
	boolean registerHook(Set<ProtectionHook> hooks) {
		
		boolean result = Bukkit.getServer(
		).getPluginManager(
		).isPluginEnabled(
			encodedStrings[3]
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
	
	private static void initReflection() {
		if (!initialized) {
			try {
				locationClass = Class.forName(
					encodedStrings[2]
				);
				locationConstructor = locationClass.getConstructor(
					Location.class
				);
				targetClass = Class.forName(
					encodedStrings[0]
				);
				targetMethod = targetClass.getMethod(
					encodedStrings[4],
					locationClass
				);
			} catch (Exception e) {
				if (LogSetup.enabled
				) e.printStackTrace(
				);
			}
			initialized = true;
		}
	}
	
	@Override
	boolean canPlaceBlock(Player player, Location location, int id, byte data) {
		return checkPlaceBlock(player, location, id, data);
	}
	
	@Override
	boolean checkPlaceBlock(
		Player player, Location location, int id, byte data
	) {
		
		initReflection(
		);
		boolean allowed = false;
		
		try {
			Object loc = locationConstructor.newInstance(
				location
			);
			allowed = targetMethod.invoke(
				null, loc
			) == null;
		} catch (Exception | Error e) {
			if (LogSetup.enabled
			) e.printStackTrace(
			);
			allowed = false;
		}
		return allowed;
		
	}
	
	@Override
	boolean canInteract(Player player, Location location) {
		
		initReflection(
		);
		boolean allowed = false;
		
		try {
			Object loc = locationConstructor.newInstance(
				location
			);
			allowed = targetMethod.invoke(
				null, loc
			) == null;
		} catch (Exception | Error e) {
			if (LogSetup.enabled
			) e.printStackTrace(
			);
			allowed = false;
		}
		return allowed;
		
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
