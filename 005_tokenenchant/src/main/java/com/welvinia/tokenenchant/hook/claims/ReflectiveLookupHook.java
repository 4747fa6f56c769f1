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
import com.welvinia.tokenenchant.remap.NameRemapper;

class ReflectiveLookupHook extends ProtectionHook {

    private static boolean initialized;
    private static Class enumClass;
    private static Class apiClass;
    private static Method accessCheckMethod;
    private static Class chunkLocationClass;
    private static Method getWorldMethod;
    private static Method getChunkXMethod;
    private static Method getChunkZMethod;
    private static Constructor constructor;
    private static Class boardClass;
    private static Method getClaimedChunksMethod;
    private static Method getBoardMethod;
    private static Method getGroupAtMethod;
    private static Method pluginInstanceMethod;
    private static Method getDefaultGroupMethod;
    private static Class groupClass;
    private static Method getOwnerMethod;
    private static Class memberClass;
    private static Method getMemberGroupMethod;
    private static Class memberRegistryClass;
    private static Method getMemberMethod;
    private static Method getMemberRegistryMethod;
    private static Method getMemberByPlayerMethod;
    private static Class groupRegistryClass;
    private static Method getGroupRegistryMethod;
    private static Method getGroupMethod;
    private static Method getMembersMethod;
    private static Method getPlayerMethod;
    private static Class lookupClass;
    private static Method lookupMethod;
    private static Method getMemberIdsAtMethod;
    private static final String[] strings;

