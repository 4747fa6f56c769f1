/*
 * Adapts a land-claim plugin to the ProtectionHook contract by finding that plugin's classes and
 * methods through reflection, using names held in a static string table. Every query first calls
 * initReflection, which resolves all members once and then sets a flag whether or not resolution
 * succeeded. Most queries follow the same chain: static server getter, manager, data object, then
 * the record for a wrapped Bukkit chunk, whose owner name decides the answer. Any Exception or
 * Error is caught and replaced by a default: false for permission checks, and an empty list, or
 * the entries gathered so far, for lookups.
 */
package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.CoreSettings;

/**
 * Package-private hook; every reflected member it uses lives in static fields shared by all
 * instances.
 */
class ReflectiveClaimProvider extends ProtectionHook
{

    /**
     * Becomes true after the first resolution attempt even if it threw, so later calls never
     * retry; a member left null makes its invoke throw, and each caller's catch turns that into
     * its default.
     */
    private static boolean initialized;
    private static Class serverClass;
    private static Method getServerMethod;
    private static Method getManagerMethod;
    private static Class townClass;
    private static Method getUuidsMethod;
    private static Method getLocationMethod;
    private static Class claimClass;
    private static Method getClaimMethod;
    private static Method getResidentsMethod;
    private static Class residentClass;
    private static Method getTownMethod;
    private static Class managerClass;
    private static Method getDataMethod;
    private static Method getResidentMethod;
    private static Method getInstanceMethod;
    private static Method getNamedResidentMethod;
    private static Class playerClass;
    private static Method getPlayerResidentMethod;
    private static Method getPlayerMethod;
    private static Class worldDataClass;
    private static Class chunkClass;
    private static Class chunkWrapperClass;
    private static Method getChunkMethod;
    private static Field mapField;
    /**
     * Value of the static field mapField, read once during resolution; getChunks treats it as a
     * Map and scans its values, and skips the scan when it is null.
     */
    private static Object cachedMap;
    private static Method getChunkDataMethod;
    private static Constructor chunkConstructor;
    private static Class ownerDataClass;
    private static Method getOwnerNameMethod;
    private static Method getOwnerChunkMethod;

