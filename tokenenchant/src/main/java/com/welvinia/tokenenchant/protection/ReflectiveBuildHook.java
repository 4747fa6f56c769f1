package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.CoreSettings;

class ReflectiveBuildHook extends ProtectionHook {
    
    private static final String[] strings;
    
    // Decodes the table of plugin, class and method names looked up below
    static {
        String[] decoded = new String[12];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\n';
        int position = -1;
        int key = 69;
        boolean secondPart = false;
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    case 4:
                        mask = 73;
                        break;
                    case 5:
                        mask = 34;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u000b';
            position = -1;
            key = 75;
        }
        strings = decoded;
    }
    
    @Override
    String getPluginName() {
        return this.strings[0x0B];
    }
    
    @Override
    boolean register(Set<ProtectionHook> registered) {
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(this.strings[0x00]))
            return false;
        boolean isEn = registered.contains(this);
        if (!isEn) {
            isEn = true;
            registered.add(this);
        }
        return isEn;
    }
    
    @Override
    boolean checkBuild(final Player player, final Location loc, final int id, final byte data) {
        return this.canBuild(player, loc, id, data);
    }
    
    @Override
    boolean canBuild(final Player player, final Location loc, final int id, final byte data) {
        try {
            Class<?> class_ = Class.forName(strings[0x06]);
            Method m = class_.getMethod(strings[0x0A]);
            Method m2 = class_.getMethod(strings[0x02]);
            Class<?> class_2 = Class.forName(strings[0x07]);
            Object o = m.invoke(null);
            Object o2 = m2.invoke(o);
            return (Boolean) class_2.getMethod(strings[0x01], Player.class, Location.class).invoke(o2, player, loc);
        }
        catch (Exception | Error err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
            return false;
        }
    }
    
    @Override
    boolean canAccess(final Player player, final Location loc) {
        try {
            Class<?> class_ = Class.forName(strings[0x03]);
            Method m = class_.getMethod(strings[0x05]);
            Method m2 = class_.getMethod(strings[0x09]);
            Class class_2 = Class.forName(strings[0x08]);
            Object o = m.invoke(null);
            Object o2 = m2.invoke(o);
            return (Boolean) class_2.getMethod(strings[0x04], Player.class, Location.class).invoke(o2, player, loc);
        }
        catch (Exception | Error err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
            return false;
        }
    }
    
    @Override
    List<Chunk> getChunks(final Location center, final boolean expensive) {
        final List<Chunk> chunks = new ArrayList<Chunk>();
        chunks.add(center.getChunk());
        return chunks;
    }
    
    @Override
    List<UUID> getMembersAt(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getMembersByName(final String name) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getOwnersAt(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getRegionsOf(final Player player) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getOwnersByName(final String name) {
        return new ArrayList<UUID>();
    }
}
