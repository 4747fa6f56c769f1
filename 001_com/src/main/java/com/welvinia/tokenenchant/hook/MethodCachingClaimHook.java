/*
 * Adapts a region-protection plugin to the ProtectionHook contract through reflective Method
 * handles and a region key kept in static fields, so every instance shares them. A static
 * initializer fills the names table, which supplies the hook name and the plugin name checked at
 * registration. The interaction checks invoke cached methods on hookInstance. canBuild and
 * isBlockProtected walk a provider-to-manager chain: a static provider call yields a container,
 * the manager method turns that into a manager, and region or containment queries run on the
 * manager. Membership and ownership queries return empty lists, and chunk lookup gives only the
 * location's own chunk.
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
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.LogSetup;

class MethodCachingClaimHook extends ProtectionHook {

	
	private static boolean ready = false;
	private static Method providerMethod = null;
	private static Method managerMethod = null;
	private static Method regionsMethod = null;
	private static Method containsMethod = null;
	private static Method memberMethod = null;
	private static Method canBuildMethod = null;
	private static Method canInteractMethod = null;
	
	private static Object regionKey = null;
	private static Object hookInstance = null;
	
	private static final String[] names;

	static {
		// the table is packed as length-prefixed segments, each masked with the key and a rotating table
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Length of the first segment; each later segment's length is read from the char that
		// follows the previous segment.
		char segmentLength = '\r';
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 127;
					break;
				case 1:
					mask = 73;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 106;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 16;
					break;
				default:
					mask = 1;
					break;
				}
				// Each char is XORed with 51 combined with its position mask, so position 0 uses
				// 127 ^ 51 = 76, and the pattern repeats every seven chars.
				chars[index] = (char) (chars[index] ^ (51 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(position);
		}
		names = decoded;
	}
    
	@Override
	String getHookName() {
		return names[0];
	}
	
	@Override
    boolean registerIfEnabled(Set<ProtectionHook> registeredHooksSet) {
		// Registration depends only on names[1] being an enabled plugin, and the set keeps one
		// entry per hook. True is returned even when the hook was already present.
		if(Bukkit.getServer().getPluginManager().isPluginEnabled(names[1])) {
    		if(!registeredHooksSet.contains(this)) {
    			registeredHooksSet.add(this);
    		}
    		return true;
    	}
    	return false;
    }

	@Override
	boolean canInteract(Player player, Location loc, int mat, byte subId) {
        try {
        	// Any failure of the reflective call is logged only when LogSetup.enabled is set, and
        	// is then treated as a denial.
        	return (boolean) canInteractMethod.invoke(hookInstance, player, loc);
		} catch (Throwable e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		return false;
	}

	@Override
	boolean checkInteract(Player player, Location loc, int mat, byte subId) {
        try {
        	return (boolean) canBuildMethod.invoke(hookInstance, player, loc);
		} catch (Throwable e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		return false;
	}
    
    @Override
    boolean canBuild(Player player, Location loc) {
    	// without its region key the check can't be made, and denies as the other checks do
    	boolean result = regionKey != null;
    	try {
    		if(regionKey != null) {
    			String name = player.getName();
    			Object containerInstance = providerMethod.invoke(null);
    			Object managerInstance = managerMethod.invoke(containerInstance);
    			List<?> list = (List<?>) regionsMethod.invoke(managerInstance, loc, regionKey);
    			// Every region at loc must accept the player as a member, and once one refuses,
    			// later regions are not queried. With regions A (member) and B (not member),
    			// result goes true, then false. An empty region list leaves result true.
    			for(Object instance : list) {
    				result = result ? ((boolean) memberMethod.invoke(managerInstance, instance, name)) : false;
    	        }
    		}
		} catch (Exception | Error e) {
			// An exception partway through the loop returns whatever result held at that point.
			if (LogSetup.enabled) e.printStackTrace();
		}
		return result;
    }

	@Override
	List<Chunk> getChunks(Location loc, boolean adjacent) {
		List<Chunk> chunks = new ArrayList<>();
		// The adjacent flag is ignored, so only the chunk holding loc is returned.
		chunks.add(loc.getChunk());
		return chunks;
	}

	@Override
	List<UUID> getMembers(Location loc) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMembersOf(String claimId) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwners(Location loc) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnedIds(Player owner) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnerIds(String claimId) {
		return new ArrayList<>();
	}

	public static boolean isBlockProtected(Block block) {
		try {
			Object containerInstance = providerMethod.invoke(null);
			Object managerInstance = managerMethod.invoke(containerInstance);
			// Uses the same provider-to-manager chain as canBuild, then asks the manager whether
			// it contains the block; any failure gives false.
			return (boolean) containsMethod.invoke(managerInstance, block);
		} catch (Throwable e) {
			if(LogSetup.enabled) e.printStackTrace();
		}
		return false;
	}
}