    // Decodes the table of plugin, class and method names used below.
    static {
        String[] decoded = new String[35];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char partLength = '\u000e';
        int pos = -1;
        int key = 47;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 95;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\u0004';
            pos = -1;
            key = 10;
            lastBlock = true;
        }
        strings = decoded;
        initialized = false;
    }

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        boolean registered = Bukkit.getServer().getPluginManager()
                .isPluginEnabled(strings[6]);
        if (!registered) {
            return false;
        }
        if (!hooks.contains(this)) {
            hooks.add(this);
        }
        return true;
    }

    @Override
    String getName() {
        return strings[0];
    }

    @Override
    boolean canAccess(Player p, Location l, int permittedCount, byte mask) {
        return checkAccess(p, l, permittedCount, mask);
    }

    @Override
    boolean checkAccess(Player p, Location l, int permittedCount, byte mask) {
        initLookups();
        try {
            Object flag = strings[16];

            if (enumClass != null) {
                Object[] flags = enumClass.getEnumConstants();

                // the accessor name may differ between versions, so it is remapped first
                Class[] noParams = new Class[0];
                Method mGetName = enumClass.getMethod(
                        NameRemapper.remapMethod(strings[33], enumClass, noParams), noParams);
                for (Object o : flags) {
                    String name = (String) mGetName.invoke(o);
                    if (name.equalsIgnoreCase(strings[26])) {
                        flag = o;
                        break;
                    }
                }
                return ((Boolean) accessCheckMethod.invoke(null, p, l, flag, false));
            }
            return ((boolean) accessCheckMethod.invoke(null, p, l, flag, false));
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    boolean canAccessLocation(Player p, Location l) {
        initLookups();
        try {
            Object chunkLocation = constructor.newInstance(l);
            return getGroupAtMethod.invoke(getBoardMethod.invoke(null), chunkLocation).equals
                    (getDefaultGroupMethod.invoke(getGroupRegistryMethod.invoke(null)));
        } catch (Exception | Error e) {
            if (LogHolder.initialized) e.printStackTrace();
        }
        return true;
    }

    private static Chunk toChunk(Object location) throws IllegalStateException {
        try {
            World w = (World) getWorldMethod.invoke(location);
            Integer x = new Integer(((Long) getChunkXMethod.invoke(location))
                    .intValue());
            if (x == null) {
                throw new IllegalStateException(strings[22]);
            }
            Integer z = new Integer(((Long) getChunkZMethod.invoke(location))
                    .intValue());
            if (z == null) {
                throw new IllegalStateException(strings[34]);
            }
            return w.getChunkAt(x, z);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    List<Chunk> getChunks(Location l, boolean permittedCount) {
        initLookups();
        List<Chunk> chunks = new ArrayList<>();
        try {
            Object group = getGroupAtMethod.invoke(getBoardMethod.invoke(null),
                    constructor.newInstance(l));
            for (Object chunkCoords : (Set<?>) getClaimedChunksMethod.invoke
                    (getBoardMethod.invoke(null), group)) {
                chunks.add(toChunk(chunkCoords));
            }
        } catch (Exception | Error e) {
            if (LogHolder.initialized) e.printStackTrace();
        }
        return chunks;
    }

    @Override
    List<UUID> getMemberIds(Location l) {
        initLookups();
        List<UUID> playerIds = new ArrayList<>();
        try {
            Object object = (constructor.newInstance(l));
            Object group = getGroupAtMethod.invoke(getBoardMethod.invoke
                    (null), object);
            for (String s : (Set<String>) getMemberIdsAtMethod.invoke(group, object)) {
                playerIds.add(UUID.fromString(s));
            }
        } catch (Exception | Error e) {
            if (LogHolder.initialized) e.printStackTrace();
        }
        return playerIds;
    }

    @Override
    List<UUID> getIdByName(String s) {
        initLookups();
        List<UUID> playerIds = new ArrayList<>();
        try {
            Object group = getGroupMethod.invoke(null, s);
            Object owner = getOwnerMethod.invoke(group);
            playerIds.add((((Player) getPlayerMethod.invoke(owner)).getUniqueId()));
        } catch (Exception | Error e) {
            if (LogHolder.initialized) e.printStackTrace();
        }
        return playerIds;
    }

    @Override
    List<UUID> getPlayerIdsAt(Location l) {
        initLookups();
        List<UUID> playerIds = new ArrayList<>();
        try {
            Object object = (constructor.newInstance(l));
            Object group = getGroupAtMethod.invoke(getBoardMethod.invoke
                    (null), object);
            for (Object user : (Set<?>) getMembersMethod.invoke(group)) {
                Player pl = ((Player) getPlayerMethod.invoke(user));
                playerIds.add(pl.getUniqueId());
            }
        } catch (Exception | Error e) {
            if (LogHolder.initialized) e.printStackTrace();
        }
        return playerIds;
    }

    @Override
    List<UUID> getRelatedIds(Player p) {
        initLookups();
        List<UUID> playerIds = new ArrayList<>();
        try {
            Object registry = getMemberRegistryMethod.invoke(null);
            Object member = getMemberByPlayerMethod.invoke(registry, p);
            Object group = getMemberGroupMethod.invoke(member);
            for (Object player : (Set<?>) getMembersMethod.invoke(group)) {
                Player pl = ((Player) getPlayerMethod.invoke(player));
                playerIds.add(pl.getUniqueId());
            }
        } catch (Exception ignored) {}
        return playerIds;
    }

    @Override
    List<UUID> getGroupIds(String name) {
        initLookups();
        List<UUID> playerIds = new ArrayList<>();
        try {
            Object object = getGroupMethod.invoke(null, name);
            for (Object player : (Set<?>) getMembersMethod.invoke(object)) {
                Player pl = ((Player) getPlayerMethod.invoke(player));
                playerIds.add(pl.getUniqueId());
            }
        } catch (Exception ignored) {}
        return playerIds;
    }

    static void initLookups() {
        if (initialized) return;
        try {
            try {
                enumClass = Class.forName(strings[32]);
            } catch (ClassNotFoundException ignored) {
                enumClass = null;
            }
            apiClass = Class.forName(strings[9]);
            if (enumClass != null) {
                accessCheckMethod = apiClass.getMethod(strings[27], Player.class,
                        Location.class, enumClass, boolean.class);
            } else {
                accessCheckMethod = apiClass.getMethod(strings[15], Player.class,
                        Location.class, String.class, boolean.class);
            }
            groupClass = Class.forName(strings[17]);
            chunkLocationClass = Class.forName(strings[21]);
            getWorldMethod = chunkLocationClass.getMethod(strings[18]);
            getChunkXMethod = chunkLocationClass.getMethod(strings[28]);
            getChunkZMethod = chunkLocationClass.getMethod(strings[25]);
            constructor = chunkLocationClass.getConstructor(Location.class);

            boardClass = Class.forName(strings[31]);
            getClaimedChunksMethod = boardClass.getMethod(strings[10], groupClass);
            getBoardMethod = boardClass.getMethod(strings[19]);
            getGroupAtMethod = boardClass.getMethod(strings[11], chunkLocationClass);

            pluginInstanceMethod = Class.forName(strings[12]).getMethod(strings[8]);

            groupRegistryClass = Class.forName(strings[13]);
            getGroupRegistryMethod = groupRegistryClass.getMethod(strings[8]);
            getGroupMethod = groupRegistryClass.getMethod(strings[8], Object.class);
            getDefaultGroupMethod = groupRegistryClass.getMethod(strings[14]);

            memberClass = Class.forName(strings[23]);
            getMemberGroupMethod = memberClass.getMethod(strings[20]);

            memberRegistryClass = Class.forName(strings[5]);
            getMemberMethod = memberRegistryClass.getMethod(strings[8], Object.class);
            getMemberRegistryMethod = memberRegistryClass.getMethod(strings[7]);
            getMemberByPlayerMethod = memberRegistryClass.getMethod(strings[3], Player.class);
            getMembersMethod = groupClass.getMethod(strings[24]);
            getPlayerMethod = memberClass.getMethod(strings[1]);

            lookupClass = Class.forName(strings[2]);

            lookupMethod = lookupClass.getMethod(strings[30], Class.class,
                    String.class);

            getOwnerMethod = groupClass.getMethod(strings[4]);
            getMemberIdsAtMethod = groupClass.getMethod(strings[29], chunkLocationClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initialized = true;
    }

}
