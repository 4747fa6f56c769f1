/*
 * Answers protection queries for a region plugin by calling static Method handles held in fields.
 * A location lookup yields a region object, and its owner and member lists, cast to UUID lists,
 * decide access. The hook joins the shared set only when the plugin named by lookupNames[1] is
 * enabled. isBlockAllowed and isAllowedReflective both route to isAllowed, which checks owners
 * before members. Failed reflective calls yield empty lists or false.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class ReflectiveRegionHook extends ProtectionHook {
	private static boolean loaded;
	private static Method regionByLocation;
	private static Method getMembers;
	private static Method getOwners;
	private static Method regionByPlayer;
	private static Method regionsByWorld;
	private static final String[] lookupNames;

	// decodes the packed lookup names
	static {
		// Segments are decoded in order into names; each segment's length comes from chunk, which
		// starts at its initial value and is then read from the character just past the previous
		// segment.
		String[] names = new String[2];
		int count = 0;
		String packed = "";
		int length = "".length();
		char chunk = '\020';
		int index = -1;
		while (true)
		{
			index++;
			char[] chars = packed.substring(index, index + chunk).toCharArray();
			int pos = 0;
			do
			{
				int key;
				switch (pos % 7)
				{
				case 0:
					key = 56;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 52;
					break;
				case 4:
					key = 47;
					break;
				case 5:
					key = 104;
					break;
				default:
					key = 26;
					break;
				}
				// Each character is XORed with 99 XOR a key picked by its position modulo 7, so a
				// given position within a segment always uses the same mask.
				chars[pos] = (char)(chars[pos] ^ (99 ^ key));
				pos++;
			} while (pos < chars.length);
			names[(count++)] = new String(chars).intern();
			// Moving index past the segment lands on the next length character; the loop stops
			// once that position reaches the packed length.
			if ((index += chunk) < length)
			{
				chunk = packed.charAt(index);
				continue;
			}
			break;
		}
		lookupNames = names;
		loaded = false;
	}

	@Override
	String getPluginName() {
		return lookupNames[0];
	}

	@Override
	boolean register(Set<ProtectionHook> hooks) {
		// Returns true whenever the plugin is enabled, even when the hook was already present, so
		// the result cannot tell a new registration from an existing one.
		boolean isfalse = isFalse();
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[1]))
		{
			if (isfalse) {
				return true;
			}
			if ((hooks.contains(this)) || (isfalse)) {
				return true;
			}
			hooks.add(this);
			return true;
		}
		return false;
	}

	@Override
	boolean isBlockAllowed(Player player, Location location, int miningLevel, byte maxStrength)
	{
		return isAllowed(player, location);
	}

	@Override
	boolean isAllowedReflective(Player player, Location location, int fuelLevel, byte maxStrength)
	{
		return isAllowed(player, location);
	}

	@Override
	boolean isAllowed(Player player, Location location)
	{
		return isMemberOfRegion(player, location);
	}

	/**
	 * When isfalse is false, an empty owner list denies, an owner UUID grants, and otherwise the
	 * member list decides. For example, with owners [A] and members [B], A is granted by owners, B
	 * by members, and C is denied.
	 */
	private boolean isMemberOfRegion(Player player, Location location)
	{
		boolean isfalse = isFalse();
		boolean is = false;

		UUID uuid = player.getUniqueId();
		try
		{
			// A null list from getOwnersAt, which happens when no region exists at the location,
			// makes size() throw; the catch then leaves is false.
			List<UUID> owners = getOwnersAt(location);
			int size = owners.size();
			if (!isfalse)
			{
				// no owners at this location: not allowed
				if (size <= 0) {
					return is;
				}
				size = owners.contains(uuid) ? 1 : 0;
			}
			if (size != 0)
			{
				is = true;
				if (!isfalse) {
					return is;
				}
			}
			List<UUID> members = getMembersAt(location);
			boolean contains = members.contains(uuid);
			if (isfalse)
			{
				is = contains;
			}
			else if (contains)
			{
				is = true;
			}
		}
		catch (Throwable e)
		{
			// With isfalse true a failure returns LogHolder.isInitialized; otherwise the trace
			// prints only when logging is initialized and the result stays false.
			if (isfalse) {
				return LogHolder.isInitialized;
			}
			if (LogHolder.isInitialized) {
				e.printStackTrace();
			}
		}
		return is;
	}

	@Override
	List<Chunk> getChunks(Location location, boolean useClosest)
	{
		List<Chunk> list = new ArrayList<>();

		// Only the chunk containing location is returned; useClosest is not read.
		list.add(location.getChunk());

		return list;
	}

	@Override
	List<UUID> getOwnersAt(Location location)
	{
		boolean istrue = isTrue();
		List<UUID> ret = null;
		try
		{
			// The null receiver means regionByLocation must be a static method taking a Location.
			Object region = regionByLocation.invoke(null, new Object[] { location });
			Object owners = region;
			if (istrue)
			{
				if (region == null) {
					return ret;
				}
				owners = getOwners.invoke(region, new Object[0]);
			}
			// The cast is unchecked, so a list of another element type fails only when its
			// elements are used.
			ret = (List<UUID>) owners;
		}
		catch (Throwable e)
		{
			// A failure yields an empty list, so callers see null only when the lookup finds no
			// region.
			ret = new ArrayList<>();
			if (!istrue) {
				return ret;
			}
			if (LogHolder.isInitialized) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	List<UUID> getOwnersByName(String playerName)
	{
		List<UUID> ret = new ArrayList<>();
		return ret;
	}

	@Override
	List<UUID> getMembersAt(Location location)
	{
		boolean isfalse = isFalse();
		List<UUID> ret = null;
		try
		{
			Object region = regionByLocation.invoke(null, new Object[] { location });
			Object members = region;
			if (!isfalse)
			{
				if (region == null) {
					return ret;
				}
				members = getMembers.invoke(region, new Object[0]);
			}
			ret = (List<UUID>) members;
		}
		catch (Throwable e)
		{
			ret = new ArrayList<>();
			if (isfalse) {
				return ret;
			}
			if (LogHolder.isInitialized) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	List<UUID> getPlayerRegionUuids(Player player)
	{
		boolean istrue = isTrue();
		List<UUID> ret = new ArrayList<>();
		try
		{
			// The player's UUID selects a region object, regionsByWorld is called on it with the
			// player's world and true, and the members of each returned region are appended,
			// duplicates included. When istrue is false, the loop returns after the first region.
			Object region = regionByPlayer.invoke(null, new Object[] { player.getUniqueId() });
			Object found = region;
			if (istrue)
			{
				if (region == null) {
					return ret;
				}
				found = regionsByWorld.invoke(region, new Object[] { player.getWorld(), Boolean.valueOf(true) });
			}
			List<Object> regions = (List<Object>) found;
			if ((istrue) && (regions == null)) {
				return ret;
			}
			for (Object regionO : regions)
			{
				List<UUID> memberUuids = (List<UUID>) getMembers.invoke(regionO, new Object[0]);
				ret.addAll(memberUuids);
				if (!istrue) {
					return ret;
				}
			}
		}
		catch (Throwable e)
		{
			if (LogHolder.isInitialized) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	List<UUID> getMembersByName(String playerName)
	{
		List<UUID> ret = new ArrayList<>();
		return ret;
	}
}
