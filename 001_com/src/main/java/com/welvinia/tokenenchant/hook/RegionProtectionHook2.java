/*
 * Answers build, break, interact and use permission checks and region-name lookups for a region
 * protection plugin entirely through reflection, so that plugin's classes are resolved only at run
 * time. checkAndRegister adds the hook when the named plugin is enabled and a probe class cannot
 * be loaded, and it stores the plugin instance that the queries use as their receiver. Each
 * reflective query first calls initialize, which looks up classes, methods and flag objects once
 * into static fields shared by all instances. Permission checks pass a location, a player and an
 * array of flags to a query object and return true on any failure, while name lookups return null.
 */
package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import com.welvinia.tokenenchant.core.LogSetup;

/**
 * All lookup state is static, so the last checkAndRegister call sets protectionPlugin for every
 * instance, and initialize runs its lookups at most once per class.
 */
class RegionProtectionHook2 extends ProtectionHook {

	private static Plugin protectionPlugin;
	/**
	 * Guards initialize so the reflective lookups happen once; it is set at the end of both the
	 * normal and the failing path.
	 */
	private static boolean initialized = false;
	private static Class regionPluginClass;
	private static java.lang.reflect.Method getManagerMethod;
	private static java.lang.reflect.Method getRegistryMethod;
	private static java.lang.reflect.Method getPlayerRegionsMethod;
	private static Class registryClass;
	private static java.lang.reflect.Method getRegionsMethod;
	private static Class flagClass;
	private static Class stateClass;
	private static java.lang.reflect.Method getFlagMethod;
	private static Class queryClass;
	private static java.lang.reflect.Method applicableMethod;
	private static Class utilClass;
	private static java.lang.reflect.Method getAllRegionsMethod;
	private static Class regionClass;
	private static java.lang.reflect.Method getIdMethod;
	private static Class regionArrayClass;
	private static Class applicableListClass;
	private static java.lang.reflect.Method getApplicableMethod;
	private static java.lang.reflect.Method getRegionSetMethod;
	private static java.lang.reflect.Method getPriorityMethod;
	private static java.lang.reflect.Method getNameMethod;
	private static Class locationUtilClass;
	private static java.lang.reflect.Method toRegionLocationMethod;
	private static Class vectorClass;
	/**
	 * Flag objects picked out of the plugin's flag registry by exact id match; any flag whose id
	 * is not found stays null.
	 */
	private static Object primaryFlag;
	private static Object secondaryFlag;
	private static Object tertiaryFlag;
	private static Object preferredFlag;
	private static Object fallbackFlag;
	private static Object singleFlag;
	/**
	 * Filled once by the static initializer; initialize, getHookName and checkAndRegister read it
	 * by fixed index.
	 */
	private static final String[] encodedStrings;

