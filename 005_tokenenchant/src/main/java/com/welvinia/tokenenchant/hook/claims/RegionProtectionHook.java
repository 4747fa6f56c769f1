package com.welvinia.tokenenchant.hook.claims;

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

import com.welvinia.tokenenchant.a.LogHolder;

@SuppressWarnings("JavaReflectionMemberAccess")
class RegionProtectionHook extends ProtectionHook {

	private static boolean methodsLoaded;
	private static final String[] names;
	// decodes the packed lookup strings used by the reflective calls below
	static {
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '4';
		int key = 115;
		boolean lastBlock = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int i = 0;
			// the first character is always decoded
			do {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 30;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 17;
						break;
					case 4:
						mask = 13;
						break;
					case 5:
						mask = 61;
						break;
					default:
						mask = 7;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += segmentLength) < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			segmentLength = '\u000b';
			pos = -1;
			key = 90;
			lastBlock = true;
		}
		
		names = decoded;
		methodsLoaded = false;
	}

	// looks up the reflective accessors once
	private static void initReflection() {
		boolean guarded = ProtectionHook.isGuarded();

		if(methodsLoaded) {
			return;
		}

		try {
			getRegionMethod = Class.forName(names[4]).getMethod(names[3], Location.class);
			Class clazz = Class.forName(names[0]);
			getMembersMethod = clazz.getMethod(names[5]);
			getOwnersMethod = clazz.getMethod(names[1]);
			getExtraMethod = clazz.getMethod(names[6]);
		} catch (Exception e) {
			boolean logInfo = LogHolder.initialized;
			if(!guarded) {
				methodsLoaded = logInfo;
				return;
			}
    		if(logInfo)
				e.printStackTrace();
			methodsLoaded=true;
			return;
		}

		methodsLoaded = true;
	}

	private static Method getRegionMethod;
	private static Method getMembersMethod;
	private static Method getOwnersMethod;
	private static Method getExtraMethod;
	
	@Override
	boolean isHookActive(Set<ProtectionHook> blackListed) {
		boolean suspended = ProtectionHook.isSuspended();
		boolean isEnabled = Bukkit.getServer().getPluginManager().isPluginEnabled(names[2]);

		if (suspended) {
			return isEnabled;
		}

		if (!isEnabled) {
			return false;
		}

		boolean contains = blackListed.contains(this);
		if (!contains) {
			blackListed.add(this);
		}

		return true;
	}

	@Override
	String getHookName() {
		return names[7];
	}

	@Override
	boolean canUseAt(Player p, Location l, int radSq, byte mode) {
		return canUseAtDetailed(p, l, radSq, mode);
	}
	
	@Override
	boolean canUseAtDetailed(Player p, Location l, int radSq, byte mode) {
		return isMemberAt(p, l);
	}

	@SuppressWarnings("unchecked")
	@Override
	boolean isMemberAt(Player player, Location loc) {
		initReflection();
		return getOwnersAt(loc).contains(player.getUniqueId());
	}
	@SuppressWarnings("unused")
	@Override
	List<Chunk> getChunksAt(Location loc, boolean flag) {
		List<Chunk> l = new ArrayList<>();
		l.add(loc.getChunk());
		return l;
	}
	
	@SuppressWarnings("unused")
	@Override
	List<UUID> getMembersAt(Location loc) {
		boolean guarded = ProtectionHook.isGuarded();

		initReflection();

		List<UUID> members = new ArrayList<>();

		try {
			Object obj = getRegionMethod.invoke(null, loc);
			if (guarded) {
				if (obj == null) {
					return members;
				}
				obj = getMembersMethod.invoke(obj);
			}
			members = Arrays.asList((UUID[]) obj);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return members;
	}

	@Override
	List<UUID> getMembersByName(String member) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnersAt(Location loc) {
		boolean suspended = ProtectionHook.isSuspended();

		initReflection();

		List<UUID> owners = new ArrayList<>();

		try {
			Object obj = getRegionMethod.invoke(null, loc);
			if (!suspended) {
				if (obj == null) {
					return owners;
				}
				obj = getOwnersMethod.invoke(obj);
			}
			owners = Arrays.asList((UUID[]) obj);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return owners;
	}
	@Override
	List<UUID> getMemberIdsFor(Player member) {
		return new ArrayList<>();
	}
	
	@Override
	List<UUID> getMemberIdsByName(String memberName) {
		return new ArrayList<>();
	}
}
