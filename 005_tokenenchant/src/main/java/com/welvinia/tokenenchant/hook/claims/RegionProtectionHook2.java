/*
 * Bridges a region-protection plugin through reflection, with every class, method and plugin name
 * taken by index from a static string table that the static initializer fills. On first use,
 * loadReflection resolves those classes and methods once into static fields and gathers flag
 * objects from a statically returned array by their ids. The permission checks fetch a query
 * object from the plugin, pass it an array of these flag objects with the location and player, and
 * return its Boolean. Region lookups convert the location and ask the world's region manager for
 * the regions there. Each reflective method calls loadReflection first, and failures fall back to
 * true, null or empty results.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import com.welvinia.tokenenchant.a.LogHolder;

class RegionProtectionHook2 extends ProtectionHook {
  /**
   * Assigned only in isAvailable when the plugin is enabled; it is the receiver for
   * getPluginMethod and getRegionManagerMethod, so methods called before that see null here.
   */
  private static Plugin protectionPlugin = null;
  /**
   * Once set, loading is never retried, even after a failed attempt; fields left null then make
   * later reflective calls throw, and those calls fall back to their default results.
   */
  private static boolean reflectionLoaded = false;
  private static Class pluginClass = null;
  private static Method getRegionManagerMethod = null;
  private static Method getPluginMethod = null;
  private static Method getPlayerMethod = null;
  private static Class queryClass = null;
  private static Method queryMethod = null;
  private static Class stateClass = null;
  private static Class locationQueryClass = null;
  private static Method stateValueMethod = null;
  private static Class protectionQueryClass = null;
  private static Method queryAllowedMethod = null;
  private static Class regionsHolderClass = null;
  private static Method getRegionsMethod = null;
  private static Class idClass = null;
  private static Method getIdMethod = null;
  private static Class regionArrayClass = null;
  private static Class regionSetClass = null;
  private static Method getApplicableMethod = null;
  private static Method getRegionsAtMethod = null;
  private static Method getPriorityMethod = null;
  private static Method getRegionIdMethod = null;
  private static Class locatorClass = null;
  private static Method locatorMethod = null;
  /**
   * These six fields hold elements of the array returned by getRegionsMethod, chosen by matching
   * each element's id against table entries; any id with no match leaves its field null.
   */
  private static Class regionType;
  private static Object flagDefault;
  private static Object flagBuild;
  private static Object flagUse;
  private static Object flagInteract;
  private static Object flagDeny;
  private static Object flagPlace;

  /**
   * Resolves every reflective handle in a fixed order; a later lookup such as getApplicableMethod
   * needs regionType, which is loaded first.
   */
  static void loadReflection() {
    if (reflectionLoaded) return;
    try {
      regionType = Class.forName(lookupTable[14]);
      pluginClass = Class.forName(lookupTable[6]);
      getRegionManagerMethod = pluginClass.getMethod(lookupTable[26], new Class[] {
          World.class
      });
      getPluginMethod = pluginClass.getMethod(lookupTable[31], new Class[0]);
      getPlayerMethod = pluginClass.getMethod(lookupTable[21], new Class[] {
          Player.class
      });
      queryClass = Class.forName(lookupTable[15]);
      queryMethod = queryClass.getMethod(lookupTable[5], new Class[0]);
      stateClass = Class.forName(lookupTable[25]);
      locationQueryClass = Class.forName(lookupTable[1]);

      protectionQueryClass = Class.forName(lookupTable[18]);
      queryAllowedMethod =
          protectionQueryClass.getMethod(lookupTable[3], new Class[] {
              Location.class, Player.class, locationQueryClass
          });

      regionsHolderClass = Class.forName(lookupTable[33]);
      getRegionsMethod = regionsHolderClass.getMethod(lookupTable[7], new Class[0]);
      idClass = Class.forName(lookupTable[16]);
      getIdMethod = idClass.getMethod(lookupTable[2], new Class[0]);
      regionArrayClass = Class.forName(lookupTable[22]);
      regionSetClass = Class.forName(lookupTable[13]);
      getApplicableMethod =
          regionSetClass.getMethod(lookupTable[20], new Class[] {
              regionType
          });
      getRegionsAtMethod =
          regionSetClass.getMethod(lookupTable[11], new Class[] {
              regionType
          });
      // Kept local because only its priority and id methods are needed later, by
      // getPriorityRegionAt.
      Class regionClass = Class.forName(lookupTable[28]);
      getPriorityMethod = regionClass.getMethod(lookupTable[9], new Class[0]);
      getRegionIdMethod = regionClass.getMethod(lookupTable[12], new Class[0]);
      locatorClass = Class.forName(lookupTable[29]);
      locatorMethod =
          locatorClass.getMethod(lookupTable[8], new Class[] {
              Location.class
          });
      stateValueMethod = stateClass.getMethod(lookupTable[27], new Class[0]);
      // Invoked with a null receiver, so this is a static method. The result is read through
      // java.lang.reflect.Array because its element type is only known at run time.
      Object regionArray = regionArrayClass.cast(getRegionsMethod.invoke(null, new Object[0]));
      int regionCount = Array.getLength(regionArray);
      for (int i = 0; i < regionCount; i++) {
        Object region = Array.get(regionArray, i);
        String regionName = (String) getIdMethod.invoke(region, new Object[0]);
        // The hash code narrows the candidates and equals then confirms, so a colliding id is not
        // taken by mistake; if two elements share an id, the later one overwrites the field.
        switch (regionName.hashCode()) {
          case 116103:
            if (regionName.equals(lookupTable[30])) {
              flagDeny = region;
            }
            break;
          case -1885863784:
            if (regionName.equals(lookupTable[4])) {
              flagPlace = region;
            }
            break;
          case 94094958:
            if (regionName.equals(lookupTable[24])) {
              flagDefault = region;
            }
            break;
          case 570398262:
            if (regionName.equals(lookupTable[10])) {
              flagInteract = region;
            }
            break;
          case -219688001:
            if (regionName.equals(lookupTable[19])) {
              flagBuild = region;
            }
            break;
          case -206941241:
            if (regionName.equals(lookupTable[17])) {
              flagUse = region;
            }
            break;
        }
      }
    } catch (Exception e) {
      // An exception stops resolution at the failing step, leaving that handle and every later one
      // null.
      e.printStackTrace();
    }
    // Set after the try, so a failed load still counts as done.
    reflectionLoaded = true;
  }

  @Override
  String getPluginName() {
    // Uses the same table entry as the plugin lookup in isAvailable.
    return lookupTable[32];
  }

  @Override
  boolean isAvailable(Set<ProtectionHook> availableHooks) {
    boolean available = false;
    // The enabled check uses entry 23 while the instance is fetched under entry 32, so both
    // entries must name plugins that are present for protectionPlugin to be non-null.
    if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupTable[23])) {
      PluginManager pluginManager = Bukkit.getServer().getPluginManager();
      protectionPlugin = pluginManager.getPlugin(lookupTable[32]);
      try {
        // If this class loads, the hook stays unavailable. Any Throwable, including linkage
        // errors, marks it available.
        Class.forName(lookupTable[0]);
      } catch (Throwable e) {
        // this hook only applies when that class is absent
        if (!availableHooks.contains(this)) {
          availableHooks.add(this);
        }
        available = true;
      }
    }
    return available;
  }

  @Override
  boolean canBuild(Player player, Location location, int itemid, byte damage) {
    loadReflection();
    try {
      // The plugin field is the receiver and no arguments are passed. Its result then supplies the
      // query object through queryMethod.
      Object pluginInstance = getPluginMethod.invoke(protectionPlugin);
      Object query = queryMethod.invoke(pluginInstance);
      // The array is created with stateClass as its element type rather than Object and is passed
      // as a single third argument.
      Object flags = Array.newInstance(stateClass, 2);
      Array.set(flags, 0, flagDefault);
      Array.set(flags, 1, flagBuild);

      // A null Boolean here throws, and the catch below turns that into a true result.
      return ((Boolean) queryAllowedMethod.invoke(query, new Object[] {
          location, player, flags
      })).booleanValue();
    } catch (Exception | Error e) {
      // Both Exceptions and Errors are caught, so any reflective failure lets the build through.
      e.printStackTrace();
    }
    return true;
  }

  @Override
  boolean canBreak(Player player, Location location, int itemid, byte damage) {
    loadReflection();
    try {
      Object pluginInstance = getPluginMethod.invoke(protectionPlugin);
      Object query = queryMethod.invoke(pluginInstance);
      // Same query as canBuild, but with three flag objects, adding flagUse.
      Object flags = Array.newInstance(stateClass, 3);
      Array.set(flags, 0, flagDefault);
      Array.set(flags, 1, flagBuild);
      Array.set(flags, 2, flagUse);

      return ((Boolean) queryAllowedMethod.invoke(query, new Object[] {
          location, player, flags
      })).booleanValue();
    } catch (Exception | Error e) {
      // The trace prints only once LogHolder reports itself initialized; otherwise the failure is
      // silent and the result is true.
      if (LogHolder.initialized) e.printStackTrace();
    }
    return true;
  }

  @Override
  boolean isInRegion(Player player, Location location) {
    loadReflection();
    try {
      // Called statically with the location; the converted value is what the region manager
      // methods accept.
      Object localBlockVector = locatorMethod.invoke(null, new Object[] {
          location
      });
      // Region managers are per world, so the location's own world selects the manager.
      Object regionManager =
          getRegionManagerMethod.invoke(protectionPlugin, new Object[] {
              location.getWorld()
          });
      // true when no region applies at the location
      return ((List) getApplicableMethod.invoke(regionManager, new Object[] {
          localBlockVector
      })).size() == 0;
    } catch (Exception | Error e) {
      if (LogHolder.initialized) e.printStackTrace();
    }
    return true;
  }

  @Override
  String findMatchingRegion(Location location, List<String> regionsId) {
    loadReflection();
    try {
      Object localBlockVector = locatorMethod.invoke(null, new Object[] {
          location
      });
      Object regionManager =
          getRegionManagerMethod.invoke(protectionPlugin, new Object[] {
              location.getWorld()
          });
      // Elements are cast to String while iterating. The first applicable id found in regionsId
      // wins, in the manager's order. The result is null when nothing matches, when regionsId is
      // empty or when the call fails.
      for (String str : (List<String>) getApplicableMethod.invoke(regionManager, new Object[] {
          localBlockVector
      }))
        for (String r : regionsId) {
          if (r.equals(str)) return str;
        }
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  List<Chunk> getChunksAt(Location location, boolean includePriorityRegions) {
    List<Chunk> chunks = new ArrayList<>();
    // Returns only the chunk containing the location; includePriorityRegions has no effect.
    chunks.add(location.getChunk());
    return chunks;
  }

  @Override
  List<UUID> getOwnersAt(Location location) {
    // This and the following owner, member and region queries all return a new empty list, with no
    // reflection involved.
    return new ArrayList<>();
  }

  @Override
  List<UUID> getOwnersOfRegion(String regionName) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getMembersAt(Location location) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getRegionsOf(Player player) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getMembersOfRegion(String regionName) {
    return new ArrayList<>();
  }

  @Override
  boolean canInteractAt(Player player, Location location) {
    loadReflection();
    try {
      Object localRegionPlayer = getPluginMethod.invoke(protectionPlugin);
      Object query = queryMethod.invoke(localRegionPlayer);
      Object flags = Array.newInstance(stateClass, 1);
      // Falls back to flagDeny when flagInteract was not found; if neither was found, the array
      // element stays null.
      Array.set(flags, 0, (flagInteract != null) ? flagInteract : flagDeny);

      return ((Boolean) queryAllowedMethod.invoke(query, new Object[] {
          location, player, flags
      })).booleanValue();
    } catch (Exception | Error e) {
      if (LogHolder.initialized) e.printStackTrace();
    }
    return true;
  }

  @Override
  List<String> getRegionIdsAt(Location location) {
    loadReflection();
    // Stays null when the reflective call fails, unlike the empty lists returned by the owner and
    // member queries.
    List<String> regions = null;
    try {
      Object localBlockVector = locatorMethod.invoke(null, new Object[] {
          location
      });
      Object regionManager =
          getRegionManagerMethod.invoke(protectionPlugin, new Object[] {
              location.getWorld()
          });
      regions =
          (List<String>) getApplicableMethod.invoke(regionManager, new Object[] {
              localBlockVector
          });
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
    return regions;
  }

  @Override
  String getPriorityRegionAt(Location location) {
    loadReflection();
    String regionId = null;
    try {
      Object localBlockVector = locatorMethod.invoke(null, new Object[] {
          location
      });
      Object regionManager =
          getRegionManagerMethod.invoke(protectionPlugin, new Object[] {
              location.getWorld()
          });
      // Starting one above Integer.MIN_VALUE means a region whose priority is exactly
      // Integer.MIN_VALUE is never picked. Because the comparison is strict, ties keep the earlier
      // region: priorities 0, 5, 5 select the first region with priority 5.
      int priority = -2147483647;
      for (Object routed : (Iterable<?>) getRegionsAtMethod.invoke(regionManager, new Object[] {
          localBlockVector
      })) {
        // Each element's priority and id are read through methods resolved from the region class
        // in loadReflection.
        int value = ((Integer) getPriorityMethod.invoke(routed, new Object[0])).intValue();

        if (value > priority) {
          priority = value;
          regionId = (String) getRegionIdMethod.invoke(routed, new Object[0]);
        }
      }
      return regionId;
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
    return regionId;
  }

  @Override
  boolean canUseAt(Player player, Location interactedLoc) {
    loadReflection();
    try {
      Object localRegionPlayer = getPluginMethod.invoke(protectionPlugin);
      Object query = queryMethod.invoke(localRegionPlayer);
      Object flags = Array.newInstance(stateClass, 1);
      // Only flagPlace is queried; if it is null, the query receives an array holding one null
      // element.
      Array.set(flags, 0, flagPlace);

      return ((Boolean) queryAllowedMethod.invoke(query, new Object[] {
          interactedLoc, player, flags
      })).booleanValue();
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Filled once by the static initializer below; the integer indexes used throughout the class
   * refer to positions in this array.
   */
  private static final String[] lookupTable;

  // Decodes the packed string table: each segment is prefixed by its length
  // and XOR-masked with a per-block key and a position-dependent value.
  static {
    // Sized for 34 entries; count advances once per decoded segment across both blocks.
    String[] decoded = new String[34];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // A char used as a number: '%' is 37, the length of the first segment.
    char segmentLength = '%';
    int key = 102;
    boolean lastPart = false;
    int pos = -1;
    while (true) {
      // On the first pass this moves pos from -1 to 0. On later passes it steps past the length
      // character read at the end of the previous pass.
      pos++;
      char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // The mask repeats every 7 characters, and each character is XORed with key ^ mask. For
        // example, index 8 gives mask 125, so with key 102 the character is XORed with 27.
        switch (index % 7) {
          case 0:
            mask = 16;
            break;
          case 1:
            mask = 125;
            break;
          case 2:
            mask = 124;
            break;
          case 3:
            mask = 61;
            break;
          case 4:
            mask = 47;
            break;
          case 5:
            mask = 45;
            break;
          default:
            mask = 96;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      // Interned so that equal table strings share one instance.
      decoded[count++] = new String(chars).intern();
      // Moves pos past the segment just read; while data remains, the character at pos gives the
      // next segment's length.
      if ((pos += segmentLength) < packedLength) {
        segmentLength = packed.charAt(pos);
        continue;
      }
      // The loop ends only after the second block runs out of data.
      if (lastPart) {
        break;
      }
      // the second block has its own first length and key
      lastPart = true;
      packed = "";
      packedLength = "".length();
      // The second block starts again at position 0 with a first length of 10 ('\n') and key 97.
      segmentLength = '\n';
      key = 97;
      pos = -1;
    }
    lookupTable = decoded;
    // Ensures that the first call to loadReflection performs the reflective lookups.
    reflectionLoaded = false;
  }
}