    /**
     * Names used for the reflective lookups, addressed by fixed index in initReflection,
     * getPluginName and register.
     */
    private static final String[] strings;

static
{
    // Decodes the lookup names: two encoded blocks of length-prefixed segments, each char XOR-ed with a per-block key
    String[] decoded = new String[31];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // Length of the first segment; each later segment's length is read from the character just
    // before it.
    char segmentLength = '\u0011';
    int pos = -1;
    int key = 49;
    boolean secondBlock = false;
    while (encodedLength > 0)
    {
        // Steps past the length character so the substring starts at the segment's first payload
        // character.
        pos++;
        char[] chars = encoded.substring( pos, pos + segmentLength).toCharArray();
        int index = 0;
        do
        {
            int mask;
            // The mask cycles through seven values by position in the segment and is combined with
            // the block key.
            switch (index % 7)
            {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 88;
                    break;
                case 4:
                    mask = 88;
                    break;
                case 5:
                    mask = 20;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        }
        while (index < chars.length);
        // Segments are stored in the order they are read, so the first decoded segment lands at
        // index 0.
        decoded[count++] = new String( chars).intern();
        // Moves pos to the next length character; while that is still inside the block, its value
        // becomes the next segment length.
        if ((pos += segmentLength) < encodedLength)
        {
            segmentLength = encoded.charAt( pos);
            continue;
        }
        // The loop ends after the second block is used up.
        if (secondBlock)
        {
            break;
        }
        // Switches to the second block, which has its own first-segment length and key; pos
        // returns to -1 so the next increment lands at 0.
        encoded = "";
        encodedLength = "".length();
        segmentLength = '\u001a';
        pos = -1;
        key = 48;
        secondBlock = true;
    }
    strings = decoded;
    initialized = false;
}

    // Resolves the claim plugin's classes and members once
    private static void initReflection ()
    {
        // Resolution cost is paid only on the first call.
        if (initialized)
        {
            return;
        }
        try
        {
            // Lookups run in order, and some depend on classes found earlier; the first failure
            // skips every later assignment and leaves those fields null.
            serverClass = Class.forName( strings[29]);
            getServerMethod = serverClass.getMethod( strings[26]);
            getManagerMethod = serverClass.getMethod( strings[14]);

            townClass = Class.forName( strings[3]);
            getUuidsMethod = townClass.getMethod( strings[16]);
            getLocationMethod = townClass.getMethod( strings[24]);

            claimClass = Class.forName( strings[17]);
            getClaimMethod = claimClass.getMethod( strings[18]);
            getResidentsMethod = claimClass.getMethod( strings[4]);

            residentClass = Class.forName( strings[20]);
            getTownMethod = residentClass.getMethod( strings[8]);

            managerClass = Class.forName( strings[10]);
            getDataMethod = managerClass.getMethod( strings[25]);
            getResidentMethod = managerClass.getMethod( strings[7]);
            getInstanceMethod = managerClass.getMethod( strings[21]);

            // The class is needed only to find this one-String-argument method and is not kept.
            getNamedResidentMethod = Class.forName( strings[23]).getMethod( strings[9], String.class);

            playerClass = Class.forName( strings[6]);
            // Selects the overload that takes an OfflinePlayer; getMembersAt calls it on the
            // result of getResidentMethod.
            getPlayerResidentMethod = playerClass.getMethod( strings[30], OfflinePlayer.class);
            // Overload that takes an online Player, used by getRegionsOf.
            getPlayerMethod = playerClass.getMethod( strings[0], Player.class);

            worldDataClass = Class.forName( strings[5]);

            chunkClass = Class.forName( strings[2]);
            chunkWrapperClass = Class.forName( strings[1]);
            getChunkMethod = chunkWrapperClass.getMethod( strings[11]);
            mapField = worldDataClass.getField( strings[19]);
            // Reading with a null receiver requires the field to be static; the map reference is
            // captured here and not read again.
            cachedMap = mapField.get( null);

            getChunkDataMethod = worldDataClass.getMethod( strings[22], chunkWrapperClass);

            // Wraps a Bukkit Chunk into the claim plugin's chunk type, which getChunkDataMethod
            // expects as its argument.
            chunkConstructor = chunkWrapperClass.getConstructor( Chunk.class);

            ownerDataClass = Class.forName( strings[27]);
            getOwnerNameMethod = ownerDataClass.getMethod( strings[28]);
            getOwnerChunkMethod = ownerDataClass.getMethod( strings[15]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set outside the try, so a failed attempt also counts as done.
        initialized = true;
    }

    @Override
    String getPluginName ()
    {
        return strings[13];
    }

    @Override
    boolean register ( Set<ProtectionHook> hooks )
    {
        // Returns false without touching the set when the plugin under strings[12] is not enabled.
        final boolean match = Bukkit.getServer()
                .getPluginManager().isPluginEnabled( strings[12]);
        if (!match)
        {
            return false;
        }
        // Adding twice is avoided; the result is true whether the hook was just added or already
        // present.
        if (hooks.contains( this ))
        {
            return true;
        }
        hooks.add( this );
        return true;
    }

    @Override
    boolean canBuild ( Player pl, Location l, int bid, byte bdat )
    {
        // Build permission and checkBuild share one rule.
        return checkBuild( pl, l, bid, bdat );
    }

    @Override
    boolean checkBuild ( Player pl, Location l, int bid, byte bdat )
    {
        // Looks up the chunk record at l and compares its owner name with the player's name, using
        // exact, case-sensitive equality.
        initReflection();
        try
        {
            Object server = getServerMethod.invoke( null);
            Object dataObj = getDataMethod.invoke( getManagerMethod.invoke( server));
            Object wrapper = chunkConstructor.newInstance( l.getChunk());
            Object chunkData = getChunkDataMethod.invoke( dataObj, wrapper);
            String chunkOwner = (String) getOwnerNameMethod.invoke( chunkData);
            // A null owner means no claim governs the chunk, so the method falls through and
            // allows building.
            if (null != chunkOwner)
            {
                return pl.getName().equals( chunkOwner);
            }
        }
        catch (Exception | Error x)
        {
            if (CoreSettings.debug)
            {
                x.printStackTrace();
            }
            // Any failure denies building; the stack trace is printed only when CoreSettings.debug
            // is on.
            return false;
        }
        return true;
    }

    @Override
    boolean canAccess ( Player pl, Location l )
    {
        initReflection();
        try
        {
            // getMembersAt catches its own failures and returns an empty list, which leads to
            // false here.
            List<UUID> owners = getMembersAt( l );
            return owners.contains( pl.getUniqueId() );
        }
        catch (Exception | Error e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    List<Chunk> getChunks ( Location l, boolean edge )
    {
        List<Chunk> res = new ArrayList<>();
        initReflection();
        try
        {
            // Without the captured map there is nothing to scan, so the result stays empty.
            if (null != cachedMap)
            {
                Object server = getServerMethod.invoke( null);
                Object dataObj = getDataMethod.invoke( getManagerMethod.invoke( server));
                Object wrapper = chunkConstructor.newInstance( l.getChunk());
                Object chunkData = getChunkDataMethod.invoke( dataObj, wrapper);
                String chunkOwner = (String) getOwnerNameMethod.invoke( chunkData);
                if (null != chunkOwner)
                {
                    // Collects every chunk whose record has the same owner as the chunk at l; if
                    // that owner has three entries in the map, three chunks come back.
                    for ( Object map : ( (Map) cachedMap ).values() )
                    {
                        String owner = (String) getOwnerNameMethod.invoke( map);
                        if (chunkOwner.equals( owner ))
                        {
                            Object bc = getOwnerChunkMethod.invoke( map);
                            res.add((Chunk) getChunkMethod.invoke( bc ));
                        }
                    }
                }
            }
        }
        catch (Exception | Error x)
        {
            // A failure partway through the scan keeps the chunks already added.
            x.printStackTrace();
        }
        return res;
    }

    @Override
    List<UUID> getOwnersAt ( Location l )
    {
        // Holds at most one UUID: the owner of the chunk at l, or nothing when the chunk is
        // unclaimed or the lookup fails.
        List<UUID> res = new ArrayList<>();
        initReflection();
        try
        {
            Object server = getServerMethod.invoke( null);
            Object dataObj = getDataMethod.invoke( getManagerMethod.invoke( server));
            Object wrapper = chunkConstructor.newInstance( l.getChunk());
            Object chunkData = getChunkDataMethod.invoke( dataObj, wrapper);
            String chunkOwner = (String) getOwnerNameMethod.invoke( chunkData);
            if (null != chunkOwner)
            {
                // The stored owner is a name, so it is mapped to a UUID through Bukkit's
                // offline-player lookup.
                res.add( Bukkit.getOfflinePlayer( chunkOwner).getUniqueId() );
            }
        }
        catch (Exception | Error e)
        {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    List<UUID> getOwnersByName ( String name )
    {
        List<UUID> res = new ArrayList<>();
        initReflection();
        try
        {
            Object server = getServerMethod.invoke( null);
            Object manager = getManagerMethod.invoke( server);
            Object dataObj = getDataMethod.invoke( manager);
            Object instance = getInstanceMethod.invoke( null);
            // Finds the record by name through the instance returned by getInstanceMethod; its
            // location is then passed to getOwnersAt.
            Object resident = getNamedResidentMethod.invoke( instance, name);
            Object loc = getLocationMethod.invoke( resident);
            // Replaces the empty list with getOwnersAt's result; a null record makes the location
            // invoke throw, so an empty list comes back.
            res = getOwnersAt( (Location) loc );
        }
        catch (Exception | Error e)
        {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    List<UUID> getMembersAt ( Location l )
    {
        // Resolves the members of the group that the chunk owner at l belongs to.
        List<UUID> res = new ArrayList<>();
        initReflection();
        try
        {
            Object server = getServerMethod.invoke( null);
            Object manager = getManagerMethod.invoke( server);
            Object dataObj = getDataMethod.invoke( manager);
            Object cObj = chunkConstructor.newInstance( l.getChunk());
            if (null != cObj)
            {
                Object chunkData = getChunkDataMethod.invoke( dataObj, cObj);
                if (null != chunkData)
                {
                    String chunkOwner = (String) getOwnerNameMethod.invoke( chunkData);
                    if (null != chunkOwner)
                    {
                        // From the owner name: offline player, then that player's record, then its
                        // group, then the group's member collection.
                        OfflinePlayer op = Bukkit.getOfflinePlayer( chunkOwner);
                        Object resident = getResidentMethod.invoke( manager);
                        Object sObj = getPlayerResidentMethod.invoke( resident, op);
                        Object town = getTownMethod.invoke( sObj);
                        Object found = getResidentsMethod.invoke( town);
                        if (null != found)
                        {
                            // Unchecked cast: the list is whatever the reflected method returns,
                            // not a copy.
                            res = (List<UUID>) getUuidsMethod.invoke( found);
                        }
                    }
                }
            }
        }
        catch (Exception | Error e)
        {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    List<UUID> getRegionsOf ( Player p )
    {
        List<UUID> res = new ArrayList<>();
        initReflection();
        try
        {
            Object server = getServerMethod.invoke( null);
            Object manager = getManagerMethod.invoke( server);
            Object resident = getResidentMethod.invoke( manager);
            // Uses the online-player overload, then takes the member collection straight from its
            // result, with no group step as in getMembersAt.
            Object sObj = getPlayerMethod.invoke( resident, p);
            Object found = getResidentsMethod.invoke( sObj);
            if (null != found)
            {
                res = (List<UUID>) getUuidsMethod.invoke(found);
            }
        }
        catch (Exception | Error e)
        {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    List<UUID> getMembersByName ( String name )
    {
        List<UUID> res = new ArrayList<>();
        initReflection();
        try
        {
            Object server = getServerMethod.invoke( null);
            Object manager = getManagerMethod.invoke( server);
            Object dataObj = getDataMethod.invoke( manager);
            Object instance = getInstanceMethod.invoke( null);
            // Looks up the record by name, as getOwnersByName does, but reads member UUIDs from
            // the record directly; a null record leaves the list empty.
            Object resident = getNamedResidentMethod.invoke( instance, name);
            if (null != resident)
            {
                res = (List<UUID>) getUuidsMethod.invoke( resident);
            }
        }
        catch (Exception | Error e)
        {
            e.printStackTrace();
        }
        return res;
    }

}
