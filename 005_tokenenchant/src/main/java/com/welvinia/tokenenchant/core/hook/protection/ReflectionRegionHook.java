/*
 * Links this plugin to a region-protection plugin found at runtime, with no compile-time
 * dependency on it: isHookActive checks that the plugin is enabled and has a supported version
 * prefix, then registers this hook. Every other query method except getPluginName first calls
 * initReflection, which fills static Class and Method handles once from names held in STRINGS.
 * Each query then calls those handles to find the region at a location, or the entry for a name,
 * and answers build, ownership, chunk and member questions. Any failure is caught, and the method
 * returns false or the list it has built so far.
 */
package com.welvinia.tokenenchant.core.hook.protection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import com.welvinia.tokenenchant.a.LogHolder;

/**
 * Protection hook for a region plugin, accessed through reflection.
 */
class ReflectionRegionHook extends ProtectionHook {

    @Override
    boolean isHookActive(Set<ProtectionHook> hooksPresent) {
        // Detect the plugin
        if (!Bukkit.getServer().getPluginManager()
                .isPluginEnabled(STRINGS[17])) {
            return false;
        }
        // The plugin is present, but is it a supported version?
        final PluginDescriptionFile pdf2 = Bukkit.getServer()
                .getPluginManager().getPlugin(STRINGS[21])
                .getDescription();
        // The version must start with the prefix held in STRINGS[18]. Any other version makes the
        // hook report itself inactive, even though the plugin is enabled.
        if (!pdf2.getVersion().startsWith(STRINGS[18])) {
            return false;
        }
        // The shared set collects every active hook. The contains check keeps an existing equal
        // entry in place instead of adding this one again.
        if (!hooksPresent.contains(this))
            hooksPresent.add(this);
        return true;
    }

    @Override
    String getPluginName() {
        return STRINGS[21];
    }

    /**
     * These handles are static, so all instances share them. They stay null until initReflection
     * reaches them.
     */
    @SuppressWarnings("rawtypes")
    private static Class regionClass, managerClass, memberClass, flagClass,
            positionClass, rolesClass, flagTypeClass, apiClass;
    private static Method getRegionMethod, getChunkMethod, getManagerMethod,
            getChunkSetMethod, getOwnerMethod, hasFlagMethod, getMemberMethod,
            getFlag, getApiMethod, getOwnerId,
            getByName, getPlayerMethod, getIdMethod, getListMethod,
            getRoleMethod, getMembersMethod;
    private static Method getRegionsMethod;
    /**
     * This flag is set after the try block, so it is set even when a lookup throws. The lookup is
     * then never retried. Any handle after the failing one stays null, and the query methods catch
     * the exception that follows when they use it.
     */
    private static boolean reflectionInitialized = false;

