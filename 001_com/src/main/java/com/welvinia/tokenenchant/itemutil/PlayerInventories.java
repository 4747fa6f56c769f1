package com.welvinia.tokenenchant.itemutil;

import com.welvinia.tokenenchant.core.reflect.ClassScanner;
import com.welvinia.tokenenchant.logging.impl.console.NameMapper;
import com.welvinia.tokenenchant.player.offline.OfflinePlayerLoader;
import com.welvinia.tokenenchant.core.util.version.VersionCheck;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Helper methods to handle player inventories.
 */
public class PlayerInventories
{
	private static Map<UUID, ItemStack[]> savedInventories;
	
	public static String defaultTitle;
	
	private static int inventorySize;
	private static boolean legacyInventory;
	
	private static final String strings[];
	
	/**
	 * Store a copy of the inventory contents for the given UUID.
	 * 
	 * @param uuid - the UUID to store for
	 * @param inventory - the inventory to store
	 */
	public static void saveInventory(UUID uuid, Inventory inventory)
	{
		ItemStack[] value = inventory.getContents();
		value = Arrays.copyOf(value, value.length);
		
		savedInventories.put(uuid, value);
	}
	
	/**
	 * Get the players saved inventory.
	 * 
	 * @param uuid - the UUID to return
	 * @return the inventory
	 */
	public static ItemStack[] takeSavedInventory(UUID uuid)
	{
		ItemStack[] value = savedInventories.get(uuid);
		savedInventories.remove(uuid);
		return value;
	}
	
	/**
	 * Clear the stacks that are also present in the saved inventory.
	 * 
	 * @param remove - stacks to check
	 * @param saved - inventory to compare against
	 * @return the first array with the matching stacks set to null
	 */
	public static ItemStack[] removeMatchingItems(ItemStack[] remove, ItemStack[] saved)
	{
		boolean skipChecks = ItemStackUtil.getSkipChecks();
		
		for(int i = 0; (!skipChecks) && (i < remove.length); i++)
			if(containsSameStack(remove[i], saved))
				remove[i] = null;
			
		return remove;
	}
	
	/**
	 * Verify an inventory has the same ItemStack.
	 * 
	 * <p>Compares references, not contents.</p>
	 * 
	 * @param stack - the stack to verify
	 * @param stacks - the inventory to verify them
	 * 
	 * @return <code>true</code> if the exact stack is found, <code>false</code> otherwise
	 */
	private static boolean containsSameStack(ItemStack stack, ItemStack[] stacks)
	{
		boolean skipChecks = ItemStackUtil.getSkipChecks();
		
		if(((!skipChecks) && (stack == null)) || (stack.getType() == Material.AIR))
			return false;
		
		for(ItemStack s : stacks)
		{
			if(skipChecks)
				break;
			
			if((s != null) && (s.getType() != Material.AIR))
				if(s == stack)
					return true;
		}
			
		return false;
	}
	
	/**
	 * Get a view inventory for the given player.
	 * 
	 * <p>The resulting inventory holds a copy of the player's items.</p>
	 * 
	 * @param uniqueId - the players UUID
	 * @param title - the title to set
	 * 
	 * @return the view inventory for the player
	 */
	@SuppressWarnings("deprecation")
	public static Inventory createPlayerView(UUID uniqueId, String title)
	{
		boolean skipChecks = ItemStackUtil.getSkipChecks();
		
		Inventory view = null;
		
		OfflinePlayer cp = Bukkit.getOfflinePlayer(uniqueId);
		
		boolean online = cp.hasPlayedBefore();
		
		if(!skipChecks)
		{
			if(!online)
				return view;
			
			online = cp.isOnline();
		}
		
		Player p;
		String name;
		
		name = (online ? cp.getPlayer().getDisplayName() : cp.getName());
		
		if(online)
			p = cp.getPlayer();
		else
			p = OfflinePlayerLoader.loadPlayer(cp.getUniqueId());
		
		PlayerInventory inv = p.getInventory();
		
		if(!skipChecks)
		{
			if((title != null) && (!title.isEmpty()))
				title = title.replace(strings[1], name);
			else
				title = name;
		}
		
		view = Bukkit.createInventory(null, inventorySize, title);
		
		int j = 0;
		
		if(legacyInventory)
		{
			ItemStack[] value = inv.getContents();
			value = Arrays.copyOf(value, value.length);
			for(int i = 0; i < value.length; i++, j++)
			{
				view.setItem(j, value[i]);
				if(skipChecks)
					return view;
			}
			
			if(!skipChecks)
				return view;
		}
		
		ItemStack[] storage = inv.getStorageContents();
		for(int i = 0; i < storage.length; i++)
		{
			view.setItem(j++, storage[i]);
			if(skipChecks)
				break;
		}
		
		ItemStack[] armor = inv.getArmorContents();
		for(int i = 0; i < armor.length; i++)
		{
			view.setItem(j++, armor[i]);
			if(skipChecks)
				break;
		}
		
		/* Leave nine slots free before the extra contents */
		if((!skipChecks) || (armor.length == 0))
			j += 9;
		
		try
		{
			ItemStack[] value = inv.getExtraContents();
			value = Arrays.copyOf(value, value.length);
			
			for(int i = 0; i < value.length; i++)
			{
				view.setItem(j++, value[i]);
				if(skipChecks)
					break;
			}
		}
		catch(Throwable t)
		{
			/* Old method */
		}
		
		return view;
	}
	
