package com.welvinia.tokenenchant.core.internal.protection;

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

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.core.internal.io.stream.NameResolver;

/**
 * Protection hook that reaches its plugin only through reflection.
 */
class ReflectiveClaimHook extends ProtectionHook {
    
    private static boolean initialized = false;
    private static Class<?> enumClass;
    private static Class<?> protectionClass;
    private static Method checkMethod;
    private static Class<?> blockVectorClass;
    private static Method getXMethod;
    private static Method getZMethod;
    private static Method getWorldMethod;
    private static Constructor<?> blockVectorConstructor;
    private static Class<?> worldGuardClass;
    private static Method getRegionSetMethod;
    private static Method getContainerMethod;
    private static Method getApplicableRegionsMethod;
    private static Class<?> regionClass;
    private static Method getOwnersMethod;
    private static Class<?> localPlayerClass;
    private static Method getLocalRegionsMethod;
    private static Method getMembersMethod;
    private static Method getPlayerMethod;
    private static Method getMemberNamesMethod;
    private static Class<?> enumLookupClass;
    private static Method getEnumMethod;
    private static Class<?> protectionPluginClass;
    private static Method getPluginInstanceMethod;
    private static Method getPlayerRegionsMethod;
    private static Class<?> serverClass;
    private static Method getServerMethod;
    private static Method getPlayerByNameMethod;
    private static Method getInstanceMethod;
    private static Method getRegionValueMethod;
    private static Method getConsoleMethod;
    
    static void initReflection() {
        if (initialized) return;
        
        try {
            try {
                enumClass = Class.forName(strings[13]);
            } catch (ClassNotFoundException ex) {
                enumClass = null;
            }
            
            protectionClass = Class.forName(strings[4]);
            // the check signature depends on whether the optional enum class is present
            if (enumClass == null) {
                checkMethod = protectionClass.getMethod(strings[28], Player.class, Location.class, String.class, boolean.class);
            } else {
                checkMethod = protectionClass.getMethod(strings[30], Player.class, Location.class, enumClass, boolean.class);
            }
            
            regionClass = Class.forName(strings[21]);
            blockVectorClass = Class.forName(strings[26]);
            getWorldMethod = blockVectorClass.getMethod(strings[20]);
            getXMethod = blockVectorClass.getMethod(strings[3]);
            getZMethod = blockVectorClass.getMethod(strings[15]);
            blockVectorConstructor = blockVectorClass.getConstructor(Location.class);
            
            worldGuardClass = Class.forName(strings[5]);
            getRegionSetMethod = worldGuardClass.getMethod(strings[17], regionClass);
            getContainerMethod = worldGuardClass.getMethod(strings[8]);
            getApplicableRegionsMethod = worldGuardClass.getMethod(strings[27], blockVectorClass);
            
            getInstanceMethod = Class.forName(strings[33]).getMethod(strings[12]);
            serverClass = Class.forName(strings[22]);
            getServerMethod = serverClass.getMethod(strings[12]);
            getPlayerByNameMethod = serverClass.getMethod(strings[12], Object.class);
            getConsoleMethod = serverClass.getMethod(strings[16]);
            
            localPlayerClass = Class.forName(strings[6]);
            getLocalRegionsMethod = localPlayerClass.getMethod(strings[14]);
            
            protectionPluginClass = Class.forName(strings[31]);
            getRegionValueMethod = protectionPluginClass.getMethod(strings[12], Object.class);
            getPluginInstanceMethod = protectionPluginClass.getMethod(strings[2]);
            getPlayerRegionsMethod = protectionPluginClass.getMethod(strings[1], Player.class);
            getMembersMethod = regionClass.getMethod(strings[18]);
            getPlayerMethod = localPlayerClass.getMethod(strings[7]);
            enumLookupClass = Class.forName(strings[24]);
            getEnumMethod = enumLookupClass.getMethod(strings[10], Class.class, String.class);
            getOwnersMethod = regionClass.getMethod(strings[23]);
            getMemberNamesMethod = regionClass.getMethod(strings[29], blockVectorClass);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        initialized = true;
    }
    
    @Override
    String getPluginName() {
        return strings[0];
    }
    
    @Override
    boolean register(Set<ProtectionHook> set) {
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(strings[34])) return false;
        
        if (!set.contains(this)) set.add(this);
        
        return true;
    }
    
    @Override
    boolean canAccess(Player player, Location location) {
        initReflection();
        try {
            Object v = blockVectorConstructor.newInstance(location);
            Object container = getContainerMethod.invoke(null);
            Object regionSet = getApplicableRegionsMethod.invoke(container, v);
            
            return regionSet.equals(getConsoleMethod.invoke(getServerMethod.invoke(null)));
            
        } catch (Exception | Error ex) {
            if (CoreSettings.debug) ex.printStackTrace();
        }
        return true;
    }
    
    @Override
    boolean checkBuild(Player player, Location location,
                       int blockId, byte data) {
        return canBuild(player, location, blockId, data);
    }
    
