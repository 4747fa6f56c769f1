/*
 * Adapts another protection plugin to the ProtectionHook contract by looking up its classes and
 * methods by name on every call, with no state beyond the names table built in the static
 * initializer. Both permission checks follow one chain: a static no-argument method on a provider
 * class, then an accessor called on that result, then a check method taking Player and Location
 * invoked on the accessor's result. Failures in either check allow the action. Membership and
 * ownership queries return empty lists.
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

import com.welvinia.tokenenchant.core.LogSetup;

class ReflectiveClaimHook2 extends ProtectionHook{
	
	private static final String[] names;

	static {
		// the table is packed in two blocks of length-prefixed segments, each block masked with its own key
		String[] decoded = new String[12];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '*';
		int position = -1;
		// Key for the first block. The second block switches to 106, so position 0 there uses 106
		// ^ 77 = 39, against 65 ^ 77 = 12 here.
		int key = 65;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 77;
					break;
				case 3:
					mask = 119;
					break;
				case 4:
					mask = 95;
					break;
				case 5:
					mask = 18;
					break;
				default:
					mask = 82;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			// When the first block runs out, the source, first segment length, position and key
			// are reset for the second block. Finishing the second block ends the loop.
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u0010';
			position = -1;
			key = 106;
			lastBlock = true;
		}
		names = decoded;
	}

    
	@Override
	String getHookName() {
		return names[4];
	}
	
	@Override
    boolean registerIfEnabled(Set<ProtectionHook> registeredHooksSet) {
		// Registration depends only on names[8] being an enabled plugin; the set keeps one entry
		// per hook and true is returned either way.
		if(Bukkit.getServer().getPluginManager().isPluginEnabled(names[8])) {
    		if(!registeredHooksSet.contains(this)) {
    			registeredHooksSet.add(this);
    		}
    		return true;
    	}
    	return false;
    }

	@Override
	boolean canInteract(Player player, Location loc, int mat, byte subId) {
		// Both interaction entry points share one check.
		return checkInteract(player, loc, mat, subId);
	}

	@Override
	boolean checkInteract(Player player, Location loc, int mat, byte subId) {
        try {
        	// Lookups are resolved again on each call, so a missing class or method shows up here
        	// as an exception rather than at load time.
        	Class<?> providerClass = Class.forName(names[11]);
        	Method instanceMethod = providerClass.getMethod(names[7]);
            Method accessorMethod = providerClass.getMethod(names[9]);
            Class<?> checkClass = Class.forName(names[2]);
            Method checkMethod = checkClass.getMethod(names[1],
            						Player.class, Location.class);
            // The static instance call takes no arguments. Its result is passed to the accessor,
            // and the accessor's result becomes the receiver of the check.
            return (boolean) checkMethod.invoke(accessorMethod.invoke(instanceMethod.invoke(null)), player, loc);
		} catch (Exception | Error e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		// Any failure is logged only when LogSetup.enabled is set, and the interaction is then
		// allowed.
		return true;
	}

    @Override
    boolean canBuild(Player player, Location loc) {
    	try {
        	// Uses the same chain as checkInteract, built from a different set of table entries.
        	Class<?> providerClass = Class.forName(names[6]);
        	Method instanceMethod = providerClass.getMethod(names[3]);
            Method accessorMethod = providerClass.getMethod(names[10]);
            Class<?> checkClass = Class.forName(names[0]);
            Method checkMethod = checkClass.getMethod(names[5],
            						Player.class, Location.class);
            return (boolean) checkMethod.invoke(accessorMethod.invoke(instanceMethod.invoke(null)), player, loc);
		} catch (Exception | Error e) {
			if (LogSetup.enabled) e.printStackTrace();
		}
		// As with interaction, a failed lookup or call permits building.
		return true;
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
}
