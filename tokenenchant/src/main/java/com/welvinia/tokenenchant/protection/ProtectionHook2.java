package com.welvinia.tokenenchant.protection;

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

import com.welvinia.tokenenchant.core.CoreSettings;

class ProtectionHook2 extends ProtectionHook {
    private static boolean loaded;
    private static Method regionLookupMethod;
    private static Method trustedUuidsGetter;
    private static Method memberUuidsGetter;
    private static Method ownerGetter;
    private static final String[] lookupStrings;

    @Override
    boolean register(final Set<ProtectionHook> pl) {
        if (Bukkit.getServer()
                .getPluginManager()
                .isPluginEnabled(ProtectionHook2.lookupStrings[1])) {
            if (!pl.contains(this)) {
                pl.add(this);
            }
            return true;
        }
        return false;
    }

    private static void initReflection() {
        if (ProtectionHook2.loaded) {
            return;
        }
        try {
            ProtectionHook2.regionLookupMethod = Class
                    .forName(ProtectionHook2.lookupStrings[2]).getMethod(ProtectionHook2.lookupStrings[4], Location.class);
            final Class<?> klass = Class.forName(ProtectionHook2.lookupStrings[0]);
            ProtectionHook2.trustedUuidsGetter = klass.getMethod(ProtectionHook2.lookupStrings[5]);
            ProtectionHook2.memberUuidsGetter = klass.getMethod(ProtectionHook2.lookupStrings[6]);
            ProtectionHook2.ownerGetter = klass.getMethod(ProtectionHook2.lookupStrings[7]);
        }
        catch (Exception e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
        }
        // Lookup is attempted only once, whether it succeeded or not
        ProtectionHook2.loaded = true;
    }

    @Override
    String getPluginName() {
        return ProtectionHook2.lookupStrings[3];
    }

    @Override
    boolean canBuild(final Player player, final Location loc, final int id, final byte data) {
        return this.checkBuild(player, loc, id, data);
    }

    @Override
    boolean checkBuild(final Player player, final Location loc, final int id, final byte data) {
        return this.canAccess(player, loc);
    }

    @Override
    boolean canAccess(final Player player, final Location loc) {
        initReflection();
        return this.getMembersAt(loc).contains(player.getUniqueId());
    }

    @Override
    List<Chunk> getChunks(final Location loc, final boolean includeHiddenClaims) {
        final List<Chunk> list = new ArrayList<Chunk>();
        list.add(loc.getChunk());
        return list;
    }

    @Override
    List<UUID> getOwnersAt(final Location loc) {
        initReflection();
        List<UUID> l = new ArrayList<UUID>();
        try {
            final Object area = ProtectionHook2.regionLookupMethod.invoke(null, loc);
            if (area != null) {
                final UUID[] trusted = (UUID[])ProtectionHook2.trustedUuidsGetter.invoke(area);
                l = Arrays.asList(trusted);
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return l;
    }

    @Override
    List<UUID> getOwnersByName(final String name) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMembersAt(final Location loc) {
        initReflection();
        final List<UUID> l = new ArrayList<UUID>();
        try {
            final Object area = ProtectionHook2.regionLookupMethod.invoke(null, loc);
            if (area != null) {
                final UUID[] trusted = (UUID[])ProtectionHook2.memberUuidsGetter.invoke(area);
                return Arrays.asList(trusted);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return l;
    }

    @Override
    List<UUID> getMembersByName(final String name) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getRegionsOf(final Player player) {
        return new ArrayList<UUID>();
    }
    static  {
        // Decodes the encoded string table: length-prefixed chunks, each XORed with a key and a 7-entry mask
        final String[] array = new String[8];
        Arrays.fill(array, "");
        int n = 0;
        String s = "";
        int length = s.length();
        char c = '4';
        int n2 = -1;
        int key = 31;
        boolean lastPart = false;
        while (length > 0) {
            n2++;
            final char[] charArray = s.substring(n2, n2 + c).toCharArray();
            int j = 0;
            do {
                final int mask;
                switch (j % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                charArray[j] ^= key ^ mask;
                j++;
            } while (j < charArray.length);
            array[n++] = new String(charArray).intern();
            if ((n2 += c) < length) {
                c = s.charAt(n2);
                continue;
            }
            if (lastPart) {
                break;
            }
            s = "";
            length = s.length();
            c = '\u000e';
            n2 = -1;
            key = 113;
            lastPart = true;
        }
        lookupStrings = array;
        ProtectionHook2.loaded = false;
    }
}
