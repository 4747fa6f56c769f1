/*
 * Answers protection queries for another plugin purely through reflection resolved on each call,
 * with class and method names taken from lookupNames, decoded once in the static block.
 * isBlockAllowed forwards to isAllowedReflective, which fetches an object for the location and
 * asks it about the player. isAllowed instead treats a location as open when its owner lookup
 * returns null. Owner and member queries always return fresh empty lists, and only the location's
 * own chunk is reported.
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

class StubRegionHook extends ProtectionHook {
	private static final String[] lookupNames;

	// decodes the lookup names from two packed strings, each with its own base
	static {
		// The eight slots hold the segments of both parts: the loop runs over the first packed
		// string with base 109, then resets index, length and chunk and repeats over the second
		// with base 70.
		String[] names = new String[8];
		int count = 0;
		String packed = "";
		int length = "".length();
		char chunk = '\n';
		int index = -1;
		int base = 109;
		boolean secondPart = false;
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
					key = 82;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 95;
					break;
				case 4:
					key = 123;
					break;
				case 5:
					key = 118;
					break;
				default:
					key = 14;
					break;
				}
				// The mask is base XOR a key chosen by position modulo 7, so the two parts decode
				// with different masks.
				chars[pos] = (char)(chars[pos] ^ (base ^ key));
				pos++;
			} while (pos < chars.length);
			names[(count++)] = new String(chars).intern();
			if ((index += chunk) < length)
			{
				chunk = packed.charAt(index);
				continue;
			}
			// secondPart separates the end of the first part, which triggers the reset, from the
			// end of the second, which ends the loop.
			if (secondPart) {
				break;
			}
			packed = "";
			length = "".length();
			chunk = '0';
			index = -1;
			base = 70;
			secondPart = true;
		}
		lookupNames = names;
	}

	@Override
	String getPluginName() {
		return lookupNames[5];
	}

	@Override
	boolean register(Set<ProtectionHook> hooks) {
		boolean isfalse = isFalse();
		// The enabled check uses lookupNames[0], while getPluginName reports lookupNames[5].
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[0]))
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
		return isAllowedReflective(player, location, miningLevel, maxStrength);
	}

	@Override
	boolean isAllowedReflective(Player player, Location location, int fuelLevel, byte maxStrength)
	{
		boolean isfalse = isFalse();
		try
		{
			// Both Method objects are looked up on every call, so nothing is cached; a missing
			// class or method throws here and lands in the outer catch.
			Method getAPI = Class.forName(lookupNames[1]).getMethod(lookupNames[2], new Class[] { Location.class });
			Method getClaim = Class.forName(lookupNames[4]).getMethod(lookupNames[7], new Class[] { Player.class });

			// The null receiver requires a static method; its result becomes the receiver of the
			// second call, whose Boolean is unboxed, and a null result throws.
			Object result = getAPI.invoke(null, new Object[] { location });
			return ((Boolean)getClaim.invoke(result, new Object[] { player })).booleanValue();
		}
		catch (Exception|Error e)
		{
			if (isfalse) {
				return LogHolder.isInitialized;
			}
			if (LogHolder.isInitialized) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	boolean isAllowed(Player player, Location location)
	{
		boolean isfalse = isFalse();
		try
		{
			Method ownerAt = Class.forName(lookupNames[6]).getMethod(lookupNames[3], new Class[] { Location.class });
			try
			{
				Object result = ownerAt.invoke(null, new Object[] { location });
				// Allowed only when the lookup finds nothing at the location: an unowned spot
				// gives true, while any owned spot gives false whoever the player is.
				return result == null;
			}
			catch (Exception ex)
			{
				// The exception is rethrown unchanged, so the outer catch handles every failure.
				throw ex;
			}
		}
		catch (Exception|Error e)
		{
			// With isfalse true a failure returns LogHolder.isInitialized; otherwise the trace
			// prints only when logging is initialized and false is returned.
			if (isfalse) {
				return LogHolder.isInitialized;
			}
			if (LogHolder.isInitialized) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	List<Chunk> getChunks(Location location, boolean useClosest)
	{
		List<Chunk> list = new ArrayList<>();

		list.add(location.getChunk());

		return list;
	}

	@Override
	List<UUID> getOwnersAt(Location location)
	{
		// Each owner and member query returns a new empty list, never null, so callers can iterate
		// without a check.
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnersByName(String playerName)
	{
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMembersAt(Location location)
	{
		return new ArrayList<>();
	}

	@Override
	List<UUID> getPlayerRegionUuids(Player player)
	{
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMembersByName(String playerName)
	{
		return new ArrayList<>();
	}
}
