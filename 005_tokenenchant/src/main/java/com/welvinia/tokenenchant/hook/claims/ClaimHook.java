/*
 * Adapts an external claim plugin, reached only through reflection, to the ProtectionHook contract
 * used by the rest of the plugin. isHooked decides whether the hook applies; initReflection then
 * resolves that plugin's classes and methods once into shared static fields. Every query method
 * calls initReflection first and then chains the cached handles, usually turning a Location into
 * the plugin's location wrapper, looking up the claim through the manager and reading owners,
 * members or chunks from it. Any failure inside a query is caught, so callers get false or a list
 * that may be empty or partly filled, never an exception.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Constructor;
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

import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.core.util.ReflectUtil;

class ClaimHook extends ProtectionHook {
  /**
   * Guards initReflection so lookup runs once per class load; it is set to true even when lookup
   * throws partway, so handles left null stay null and later queries fall into their catch blocks.
   */
  private static boolean initialized;

  private static Class apiClass;
  /**
   * Static method invoked with a null receiver; its last parameter type is chosen in
   * initReflection depending on whether fallbackPermission could be read.
   */
  private static Method permissionMethod;

  private static Class wrapperClass;
  private static Method getWorldMethod;
  private static Method getChunkXMethod;
  private static Method getChunkZMethod;
  private static Constructor wrapperConstructor;

  private static Class managerClass;
  private static Method getManagerMethod;
  private static Method getClaimMethod;
  private static Method getClaimedSetMethod;

  private static Method getInstanceMethod;
  private static Method getIdMethod;
  private static Method getPlayerMethod;

  private static Class claimClass;
  private static Method getOwnerMethod;

  private static Class playerApiClass;
  private static Method getWrapperMethod;

  private static Class wrapperApiClass;
  private static Method getNameMethod;
  private static Method getPlayerWrapperMethod;

  private static Method getMembersMethod;
  private static Method getPlayerFromWrapperMethod;
  private static Method getUuidStringMethod;

  private static Method addMethod;

  /**
   * Static values read from the optional permission class; when null, canAccess and canBuild pass
   * plain strings from the string table instead.
   */
  private static Object fallbackPermission;
  private static Object fallbackFlag;

  /**
   * Table of every class, method and message name used below; methods refer to entries only by
   * index, so the order built by the static block must not change.
   */
  private static final String[] strings;

    static {
        // Decodes the packed, xor-masked string table; each part is followed by the length of the next one.
        String[] values = new String[37];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '!';
        int position = -1;
        boolean secondBlock = false;
        // Each pass XORs one part with a key that cycles over seven positions, stores the interned
        // result in the next slot, then reads the following part's length from the char right
        // after it; when the first block is used up, the loop switches once to the second block
        // and stops when that one ends.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (16 ^ mask));
                index++;
            } while (index < chars.length);
            values[count++] = new String(chars).intern();
            position += partLength;
            if (position < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (secondBlock)
                break;
            data = "";
            dataLength = "".length();
            partLength = '\t';
            position = -1;
            secondBlock = true;
        }
        strings = values;
        initialized = false;
    }

    @Override
    boolean isHooked(Set<ProtectionHook> hooked) {
        // The hook applies only when the plugin is enabled and its version string starts with the
        // expected prefix.
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(strings[16])) return false;
        if (!Bukkit.getServer().getPluginManager().getPlugin(strings[22]).getDescription().getVersion().startsWith(strings[36])) return false;
        // Adding to a set is idempotent here; the hook reports true whether or not it was already
        // registered.
        if (hooked.contains(this)) return true;
        hooked.add(this);
        return true;
    }

    static void initReflection() {
        
        if(initialized)
            return;
        try {
            Class<?> checkPermClass = null;
            
            // The permission class is optional; if it or either static value is missing, both
            // fallbacks become null and the string-based overload is looked up instead.
            try {
                checkPermClass = Class.forName(strings[31]);
                fallbackPermission = ReflectUtil.getStaticValue(checkPermClass, strings[27]);
                fallbackFlag = ReflectUtil.getStaticValue(checkPermClass, strings[7]);
            } catch(Throwable t) {
                fallbackPermission = null;
                fallbackFlag = null;
            }
            
                
            apiClass = Class.forName(strings[23]);
            // The overload picked here must match how canBuild and canAccess pass their third
            // argument, either a String or a value of the permission class.
            if(fallbackPermission == null)
                permissionMethod = apiClass
                    .getMethod(strings[26], Player.class, 
                        Location.class, String.class, boolean.class);
            else
                permissionMethod = apiClass
                    .getMethod(strings[24], 
                        Player.class, Location.class, checkPermClass, boolean.class);
            
            claimClass = Class.forName(strings[34]);
            getOwnerMethod = claimClass.getMethod(strings[20]);
            
            wrapperClass = Class.forName(strings[4]);
            getWorldMethod = wrapperClass.getMethod(strings[10]);
            getChunkXMethod = wrapperClass.getMethod(strings[33]);
            getChunkZMethod = wrapperClass.getMethod(strings[11]);
            wrapperConstructor = wrapperClass.getConstructor(Location.class);
            
            managerClass = Class.forName(strings[9]);
            getManagerMethod = managerClass.getMethod(strings[18]);
            getClaimMethod = managerClass.getMethod(strings[8], wrapperClass);
            getClaimedSetMethod = managerClass.getMethod(strings[30], claimClass);
            
            Class<?> coreClass = Class.forName(strings[28]);
            getInstanceMethod = coreClass.getMethod(strings[1]);
            getIdMethod = coreClass.getMethod(strings[29]);
            getPlayerMethod = coreClass.getMethod(strings[19], String.class);
            
            playerApiClass = Class.forName(strings[0]);
            getWrapperMethod = playerApiClass.getMethod(strings[21]);
            
            wrapperApiClass = Class.forName(strings[3]);
            getNameMethod = wrapperApiClass.getMethod(strings[1]);
            getPlayerWrapperMethod = wrapperApiClass.getMethod(strings[6], 
                Player.class);
            getMembersMethod = claimClass.getMethod(strings[32]);
            getPlayerFromWrapperMethod = playerApiClass
                .getMethod(strings[35]);
            getUuidStringMethod = playerApiClass.getMethod(strings[2]);
            
            addMethod = claimClass.getMethod(strings[25], 
                wrapperClass);
            
        } catch(Exception e) {
            // Any missing class or method aborts the remaining lookups, leaving later handles
            // null.
            LogHolder.logger.warning(strings[12]);
            e.printStackTrace();
        }
        initialized = true;
    }
    
    @Override
    String getName() {
        return strings[5];
    }
    
    @Override
    boolean canBuild(Player player, Location loc, int mB, 
        byte isMobSpawner) {
        
        initReflection();
        
        try {
            // Denies building when the permission call throws or its handle is missing, since the
            // catch returns false.
            return (boolean)(fallbackFlag == null ? 
                permissionMethod.invoke(null, player, loc, strings[14], false) :
                permissionMethod.invoke(null, player, loc, fallbackFlag, false));
        } catch (Exception | Error e) {
            if(LogHolder.debug)
                e.printStackTrace();
            return false;
        }
    }
    
    @Override
    boolean canAccess(Player player, Location loc, int mB, 
        byte isMobSpawner) {
        
        initReflection();
        
        try {
            // Same call as canBuild, but with the access value or string rather than the build
            // one.
            return (boolean)(fallbackPermission == null ? 
                permissionMethod.invoke(null, player, loc, strings[15], false) :
                permissionMethod.invoke(null, player, loc, fallbackPermission, false));
        } catch (Exception | Error e) {
            if(LogHolder.debug)
                e.printStackTrace();
            return false;
        }
    }
    
    @Override
    boolean isOwner(Player player, Location loc) {
        initReflection();
        try {
            // Wraps the Location in the plugin's location type, because the manager looks claims
            // up by that wrapper rather than by a Bukkit Location.
            Object lWrapper = wrapperConstructor.newInstance(loc);
            Object claim = getClaimMethod.invoke(getManagerMethod.invoke(null), lWrapper);
            
            // If there is no claim at the location, claim is null and the resulting
            // NullPointerException yields false.
            return claim.equals(getIdMethod.invoke(getInstanceMethod.invoke(null)));
        } catch(Exception | Error e) {
            if(LogHolder.debug)
                e.printStackTrace();
            return false;
        }
    }
    
    private static Chunk toChunk(Object wrapper) throws IllegalStateException {
        try {
            World world = (World)getWorldMethod.invoke(wrapper);
            // The wrapper reports chunk coordinates as long; they are narrowed to int for
            // World.getChunkAt.
            Integer x = new Integer((int)(long)getChunkXMethod.invoke(wrapper));

            if(x == null) throw new IllegalStateException(
                strings[13]);

            Integer z = new Integer((int)(long)getChunkZMethod.invoke(wrapper));

            if(z == null) throw new IllegalStateException(
                strings[17]);

            return world.getChunkAt(x, z);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Reached only after a failure, whose trace is printed regardless of the debug flag.
        return null;
    }
    
    @Override
    List<Chunk> getChunks(Location loc, boolean onlyClaimed) {
        initReflection();
        
        List<Chunk> chunks = new ArrayList<>();
        try {
            // The manager is fetched separately for the claim lookup and for the chunk set; the
            // onlyClaimed flag has no effect on which chunks are returned.
            Object claim = getClaimMethod.invoke(getManagerMethod.invoke(null), wrapperConstructor.newInstance(loc));
            Set set = (Set)getClaimedSetMethod.invoke(getManagerMethod.invoke(null), claim);

            // Because toChunk returns null on failure, the list may hold null entries; a failure
            // partway leaves the chunks gathered so far.
            for(Object o : set) {
                chunks.add(toChunk(o));
            }
        } catch(Exception | Error e) {
            if(LogHolder.debug)
                e.printStackTrace();
        }
        return chunks;
    }
    
    @Override
    List<UUID> getOwners(Location loc) {
        initReflection();
        
        List<UUID> owners = new ArrayList();
        try {
            Object lWrapper = wrapperConstructor.newInstance(loc);
            Object claim = getClaimMethod.invoke(getManagerMethod.invoke(null), lWrapper);
            // The owner comes back as the plugin's player object, and getPlayerFromWrapperMethod
            // turns it into a Bukkit Player; if that player is null, the cast and UUID read throw
            // and the list stays empty.
            Object owner = getOwnerMethod.invoke(claim);
            // At most one UUID is ever added, so callers get either a single owner or an empty
            // list.
            UUID uuid = ((Player)getPlayerFromWrapperMethod.invoke(owner)).getUniqueId();
            owners.add(uuid);
        } catch(Exception | Error e) {
            if(LogHolder.debug)
                e.printStackTrace();
        }
        return owners;
    }
    
    @Override
    List<UUID> getOwnersByName(String username) {
        initReflection();
        
        List<UUID> owners = new ArrayList();
        try {
            Object instance = getInstanceMethod.invoke(null);
            // Resolves the plugin's player record by name from the core instance, then reads its
            // owner the same way as getOwners.
            Object player = getPlayerMethod.invoke(instance, username);
            Object owner = getOwnerMethod.invoke(player);
            UUID uuid = ((Player)getPlayerFromWrapperMethod.invoke(owner)).getUniqueId();
            owners.add(uuid);
        } catch(Exception | Error e) {
            if(LogHolder.debug)
                e.printStackTrace();
        }
        return owners;
    }
    
    @Override
    List<UUID> getMembers(Location loc) {
        initReflection();
        
        List<UUID> owners = new ArrayList();
        try {
            Object lWrapper = wrapperConstructor.newInstance(loc);
            Object claim = getClaimMethod.invoke(getManagerMethod.invoke(null), lWrapper);
            // Members are the plugin's player objects, converted via their UUID string; this
            // method prints failures regardless of the debug flag.
            Set uuids = (Set)getMembersMethod.invoke(claim);

            for(Object uuid : uuids) {
                String str = (String)getUuidStringMethod.invoke(uuid);
                // A malformed string makes UUID.fromString throw IllegalArgumentException, ending
                // the loop; for example, if the third of five members fails, the list returned
                // holds the first two.
                UUID oUuid = UUID.fromString(str);
                owners.add(oUuid);

            }
        } catch(Exception | Error e) {
            e.printStackTrace();
        }
        return owners;
    }
    
    @Override
    List<UUID> getTrustedUuids(Player player) {
        initReflection();
        
        List<UUID> uuids = new ArrayList();
        
        try {
            // Starts from the Bukkit player, not a location, so the members come from the claim
            // tied to that player's wrapper.
            Object wrapper = getPlayerWrapperMethod.invoke(null, player);
            Object claim = getWrapperMethod.invoke(wrapper);
            Set set = (Set)getMembersMethod.invoke(claim);
            for(Object uuid : set) {
                String str = (String)getUuidStringMethod.invoke(uuid);
                UUID oUuid = UUID.fromString(str);
                uuids.add(oUuid);
            }
        } catch(Exception ignore) {}
        // Exceptions are silently ignored, so an empty list can mean no trusted members or a
        // failed lookup.
        return uuids;
    }
    
    @Override
    List<UUID> getTrustedUuidsByName(String owner) {
        initReflection();
        
        List<UUID> uuids = new ArrayList();
        try {
            Object instance = getInstanceMethod.invoke(null);
            // Uses the name lookup from getOwnersByName, but passes the result straight to the
            // member query without reading an owner first.
            Object claim = getPlayerMethod.invoke(instance, owner);
            Set set = (Set)getMembersMethod.invoke(claim);
            
            for(Object o : set) {
                String str = (String)getUuidStringMethod.invoke(o);
                UUID oUuid = UUID.fromString(str);
                uuids.add(oUuid);
            }
        } catch(Exception ignore) {}
        // As in getTrustedUuids, a failure midway returns the UUIDs collected before it, with
        // nothing logged.
        return uuids;
    }
}