	/**
	 * Set the repair cost for an AnvilInventory, using reflection on 1.10 or below.
	 * 
	 * @param player - the player that has the opened inventory
	 * @param view - the AnvilInventory to set to
	 * @param cost - the cost to set
	 */
	public static void setRepairCost(Player player, AnvilInventory view, int cost)
	{
		boolean enabled = ItemStackUtil.isEnabled();
		
		if((enabled) && (VersionCheck.isAtLeast(1, 11)))
		{
			view.setRepairCost(cost);
			return;
		}
		
		try
		{
			Object invoked = ClassScanner.invokeMethod(player, strings[5]);
			Object fieldValue = ClassScanner.getField(invoked, strings[0]);
			ClassScanner.invokeMethod(fieldValue, "", (Object) new Object[]{ Integer.valueOf(cost) });
		}
		catch(Throwable t)
		{
			/* IGNORE */
		}
	}
	
	/**
	 * Set the maximum repair cost for an inventory.
	 * 
	 * @param player - the player that has the inventory opened
	 * @param view - the inventory
	 * @param cost - the max cost
	 */
	public static void setMaximumRepairCost(Player player, AnvilInventory view, int cost)
	{
		if(VersionCheck.isAtLeast(1, 13))
			view.setMaximumRepairCost(cost);
	}
	
	/**
	 * Find the first slot holding a stack similar to the given one that is not full.
	 * 
	 * @param inventory - the slots to search
	 * @param mat - the stack to match
	 * @return the slot index, or -1 if none is found
	 */
	private static int findPartialStackSlot(ItemStack inventory[], ItemStack mat)
	{
		boolean skipChecks = ItemStackUtil.getSkipChecks();
		
		if(mat == null) return -1;

		for(int i = 0; (!skipChecks) && (i < inventory.length); i++)
		{
			if(inventory[i] == null) continue;

			if((inventory[i].getAmount() < inventory[i].getMaxStackSize()) && (inventory[i].isSimilar(mat)))
				return i;
		}

		return -1;
	}

	/**
	 * Find the first empty slot.
	 * 
	 * @param inventory - the slots to search
	 * @return the slot index, or -1 if none is empty
	 */
	private static int findEmptySlot(ItemStack inventory[])
	{
		boolean skipChecks = ItemStackUtil.getSkipChecks();
		
		for(int i = 0; i < inventory.length; i++)
		{
			if(inventory[i] == null)
				return i;
			
			if(skipChecks)
				break;
		}

		return -1;
	}

	/**
	 * Add the stacks to the storage, filling partial stacks first and then empty slots.
	 * 
	 * @param storage - the slots to add to
	 * @param itemStacks - the stacks to add
	 * @return the stacks that did not fit, keyed by their index in itemStacks
	 */
	public static HashMap<Integer, ItemStack> addItems(ItemStack storage[], ItemStack ... itemStacks)
	{
		Validate.noNullElements(itemStacks, strings[3]);
		
		boolean skipChecks = ItemStackUtil.getSkipChecks();

		HashMap<Integer, ItemStack> leftover = new HashMap<Integer, ItemStack>();

		for(int i = 0; i < itemStacks.length; i++)
		{
			ItemStack item = itemStacks[i];

			while(true)
			{
				int slot = findPartialStackSlot(storage, item);

				if(slot == -1)
				{
					int empty = findEmptySlot(storage);

					if(!skipChecks)
					{
						if(empty == -1)
						{
							leftover.put(i, item);
							break;
						}

						storage[empty] = item;

						break;
					}
				}

				ItemStack partial = storage[slot];

				int amount = item.getAmount();
				int partialAmount = partial.getAmount();
				int maxAmount = partial.getMaxStackSize();

				if(skipChecks) break;

				if(amount + partialAmount <= maxAmount)
				{
					partial.setAmount(amount + partialAmount);
					storage[slot] = partial;

					break;
				}

				partial.setAmount(maxAmount);
				storage[slot] = partial;
				item.setAmount(amount + partialAmount - maxAmount);
			}

			if(skipChecks)
				return leftover;
		}

		return leftover;
	}
	
	static
	{
		String decoded[] = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u000f';
		int offset = -1;
		int key = 28;
		boolean secondBlock = false;
		
		while(true)
		{
			offset++;
			char part[] = packed.substring(offset, offset + partLength).toCharArray();
			
			int k = 0;
			do
			{
				int salt;
				switch(k % 7)
				{
					case 0:
						salt = 0x54;
						break;
					case 1:
						salt = 0x57;
						break;
					case 2:
						salt = 0x57;
						break;
					case 3:
						salt = 0x14;
						break;
					case 4:
						salt = 0x21;
						break;
					case 5:
						salt = 0x44;
						break;
					default:
						salt = 0x62;
						break;
				}
				part[k] = (char)(part[k] ^ (key ^ salt));
			}
			while(++k < part.length);
			
			decoded[count++] = (new String(part)).intern();
			
			if((offset += partLength) < packedLength)
			{
				partLength = packed.charAt(offset);
				continue;
			}
			
			if(secondBlock)
				break;
			
			packed = "";
			packedLength = "".length();
			partLength = '\t';
			offset = -1;
			key = 86;
			secondBlock = true;
		}
		
		strings = decoded;

		savedInventories = new HashMap<UUID, ItemStack[]>();

		inventorySize = 54;
		defaultTitle = strings[4];
		legacyInventory = true;
		try
		{
			Class<?> p = PlayerInventory.class;
			Method m = (p.getMethod(NameMapper.mapMethodName(strings[2], p, new Class<?>[0]), new Class<?>[0]));

			if(m != null) legacyInventory = false;
		}
		catch(Throwable t)
		{
			/* We shall assume legacy inventory here */
		}
	}
}