    static void initReflection() {
        // Only init once.
        if (reflectionInitialized) {
            return;
        }
        try {

            // The order of these lookups matters. A class must be resolved before it is used as a
            // parameter type. For example, memberClass comes before getChunkSetMethod, regionClass
            // before getRegionsMethod, positionClass and flagClass before hasFlagMethod, and
            // flagTypeClass before getRoleMethod.
            memberClass = Class.forName(STRINGS[12]);

            regionClass = Class.forName(STRINGS[24]); // Region class
            getRegionMethod = regionClass.getMethod(STRINGS[10], Location.class); // get
                                                                                  // Region
                                                                                  // for
                                                                                  //
                                                                                  //
                                                                                  // location.
            getChunkMethod = regionClass.getMethod(STRINGS[6]);

            managerClass = Class.forName(STRINGS[0]); // Regionmanager
            // class
            getManagerMethod = managerClass.getMethod(STRINGS[26]); // get
                                                                       // Regionmanager
                                                                       //
            getRegionsMethod = managerClass.getMethod(STRINGS[25], regionClass);
            getChunkSetMethod = managerClass.getMethod(STRINGS[13], memberClass);

            flagClass = Class.forName(STRINGS[4]);
            flagTypeClass = Class.forName(STRINGS[9]);

            positionClass = Class.forName(STRINGS[1]);
            getOwnerMethod = positionClass.getMethod(STRINGS[7]);

            rolesClass = Class.forName(STRINGS[27]);
            getRoleMethod = rolesClass.getMethod(STRINGS[19], flagTypeClass);
            getMembersMethod = rolesClass.getMethod(STRINGS[2]);

            hasFlagMethod = memberClass.getMethod(STRINGS[3],
                    positionClass, flagClass);

            apiClass = Class.forName(STRINGS[8]);
            getApiMethod = apiClass.getMethod(STRINGS[14]);
            getOwnerId = apiClass.getMethod(STRINGS[28]);
            getByName = apiClass.getMethod(STRINGS[11], String.class);
            getListMethod = memberClass.getMethod(STRINGS[23]);

            getPlayerMethod = rolesClass.getMethod(STRINGS[5]);
            // This uses the same name string as getApiMethod, but it is looked up on rolesClass
            // with one Object parameter. It is used to wrap a player.
            getMemberMethod = rolesClass.getMethod(STRINGS[14], Object.class);
            getIdMethod = rolesClass.getMethod(STRINGS[15]);

            getFlag = flagClass.getMethod(STRINGS[16], Class.class, String.class);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        reflectionInitialized = true;
    }

    @Override
    boolean canBuildAt(final Player player, final Location loc,
            final int points, final byte levels) {
        // The decision is passed on unchanged to checkBuildPermission.
        return checkBuildPermission(player, loc, points, levels);
    }

    @Override
    boolean checkBuildPermission(final Player player,
            final Location loc, final int amount, final byte level) {
        initReflection();

        try {

            // A null target means each call is made as a static method. The region object ro comes
            // from two steps: first the region for the location, then the manager's object for
            // that region.
            final Object regionManager = getManagerMethod.invoke(null);
            final Object region = getRegionMethod.invoke(null, loc);
            final Object ro = getRegionsMethod.invoke(regionManager, region);

            // The result is the Boolean that hasFlagMethod returns when called on the region
            // object. It receives the position object and the role that the player's wrapper has
            // in that region. Any exception gives false.
            final Object pos = getOwnerMethod.invoke(null);
            final Object pl = getMemberMethod.invoke(null, player);
            final Object flag = getRoleMethod.invoke(pl, ro);
            return (Boolean) hasFlagMethod.invoke(ro, pos, flag);
        } catch (Exception e) {
            if (LogHolder.initialized) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    boolean isOwnerAt(final Player player, final Location loc) {
        initReflection();
        try {

            final Object regionManager = getManagerMethod.invoke(null);
            final Object region = getRegionMethod.invoke(null, loc);
            final Object ro = getRegionsMethod.invoke(regionManager, region);

            // The result is true only when the owner id from the API instance equals the region
            // object. Both Exception and Error are caught and give false.
            return getOwnerId.invoke(getApiMethod.invoke(null)).equals(ro);

        } catch (Exception | Error e) {
            if (LogHolder.initialized) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    List<Chunk> getChunksAt(final Location loc, final boolean trusted) {
        initReflection();

        final List<Chunk> ret = new ArrayList<>();
        try {
            final Object regionManager = getManagerMethod.invoke(null);
            final Object region = getRegionMethod.invoke(null, loc);
            final Object ro = getRegionsMethod.invoke(regionManager, region);
            // With no region object here, the result is an empty list.
            if (ro != null) {
                // Look up the set for this region, then add each entry's
                // chunk.
                Set<Object> chunkSet = (Set<Object>) getChunkSetMethod
                        .invoke(getManagerMethod.invoke(null), ro);
                // Chunks added before an exception stay in the returned list, so a failure partway
                // through gives a partial result.
                for (final Object o : chunkSet) {
                    ret.add((Chunk) getChunkMethod.invoke(o));
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    @SuppressWarnings("unchecked")
    List<UUID> getMemberIdsAt(final Location loc) {
        initReflection();
        final List<UUID> members = new ArrayList<>();
        try {
            final Object regionManager = getManagerMethod.invoke(null);
            final Object region = getRegionMethod.invoke(null, loc);
            final Object ro = getRegionsMethod.invoke(regionManager, region);
            // Each entry of the region's list is kept only if its role in the region equals the
            // Enum obtained through getFlag with STRINGS[20]. The kept entries contribute their
            // UUIDs. A null region gives an empty list.
            if (ro != null) {
                final Object entries = getListMethod.invoke(ro);
                final List<Object> locMembers = (List<Object>) entries;
                // the flag value members must have
                final Enum<?> mem = (Enum<?>) getFlag.invoke(flagClass, STRINGS[20]);
                // go through and add the matching members.
                for (int i = 0; i < locMembers.size(); i++) {
                    final Object o = locMembers.get(i);
                    final Enum<?> flg = (Enum<?>) getRoleMethod.invoke(o, ro);
                    if (flg.equals(mem)) {
                        members.add((UUID) getIdMethod.invoke(o));
                    }
                }
            }
        } catch (Exception e) {
            if (LogHolder.initialized) {
                e.printStackTrace();
            }
        }
        return members;
    }


    @Override
    @SuppressWarnings("unchecked")
    List<UUID> getMemberIdsByName(final String name) {
        // Return the members for the given name
        initReflection();
        final List<UUID> members = new ArrayList<>();
        try {
            // The region object is found by name through the API instance instead of by location.
            // Filtering then works as in getMemberIdsAt, but it compares against the value for
            // STRINGS[22].
            final Object ro = getByName.invoke(getApiMethod.invoke(null), name);

            if (ro != null) {
                final Object entries = getListMethod.invoke(ro);
                final List<Object> locMembers = (List<Object>) entries;
                // the flag value members must have
                final Enum<?> mem = (Enum<?>) getFlag.invoke(flagClass, STRINGS[22]);
                // go through and add the matching members.
                for (int i = 0; i < locMembers.size(); i++) {
                    final Object o = locMembers.get(i);
                    final Enum<?> flg = (Enum<?>) getRoleMethod.invoke(o, ro);
                    if (flg.equals(mem)) {
                        members.add((UUID) getIdMethod.invoke(o));
                    }
                }
            }
        } catch (Exception e) {
            if (LogHolder.initialized) {
                e.printStackTrace();
            }
        }
        return members;
    }

    @Override
    @SuppressWarnings("unchecked")
    List<UUID> getAllIdsAt(final Location loc) {
        initReflection();
        final List<UUID> members = new ArrayList<>();
        try {
            final Object regionManager = getManagerMethod.invoke(null);
            final Object region = getRegionMethod.invoke(null, loc);
            final Object ro = getRegionsMethod.invoke(regionManager, region);
            // No role filter is applied here: every entry in the region's list adds its UUID.
            // Unlike the filtered methods, this one prints failures whether or not LogHolder is
            // initialized.
            if (ro != null) {
                final Object entries = getListMethod.invoke(ro);
                final List<?> locMembers = (List<?>) entries;
                for (final Object o : locMembers)
                    members.add((UUID) getIdMethod.invoke(o));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return members;
    }


    @Override
    @SuppressWarnings("unchecked")
    List<UUID> getAllowedIds(final Player p) {
        initReflection();
        final List<UUID> allowed = new ArrayList<>();
        try {
            // The player is wrapped, its members object is fetched, and each list entry is turned
            // into a Player whose UUID is added. Exceptions are dropped silently, so a failure
            // returns only the ids added before it.
            final Object roles = getMemberMethod.invoke(null, p);
            final Object membersObject = getMembersMethod.invoke(roles);
            for (final Object entry : (List<?>) getListMethod.invoke(membersObject)) {
                final Player member = (Player) getPlayerMethod
                        .invoke(entry);
                allowed.add(member.getUniqueId());
            }
        } catch (Exception e) {
            // ignored
        }
        return allowed;
    }

    @Override
    @SuppressWarnings("unchecked")
    List<UUID> getIdsByName(final String name) {
        initReflection();
        final List<UUID> members = new ArrayList<>();
        try {
            final Object ro = getByName.invoke(getApiMethod.invoke(null), name);
            // A name with no matching object gives an empty list. Otherwise every entry's UUID is
            // added without filtering.
            if (ro != null) {
                final Object entries = getListMethod.invoke(ro);
                final List<?> locMembers = (List<?>) entries;

                for (final Object o : locMembers)
                    members.add((UUID) getIdMethod.invoke(o));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return members;
    }

    private static final String[] STRINGS;
    static {
        // The table has 29 slots, and count advances once per decoded entry. More entries than
        // slots would throw an ArrayIndexOutOfBoundsException.
        final String[] table = new String[29];
        int count = 0;
        // Decode the string table from two encoded blocks; after the first
        // entry of a block, each entry is preceded by its length.
        String data = "";
        int dataLength = data.length();
        int entryLength = 42;
        // pos starts at -1 because the loop increments it before each read. For later entries,
        // that increment steps past the length character.
        int pos = -1;
        int key = 34;
        boolean secondBlock = false;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + entryLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                // The mask cycles with period seven. For example, index 8 gives 8 % 7 = 1, so the
                // mask is 112, and with key 34 each such char is XORed with 34 ^ 112 = 82.
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 123;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets equal decoded names share one String instance.
            table[count++] = new String(chars).intern();
            // After an entry, pos points at the character that holds the next entry's length.
            // While data remains, that value becomes entryLength for the next pass.
            if ((pos += entryLength) < dataLength) {
                entryLength = data.charAt(pos);
                continue;
            }
            // Once the second block is exhausted, decoding stops. Until then, the loop switches to
            // the second block with its own first-entry length of 40 and key of 70.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = data.length();
            entryLength = 40;
            pos = -1;
            key = 70;
        }
        STRINGS = table;
    }
}