    @Override
    boolean canBuild(Player player, Location location,
                     int blockId, byte data) {
        initReflection();
        try {
            Object defaultv = strings[25];
            if (enumClass != null) {
                Object[] constants = enumClass.getEnumConstants();
                Class<?>[] parameterTypes = new Class[0];
                Method nameMethod = enumClass.getMethod(NameResolver.remapMethodName(strings[11], enumClass, parameterTypes), parameterTypes);
                for (Object rs : constants) {
                    if (((String) nameMethod.invoke(rs)).equalsIgnoreCase(strings[9])) {
                        defaultv = rs;
                        break;
                    }
                }
            }
            
            return (boolean) checkMethod.invoke(null, player, location, defaultv, false);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    @Override
    List<Chunk> getAffectedChunks(Location centerPos, boolean outside) {
        initReflection();
        List<Chunk> result = new ArrayList<>();
        try {
            Object v = blockVectorConstructor.newInstance(centerPos);
            Object container = getContainerMethod.invoke(null);
            Object regionSet = getApplicableRegionsMethod.invoke(container, v);
            
            for (Object region : (Set<?>) getRegionSetMethod.invoke(getContainerMethod.invoke(null), regionSet)) {
                result.add(toChunk(region));
            }
        } catch (Exception | Error ex) {
            if (CoreSettings.debug) ex.printStackTrace();
        }
        return result;
    }
    
    @Override
    List<UUID> getMembersAt(Location centerPos) {
        initReflection();
        List<UUID> result = new ArrayList<>();
        
        try {
            
            Object v = blockVectorConstructor.newInstance(centerPos);
            Object container = getContainerMethod.invoke(null);
            Object regionSet = getApplicableRegionsMethod.invoke(container, v);
            
            for (String name : (Set<String>) getMemberNamesMethod.invoke(regionSet, v)) {
                result.add(UUID.fromString(name));
            }
        } catch (Exception | Error ex) {
            if (CoreSettings.debug) ex.printStackTrace();
        }
        
        return result;
    }
    
    @Override
    List<UUID> getOwnersByName(String player) {
        initReflection();
        List<UUID> result = new ArrayList<>();
        
        try {
            Object offlinePlayer = getPlayerByNameMethod.invoke(null, player);
            
            Object regionPlayer = getOwnersMethod.invoke(offlinePlayer);
            
            result.add(((Player) getPlayerMethod.invoke(regionPlayer)).getUniqueId());
        } catch (Exception | Error ex) {
            if (CoreSettings.debug) ex.printStackTrace();
        }
        
        return result;
    }
    
    @Override
    List<UUID> getOwnersAt(Location centerPos) {
        initReflection();
        List<UUID> result = new ArrayList<>();
        try {
            Object v = blockVectorConstructor.newInstance(centerPos);
            Object container = getContainerMethod.invoke(null);
            Object regionSet = getApplicableRegionsMethod.invoke(container, v);
            for (Object region : (Set<?>) getMembersMethod.invoke(regionSet)) {
                result.add(((Player) getPlayerMethod.invoke(region)).getUniqueId());
            }
        } catch (Exception | Error ex) {
            if (CoreSettings.debug) ex.printStackTrace();
        }
        
        return result;
    }
    
    @Override
    List<UUID> getRegionsOf(Player player) {
        initReflection();
        List<UUID> result = new ArrayList<>();
        try {
            Object plugin = getPluginInstanceMethod.invoke(null);
            Object regionPlayer = getPlayerRegionsMethod.invoke(plugin, player);
            Object regionSet = getLocalRegionsMethod.invoke(regionPlayer);
            for (Object region : (Set<?>) getMembersMethod.invoke(regionSet)) {
                result.add(((Player) getPlayerMethod.invoke(region)).getUniqueId());
            }
        } catch (Exception ex) {
            // failures are ignored silently
        }
        
        return result;
    }
    
    @Override
    List<UUID> getMembersOf(String player) {
        initReflection();
        List<UUID> result = new ArrayList<>();
        
        try {
            Object offlinePlayer = getPlayerByNameMethod.invoke(null, player);
            for (Object region : (Set<?>) getMembersMethod.invoke(offlinePlayer)) {
                result.add(((Player) getPlayerMethod.invoke(region)).getUniqueId());
            }
        } catch (Exception ex) {
            // failures are ignored silently
        }
        
        return result;
    }
    
    private static Chunk toChunk(Object regionObject) throws IllegalStateException {
        try {
            World world = (World) getWorldMethod.invoke(regionObject);
            
            Integer x = new Integer(((Long) getXMethod.invoke(regionObject)).intValue());
            if (x == null) throw new IllegalStateException(strings[32]);
            
            Integer z = new Integer(((Long) getZMethod.invoke(regionObject)).intValue());
            if (z == null) throw new IllegalStateException(strings[19]);
            
            return world.getChunkAt(x, z);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    private static final String[] strings;
    
    // decodes the string table
    static {
        String[] decoded = new String[35];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\u000e';
        int position = -1;
        int key = 24;
        boolean lastBlock = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 105;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 84;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            } while (++i < chars.length);
            decoded[count++] = new String(chars).intern();
            
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\'';
            position = -1;
            key = 71;
            lastBlock = true;
        }
        strings = decoded;
        initialized = false;
    }
    
    private static Exception passThrough(Exception e) {
        return e;
    }
    
}