	static {
		// Decodes the string table: length-prefixed segments, XOR-masked with a per-part key
		String[] decoded = new String[34];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int segmentLength = 3;
		int position = -1;
		int baseKey = 89;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 95;
					break;
				case 4:
					mask = 17;
					break;
				case 5:
					mask = 29;
					break;
				default:
					mask = 88;
					break;
				}
				chars[index] = (char) (chars[index] ^ (baseKey ^ mask));
				index++;
			} while (index < chars.length);
			// Segments are interned and stored in the order they are read, so each index in the
			// table follows segment order.
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < encodedLength) {
				// The character right after a segment gives the length of the next segment.
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// When the first part runs out, a second part starts with its own base key and
			// first-segment length, and lastPart stops the loop once that part is consumed.
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = 8;
			position = -1;
			baseKey = 54;
			lastPart = true;
		}
		encodedStrings = decoded;
	}

	static void initialize() {
		if (initialized) {
			return;
		}
		// success never changes, so initialized becomes true even after a failed pass. The lookup
		// is then not retried, and fields not yet reached stay null, which sends later queries
		// into their catch blocks.
		boolean success = true;
		try {
			vectorClass = Class.forName(encodedStrings[28]);
			regionPluginClass = Class.forName(encodedStrings[11]);
			getManagerMethod = regionPluginClass.getMethod(encodedStrings[24], new Class[] { World.class });
			getRegistryMethod = regionPluginClass.getMethod(encodedStrings[14], new Class[0]);
			getPlayerRegionsMethod = regionPluginClass.getMethod(encodedStrings[2], new Class[] { Player.class });
			registryClass = Class.forName(encodedStrings[5]);
			getRegionsMethod = registryClass.getMethod(encodedStrings[20], new Class[0]);
			flagClass = Class.forName(encodedStrings[19]);
			stateClass = Class.forName(encodedStrings[1]);
			queryClass = Class.forName(encodedStrings[9]);
			applicableMethod = queryClass.getMethod(encodedStrings[29], new Class[] { Location.class, Player.class, stateClass });

			utilClass = Class.forName(encodedStrings[31]);
			getAllRegionsMethod = utilClass.getMethod(encodedStrings[16], new Class[0]);
			regionClass = Class.forName(encodedStrings[17]);
			getIdMethod = regionClass.getMethod(encodedStrings[26], new Class[0]);
			regionArrayClass = Class.forName(encodedStrings[15]);

			applicableListClass = Class.forName(encodedStrings[33]);
			getApplicableMethod = applicableListClass.getMethod(encodedStrings[7], new Class[] { vectorClass });
			getRegionSetMethod = applicableListClass.getMethod(encodedStrings[21], new Class[] { vectorClass });
			Class regionSetClass = Class.forName(encodedStrings[18]);
			getPriorityMethod = regionSetClass.getMethod(encodedStrings[22], new Class[0]);
			getNameMethod = regionSetClass.getMethod(encodedStrings[3], new Class[0]);
			locationUtilClass = Class.forName(encodedStrings[30]);
			toRegionLocationMethod = locationUtilClass.getMethod(encodedStrings[32], new Class[] { Location.class });
			getFlagMethod = flagClass.getMethod(encodedStrings[4], new Class[0]);
			// The static registry accessor is invoked with a null receiver. Its result is cast to
			// the array class and walked with java.lang.reflect.Array, because the element type is
			// known only at run time.
			Object regions = regionArrayClass.cast(getAllRegionsMethod.invoke((Object) null,
					(Object[]) new Class[0]));
			for (int i = 0; i < Array.getLength(regions); ++i) {
				Object flag = Array.get(regions, i);
				String id = (String) getIdMethod.invoke(flag, new Object[0]);
				int flagIndex = -1;
				// The hash picks a candidate branch and equals confirms it, so only an exact id
				// match sets flagIndex. Any other id leaves it at -1 and falls through the second
				// switch untouched.
				switch (id.hashCode()) {
				case 94094958:
					if (id.equals(encodedStrings[6])) {
						flagIndex = 0;
					}
					break;
				case -219688001:
					if (id.equals(encodedStrings[12])) {
						flagIndex = 1;
					}
					break;
				case -206941241:
					if (id.equals(encodedStrings[27])) {
						flagIndex = 2;
					}
					break;
				case 570398262:
					if (id.equals(encodedStrings[13])) {
						flagIndex = 3;
					}
					break;
				case 116103:
					if (id.equals(encodedStrings[0])) {
						flagIndex = 4;
					}
					break;
				case -1885863784:
					if (id.equals(encodedStrings[10])) {
						flagIndex = 5;
					}
					break;
				}
				// If the same id appears more than once, the later occurrence overwrites the
				// earlier flag.
				switch (flagIndex) {
				case 0:
					primaryFlag = flag;
					break;
				case 1:
					secondaryFlag = flag;
					break;
				case 2:
					tertiaryFlag = flag;
					break;
				case 3:
					preferredFlag = flag;
					break;
				case 4:
					fallbackFlag = flag;
					break;
				case 5:
					singleFlag = flag;
					break;
				}
			}
			initialized = success;
		} catch (Exception ex) {
			ex.printStackTrace();
			initialized = success;
		}
	}

	@Override
	String getHookName() {
		return encodedStrings[23];
	}

	@Override
	boolean checkAndRegister(Set<ProtectionHook> hooks) {
		boolean registered = false;
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(encodedStrings[25])) {
			protectionPlugin = Bukkit.getServer().getPluginManager().getPlugin(encodedStrings[25]);
			try {
				// Registration happens only inside the catch. If this probe class loads, the hook
				// is not added and false is returned even though the plugin is enabled.
				Class.forName(encodedStrings[8]);
			} catch (Throwable t) {
				if (!hooks.contains(this)) {
					hooks.add(this);
				}
				registered = true;
			}
		}
		return registered;
	}

	@Override
	boolean isAllowedBuild(Player player, Location location, int affectedBlocks, byte maxDistance) {
		initialize();
		try {
			// Both permission-check paths go from the plugin to its registry, then to a query
			// object. The flag array is created with flagClass so the reflective call receives an
			// array of the flag type rather than Object[].
			Object regionRegistry = getRegistryMethod.invoke(protectionPlugin, new Object[0]);
			Object regionQuery = getRegionsMethod.invoke(regionRegistry, new Object[0]);
			Object flagArray = Array.newInstance(flagClass, 2);
			Array.set(flagArray, 0, primaryFlag);
			Array.set(flagArray, 1, secondaryFlag);
			return (Boolean) applicableMethod.invoke(regionQuery, new Object[] { location, player, flagArray });
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		// Any failure, including an Error or missing lookups from initialize, is treated as
		// allowed.
		return true;
	}

	@Override
	boolean isAllowedBreak(Player player, Location location, int affectedBlocks, byte maxDistance) {
		initialize();
		try {
			Object regionRegistry = getRegistryMethod.invoke(protectionPlugin, new Object[0]);
			Object regionQuery = getRegionsMethod.invoke(regionRegistry, new Object[0]);
			// Break checks add tertiaryFlag to the two flags used for build. Failures here are
			// printed only when LogSetup.enabled is set.
			Object flagArray = Array.newInstance(flagClass, 3);
			Array.set(flagArray, 0, primaryFlag);
			Array.set(flagArray, 1, secondaryFlag);
			Array.set(flagArray, 2, tertiaryFlag);
			return (Boolean) applicableMethod.invoke(regionQuery, new Object[] { location, player, flagArray });
		} catch (Exception ex) {
			if (LogSetup.enabled) {
				ex.printStackTrace();
			}
		} catch (Error error) {
			if (LogSetup.enabled) {
				error.printStackTrace();
			}
		}
		return true;
	}

	@Override
	boolean isUnprotected(Player player, Location location) {
		initialize();
		try {
			// The location is converted by a static utility into the vector type that the
			// manager's lookup methods take. The manager is fetched for the location's world.
			Object vector = toRegionLocationMethod.invoke((Object) null, new Object[] { location });
			Object regionManager = getManagerMethod.invoke(protectionPlugin,
					new Object[] { location.getWorld() });
			// An empty applicable list means no region covers the point. A failure also yields
			// true.
			return ((List) getApplicableMethod.invoke(regionManager, new Object[] { vector })).size() == 0;
		} catch (Exception ex) {
			if (LogSetup.enabled) {
				ex.printStackTrace();
			}
		} catch (Error error) {
			if (LogSetup.enabled) {
				error.printStackTrace();
			}
		}
		return true;
	}

	@Override
	String findMatchingRegion(Location location, List<String> regionNames) {
		initialize();
		try {
			Object vector = toRegionLocationMethod.invoke((Object) null, new Object[] { location });
			Object regionManager = getManagerMethod.invoke(protectionPlugin,
					new Object[] { location.getWorld() });
			// Region order from the manager decides the result. For regions [a, b] and names [b,
			// a], "a" is returned, because the outer loop runs over regions. The result is null
			// when nothing matches.
			Iterator regionIterator = ((List) getApplicableMethod.invoke(regionManager, new Object[] { vector })).iterator();
			while (regionIterator.hasNext()) {
				String regionName = (String) regionIterator.next();
				Iterator nameIterator = regionNames.iterator();
				while (nameIterator.hasNext()) {
					String name = (String) nameIterator.next();
					if (name.equals(regionName)) {
						return regionName;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return null;
	}

	@Override
	List<Chunk> getAffectedChunks(Location location, boolean reach) {
		// reach is ignored; the result always holds exactly the chunk containing the location.
		ArrayList<Chunk> chunks = new ArrayList<Chunk>();
		chunks.add(location.getChunk());
		return chunks;
	}

	@Override
	List<UUID> getMembersAt(Location location) {
		// These lookups are not backed by the plugin and each returns a new, empty, mutable list.
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getMembersOf(String customRegion) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getOwnersAt(Location location) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getRegionsOf(Player player) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getRegionMembers(String name) {
		return new ArrayList<UUID>();
	}

	@Override
	boolean isAllowedInteract(Player player, Location location) {
		initialize();
		try {
			Object regionRegistry = getRegistryMethod.invoke(protectionPlugin, new Object[0]);
			Object regionQuery = getRegionsMethod.invoke(regionRegistry, new Object[0]);
			Object flagArray = Array.newInstance(flagClass, 1);
			// preferredFlag is used when it was found during initialize; otherwise fallbackFlag is
			// used, which may itself be null.
			Array.set(flagArray, 0, (preferredFlag != null) ? preferredFlag : fallbackFlag);
			return (Boolean) applicableMethod.invoke(regionQuery, new Object[] { location, player, flagArray });
		} catch (Exception ex) {
			if (LogSetup.enabled) {
				ex.printStackTrace();
			}
		} catch (Error error) {
			if (LogSetup.enabled) {
				error.printStackTrace();
			}
		}
		return true;
	}

	@Override
	List<String> getRegionNames(Location location) {
		initialize();
		List<String> regionNames = null;
		try {
			Object vector = toRegionLocationMethod.invoke((Object) null, new Object[] { location });
			Object regionManager = getManagerMethod.invoke(protectionPlugin,
					new Object[] { location.getWorld() });
			List<String> regions = (List<String>) getApplicableMethod.invoke(regionManager, new Object[] { vector });
			// The manager's list is returned as is, and null is returned when any step fails.
			regionNames = regions;
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return regionNames;
	}

	@Override
	String getTopRegionName(Location location) {
		initialize();
		String regionName = null;
		try {
			Object vector = toRegionLocationMethod.invoke((Object) null, new Object[] { location });
			Object regionManager = getManagerMethod.invoke(protectionPlugin,
					new Object[] { location.getWorld() });
			// The search starts just above Integer.MIN_VALUE and uses a strict comparison. With
			// priorities 5, 10, 10, the first region at 10 wins, and a region at Integer.MIN_VALUE
			// is never chosen.
			int priority = -2147483647;
			Iterator regionIterator = ((Iterable) getRegionSetMethod.invoke(regionManager, new Object[] { vector })).iterator();
			while (regionIterator.hasNext()) {
				Object region = regionIterator.next();
				// A null priority would fail on unboxing; the catch then returns whatever name was
				// chosen so far.
				Integer thisPriority = (Integer) getPriorityMethod.invoke(region, new Object[0]);
				if (thisPriority > priority) {
					priority = thisPriority;
					regionName = (String) getNameMethod.invoke(region, new Object[0]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return regionName;
	}

	@Override
	boolean isAllowedUse(Player player, Location block) {
		initialize();
		try {
			Object regionRegistry = getRegistryMethod.invoke(protectionPlugin, new Object[0]);
			Object regionQuery = getRegionsMethod.invoke(regionRegistry, new Object[0]);
			Object flagArray = Array.newInstance(flagClass, 1);
			// Use checks consult singleFlag alone and return true on any failure.
			Array.set(flagArray, 0, singleFlag);
			return (Boolean) applicableMethod.invoke(regionQuery, new Object[] { block, player, flagArray });
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return true;
	}

}
