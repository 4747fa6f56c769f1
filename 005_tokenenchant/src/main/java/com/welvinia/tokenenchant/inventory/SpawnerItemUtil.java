package com.welvinia.tokenenchant.inventory;

import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.core.compat.MaterialKeys;
import com.welvinia.tokenenchant.core.compat.entity.EntityTypeNames;
import com.welvinia.tokenenchant.core.compat.nbt.NbtItemHelper;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.remap.NameRemapper;
import com.welvinia.tokenenchant.remap.NbtCompound;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.core.compat.sound.SoundRegistry;
import com.welvinia.tokenenchant.core.compat.version.VersionCheck;
import com.welvinia.tokenenchant.format.DescriptionFormatter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.material.SpawnEgg;

public class SpawnerItemUtil {
	private static Sound pickupSound;
	
	private static Random random;
	
	private static Class craftItemStackClass;
	private static java.lang.reflect.Method asNmsCopyMethod;
	private static java.lang.reflect.Method asBukkitCopyMethod;
	private static Class nbtItemClass;
	private static Class nmsItemStackClass;
	private static Constructor nbtItemStackConstructor;
	private static java.lang.reflect.Method setTagMethod;
	private static java.lang.reflect.Method getTagMethod;
	private static java.lang.reflect.Method getItemMethod;
	private static java.lang.reflect.Method getCountMethod;
	private static java.lang.reflect.Method setCountMethod;
	private static java.lang.reflect.Method getDamageMethod;
	private static java.lang.reflect.Method setDamageMethod;
	private static java.lang.reflect.Method getAsStringMethod;
	private static java.lang.reflect.Method getIntMethod;
	
	private static Class nbtTagClass;
	private static java.lang.reflect.Method valueOfMethod;
	private static java.lang.reflect.Method getValueMethod; 
	private static Field valueField;

	private static Class nbtTagBaseClass;
	private static Object registryInstance;
	private static java.lang.reflect.Method lookupMethod;
	private static Class nbtCompoundClass;
	private static Constructor compoundConstructor;
	
	private static boolean initialized = false;

    
	/**
	 * Resolves the server classes, methods and fields used by this class once.
	 */
	private static void initReflection() {
		if (initialized) return;
		
		try {
			craftItemStackClass = ReflectionHelper.getCraftClass(strings[15]);
			asNmsCopyMethod = ReflectionHelper.getMethod(craftItemStackClass, strings[35], new Class[] {ItemStack.class});
			nbtItemClass = ReflectionHelper.getNmsClass(strings[31]);
			nmsItemStackClass = ReflectionHelper.getNmsClass(strings[9]);
			asBukkitCopyMethod = craftItemStackClass.getMethod(NameRemapper.remapMethodName(strings[79], craftItemStackClass, new Class[] {nmsItemStackClass}), new Class[] {nmsItemStackClass});

			try {
				nbtItemStackConstructor = nmsItemStackClass.getConstructor(nbtItemClass);
			} catch (Throwable e) {
				// Fall back to the alternative parameter class for the constructor
				Class nbtCompoundClass = ReflectionHelper.getNmsClass(strings[5]);
				nbtItemStackConstructor = nmsItemStackClass.getConstructor(nbtCompoundClass);
			}
			setTagMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[10], new Class[] {ReflectionHelper.getNmsClass(strings[60])});
			getCountMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[65], new Class[0]);
			setCountMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[45], new Class[] {int.class});
			getDamageMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[30], new Class[0]);
			setDamageMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[72], new Class[] {int.class});
			getTagMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[19], new Class[0]);
			getItemMethod = ReflectionHelper.getMethod(nmsItemStackClass, strings[67], new Class[0]);
			getAsStringMethod = ReflectionHelper.getMethod(nbtItemClass, strings[22], new Class[0]);
			getIntMethod = ReflectionHelper.getMethod(nbtItemClass, strings[17], new Class[0]);
			
			nbtTagClass = ReflectionHelper.getNmsClass(strings[52]);
	        valueOfMethod = ReflectionHelper.getMethod(nbtTagClass, strings[58], new Class[] {nbtItemClass});
	        getValueMethod = ReflectionHelper.getMethod(nbtTagClass, strings[22], new Class[0]);
	        valueField = ReflectionHelper.getField(nbtTagClass, strings[57], true);
			nbtTagBaseClass = ReflectionHelper.getNmsClass(strings[18]);

			Class<?> registryClass = ReflectionHelper.getNmsClass(strings[29]);
			if (registryClass != null) {
				Method registryInstanceMethod = registryClass.getDeclaredMethod(NameRemapper.remapMethodName("", registryClass, new Class[0]), new Class[0]);
				registryInstanceMethod.setAccessible(true);
				registryInstance = registryInstanceMethod.invoke(null);

				if (registryInstance != null) {
					lookupMethod = ReflectionHelper.getMethod(registryClass, "", new Class[] {String.class});
				}
			}
			nbtCompoundClass = ReflectionHelper.getNmsClass(strings[50]);
			compoundConstructor = nbtCompoundClass.getConstructor();		
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static String toNbtString(ItemStack stack) {
		initReflection();
		try {
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			Object nbtCompound = setTagMethod.invoke(nmsStack, compoundConstructor.newInstance());
			return nbtCompound.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "";	
	}
	
	public static String getEntityName(ItemStack stack) {
		return getEntityName(stack, false);
	}
	
	/**
	 * Get the entity name of the stack through the server's item and NBT classes.
	 * @param stack
	 * @param forceMobNbt read the name from the NBT tag when no name was found
	 * @return the name, or the material name if none could be resolved
	 */
	public static String getEntityName(ItemStack stack, boolean forceMobNbt) {
		initReflection();		
		String typeName = stack.getType().name(); // Default to the Material name
		try {
			// Get NMS Stack and NBT item object.
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			Object nbtItem = getTagMethod.invoke(nmsStack);

			if (nbtItem instanceof String) {
				typeName = (String) nbtItem;
			} else {
				typeName = (String) ReflectionHelper.invokeMethod(nbtItem, strings[77], new Object[0]);
				if (typeName == null || typeName.isEmpty()) {
					nbtItem = getItemMethod.invoke(nmsStack);
					String nbtItemString = (String) getAsStringMethod.invoke(nbtItem);
					// Look the name up in the registry
					typeName = (String) lookupMethod.invoke(registryInstance, nbtItemString);
				}
			}
			if (typeName != null && !typeName.isEmpty()) {
				return typeName;
			}
			// Read the value of the NBT tag when asked to
			if (forceMobNbt) {
				nbtItem = getItemMethod.invoke(nmsStack);

				if (!nbtTagBaseClass.isInstance(nbtItem)) {
					return typeName;
				}
				// valueOf is static
				nbtItem = valueOfMethod.invoke(null, nbtItem);
				if (valueField != null) {
					typeName = (String) valueField.get(nbtItem);
					typeName = (String) lookupMethod.invoke(registryInstance, typeName);
					return typeName;
				}
				typeName = (String) getValueMethod.invoke(nbtItem);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    	return typeName;
    }
		
	/**
	 * Get the Spawn egg suffix
	 * @param material
	 * @return the matching suffix or null
	 */
	 private static String getSpawnEggSuffix(Material material) {
		for (String suffix: spawnEggSuffixes) {
			if (material.name().endsWith(suffix)) {
				return suffix;
			}
		}
		return null;
	 }
	 
	private static String[] spawnEggSuffixes;

    public static String formatName(String name) {
    	return formatName(name, false);
    }

	/**
	 * Parses a material and data pair and returns the entity name of the resulting stack.
	 * @param name
	 * @param forceMobNbt
	 * @return
	 */
	public static String formatName(String name, boolean forceMobNbt) {
		String[] parts = name.split("");
		Material material = MaterialKeys.MaterialRegistry.matchMaterial(parts[0].toUpperCase());
		int data = 0;
		try {
			if (parts.length > 1) {
				data = Integer.parseInt(parts[1]);
			}
		} catch (Exception e) {}
		return getEntityName(createItemStack(material, 1, (short) 0, (byte) data), forceMobNbt);
	}

    private static Material spawnerMaterial;
    
    /**
     * Creates an ItemStack; for spawn egg materials the material is picked from the data value.
     * @param mat
     * @param amount
     * @param data
     * @return
     */
	public static ItemStack createItemStack(Material mat, int amount, short data) {
		ItemStack stack;
		String suffix = getSpawnEggSuffix(mat);
		if (suffix != null) {
    		String mt = MaterialKeys.MaterialRegistry.EggIds.fromData(data).name() + suffix;
    		stack = new ItemStack(MaterialKeys.MaterialRegistry.matchMaterial(mt), amount);
    	} else {
    		stack = new ItemStack(mat, amount);
    		setDurability(stack, data);
    	}
    	return stack;
	}

	
	/**
	 * Creates an ItemStack of the material.
	 * @param mat
	 * @param amount
	 * @param data
	 * @param damage
	 * @return
	 */
	public static ItemStack createItemStack(Material mat, int amount, short data, byte damage) { 
        createItemStack(mat, amount, data);
		ItemStack stack;
		try {
			stack = new ItemStack(mat, amount, data, damage);
        } catch (Throwable e) {
        	stack = createItemStack(mat, amount, data);
        }
        return stack;
	}
	

	/**
	 * Create a named single item.
	 * @param mat
	 * @param data
	 * @param name
	 * @param lore
	 * @return
	 */
	public static ItemStack createNamedItem(Material mat, int data, String name, String lore) {
		ItemStack stack = createItemStack(mat, 1, (short) data);
		setDisplayName(stack, name);
		stack = addLoreLine(stack, lore);
		return stack;
	}
	
	
	/**
	 * Create a named item with a single lore line entry.
	 * @param mat
	 * @param name
	 * @param lore
	 * @return
	 */
	public static ItemStack createNamedItem(Material mat, String name, String lore) {
		return createNamedItem(mat, 0, name, lore);
	}
	
	
	/**
	 * Returns a new item with a name and herein defined lore lines.
	 * @param mat material type.
	 * @param name item name.
	 * @param lore an list of strings to set the lore lines from.
	 * @return the newly constructed, named and lore set stack.
	 */
	public static ItemStack createNamedItem(Material mat, String name, List<String> lore) {
		return createNamedItem(mat, 0, name, String.join("\n", lore));
	}
	
	
	/**
	 * Add a display name to an item.
	 * @param stack
	 * @param name
	 * @return
	 */
	public static ItemStack setDisplayName(ItemStack stack, String name) {
		if (name == null || name.isEmpty()) return stack;
		ItemMeta meta = stack.getItemMeta();
		meta.setDisplayName(name);
		stack.setItemMeta(meta);
		return stack;
	}
	

	/**
	 * Add a new lore line to the stack ItemMeta.
	 * @param stack
	 * @param text
	 * @return
	 */
	public static ItemStack addLoreLine(ItemStack stack, String text) {
		if (text == null || text.isEmpty()) return stack;
		ItemMeta meta = stack.getItemMeta();
		List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<String>();
		lore.addAll(DescriptionFormatter.splitLines("", text));
		meta.setLore(lore);
		stack.setItemMeta(meta);
		return stack;
	}

	
	/**
	 * Adds multiple lore lines starting from an existing list, skipping empty lines.
	 * @param lore
	 * @param pad
	 * @param moreLore
	 */
	public static void addLoreLines(List<String> lore, String pad, String moreLore) {
		for (String s:moreLore.split("\n")) {
			if (s == null || s.isEmpty()) {
				continue;
			}
			lore.add(pad + s);
		}
	}

	
	/**
	 * Adds multiple lore lines
	 * @param lore
	 * @param moreLore
	 */
	public static void addLoreLines(List<String> lore, String moreLore) {
		addLoreLines(lore, "", moreLore);
	}
	
	
	/**
	 * Replaces the first lore line that matches the pattern.
	 * @param stack
	 * @param find
	 * @param replace
	 * @return
	 */
	public static ItemStack replaceLore(ItemStack stack, String find, String replace)  {
		ItemMeta meta = stack.getItemMeta();
		Pattern p = Pattern.compile(find);

		if (meta == null || !meta.hasLore()) return stack;
		
		List<String> lore = meta.getLore();
		for (int a = 0; a < lore.size(); a++) {
			Matcher m = p.matcher(lore.get(a));
			if (m.find()) {
				lore.set(a, replace);
				meta.setLore(lore);
				stack.setItemMeta(meta);
				break;
			}
		}
		return stack;
	}
	
	
	/**
	 * Checks whether the material name ends with one of the known suffixes.
	 * @param stack
	 * @return
	 */
	public static boolean isSpawnEggMaterial(final ItemStack stack) {
		if (stack == null) return false;
		String typeName = stack.getType().name().toLowerCase();
		return typeName.endsWith(strings[40]) || typeName.endsWith(strings[46]) ||
				typeName.endsWith(strings[36]) || typeName.endsWith(strings[81]) ||
				typeName.endsWith(strings[53]) || typeName.endsWith(strings[74]);
	}


	/**
	 * Roll the die to determine if the item will be damaged.
	 * @param level
	 * @return 1 if the item is damaged, otherwise 0
	 */
	private static int rollChance(int level) {
	    return 1 / (level + 1D) > random.nextDouble() ? 1 : 0;
	}
	
	
	/**
	 * Determines whether the item should take durability damage (1) or not (0).
	 * @param stack
	 * @return
	 */
	public static int getDurabilityFlag(ItemStack stack) {
		int flag = stack.containsEnchantment(Enchantment.DURABILITY)
				? rollChance(stack.getEnchantmentLevel(Enchantment.DURABILITY)) : 1;
			
		try {
			if (stack.hasItemMeta()) {
				ItemMeta meta = stack.getItemMeta();
				if (meta.isUnbreakable() && (flag != 0)) {
					flag = 0;
				}
			}
		} catch (Throwable e) {
			// Fall back to the NBT tag
			byte hiddenTag = NbtItemHelper.getByte(stack, strings[64]);
					
			if (hiddenTag == 1 && (flag != 0)) flag = 0;
		}
		
		return flag;
		
	}
	
	/**
	 * Reduce the durability of the stack by the amount and remove it once it is used up.
	 * @param player
	 * @param stack
	 * @param amount
	 */
	public static void reduceDurability(Player player, ItemStack stack, double amount) { 
		int dur = (int)(SpawnerItemUtil.getDurability(stack) + amount);
		SpawnerItemUtil.setDurability(stack, dur);

		if (SpawnerItemUtil.isSpawnEggMaterial(stack) &&
				SpawnerItemUtil.getDurability(stack) >= stack.getType().getMaxDurability()) {
			player.getInventory().remove(stack);
			stack.setType(Material.AIR);
			player.playSound(player.getLocation(), (Sound) pickupSound, 1, 1);
		}
		
	}
	
	
	/**
	 * Resets the damage of the stack.
	 * @param player
	 * @param stack
	 */
	public static void reduceDurability(Player player, ItemStack stack) {
		setDurability(stack, 0);
	}
	
	
	/**
	 * Create a new spawner with the named entity type and item description.
	 * @param entityType
	 * @param name
	 * @param lore
	 * @return
	 */
	public static ItemStack createSpawnerItem(EntityType entityType, String name, List<String> lore) {
		if (SpawnerItemUtil.spawnerMaterial == null) {
			SpawnerItemUtil.spawnerMaterial = MaterialKeys.MaterialRegistry.matchMaterial(strings[12]);
			if (SpawnerItemUtil.spawnerMaterial == null) {
				SpawnerItemUtil.spawnerMaterial = MaterialKeys.MaterialRegistry.matchMaterial(strings[71]);
			}
		}
		
		String et = EntityTypeNames.toName(entityType);
		ItemStack stack = createNamedItem(SpawnerItemUtil.spawnerMaterial, name, lore);
		
    	if (VersionCheck.isAtMost(1, 7)) {
			NbtCompound tag = NbtItemHelper.getTag(stack);
			NbtCompound blk = tag.getCompound(strings[8]);
			NbtCompound entity = blk.getCompound(strings[51]);
			if (entity == null) entity = new NbtCompound();
			if (!entity.hasKey(strings[41])) {
				entity.setCompound(strings[82], new NbtCompound());
			}
			entity.setString(strings[76], strings[43]);
			if (et.startsWith(strings[70])) {
				et = et.split("")[1];
			}
			entity.setString(strings[75], et);
			blk.setCompound(strings[51], entity);
			tag.setCompound(strings[8], blk);
			stack = NbtItemHelper.setTag(stack, tag);		
		} else {
			BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta(); 
			CreatureSpawner cs = (CreatureSpawner) meta.getBlockState();
			cs.setSpawnedType(entityType);
			meta.setBlockState(cs);
			stack.setItemMeta(meta);
		}
    	return stack;
    }

	/**
	 * Set the spawner type
	 * @param stack
	 * @param et
	 * @return
	 */
	public static ItemStack setSpawnerType(ItemStack stack, EntityType et) {
		initSpawnEggMaterial();
		
		String mob = EntityTypeNames.toName(et);
    	if (VersionCheck.isAtMost(1, 7)) {
			NbtCompound nbt = NbtItemHelper.getTag(stack);
			
			NbtCompound blk = nbt.getCompound(strings[8]);
			NbtCompound entity = blk.getCompound(strings[51]);
			if (entity == null) entity = new NbtCompound();

			if (!entity.hasKey(strings[82])) {
				entity.setCompound(strings[82], new NbtCompound());
			}
			entity.setString(strings[76], strings[61]);
			if (mob.startsWith(strings[25])) {
				mob = mob.split("")[1];
			}
			entity.setString(strings[75], mob);
			blk.setCompound(strings[51], entity);
			nbt.setCompound(strings[8], blk);
			stack = NbtItemHelper.setTag(stack, nbt);
    	} else {
	    	final BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta(); 
	    	final CreatureSpawner cs = (CreatureSpawner) meta.getBlockState();
	    	cs.setSpawnedType(et);
	    	meta.setBlockState(cs);
	    	
	    	stack.setItemMeta(meta);
    	}

    	if (!CacheHolder.isValid()) {
    		setGuardState(getGuardValue() + 1);
    	}
    	
    	return stack;
	   	
	}
	
	
	/**
	 * Format the string to match our normalized implementation
	 * @param ent
	 * @return
	 */
	private static String normalizeEntityName(String ent) {
        ent = ent.toUpperCase();
        if (ent.contains("")) 
        	ent = ent.split("")[1];
        // Match on the hash first, then on the exact string
        int index = -1;
        switch (ent.hashCode()) {
			case 1048859924:
				if (ent.equals(strings[68])) index = 0;
				break;
			case 1927926085:
				if (ent.equals(strings[59])) index = 1;
				break;
			case 1316462770:
				if (ent.equals(strings[13])) index = 2;
				break;
			case 1379634822:
				if (ent.equals(strings[6])) index = 3;
				break;
			case -1653241912:
				if (ent.equals(strings[14])) index = 4;
				break;
			case -1413740013:
				if (ent.equals(strings[80])) index = 5;
				break;
			case -1948396067:
				if (ent.equals(strings[0])) index = 6;
				break;
			case -852139590:
				if (ent.equals(strings[37])) index = 7;
				break;
			case -1948016329:
				if (ent.equals(strings[39])) index = 8;
				break;
			case -1949912110:
				if (ent.equals(strings[11])) index = 9;
				break;
			case -1569584817:
				if (ent.equals(strings[3])) index = 10;
				break;
			default:
        }
		switch (index) {
			case 0 :
			case 1 :
				ent = strings[20];
				break;
			case 2:
				ent = strings[69];
				break;
			case 3:
				ent = strings[23];
				break;
			case 4:
				ent = strings[54];
				break;
			case 5:
			case 6:
				ent = strings[27];
				break;
			case 7:
				ent = strings[47];
				break;
			case 8:
			case 9:
				ent = strings[1];
				break;
			case 10:
				ent = strings[24];
				break;
			default:
		}
		return ent;
	}
	
	/**
	 * Get the entity type of the specified ItemStack containing block metadata spawner entity
	 * @param stack
	 * @return the entity type or null
	 */
	public static EntityType getSpawnerType(ItemStack stack) {
		Material mat = stack.getType();
		if (MaterialKeys.MaterialRegistry.isSpawnEgg(mat)) {
			if (VersionCheck.isAtLeast(1, 13)) {
				if (!MaterialKeys.MaterialRegistry.matches(mat, strings[21])) {
					return null;
				}
				String mt = normalizeEntityName(mat.name().replace(strings[56], ""));
				try {
					return EntityType.valueOf(mt);
				} catch (Throwable e) {
					LogHolder.log.severe(strings[33] + mt);
					e.printStackTrace();
				}
				return null;
			}
			if (VersionCheck.isAtLeast(1, 9)) {
				if (!NbtItemHelper.hasKey(stack, strings[66])) {
					return null;
				}
				NbtCompound nbtc = NbtItemHelper.getTag(stack);
				
				String name = nbtc.getCompound(strings[78]).getCompound(strings[16]).getString(strings[7]);
				if (name == null) {
					return null;
				}
				try {
					String mobname = normalizeEntityName(name);
					return EntityType.fromName(mobname);
				} catch (Exception e) {
					e.printStackTrace();			
				}
				return null;
			}
			MaterialData dt = stack.getData();
			if (!(dt instanceof SpawnEgg)) {
				return null;
			}
			return ((SpawnEgg) dt).getSpawnedType();
		}
		if (!MaterialKeys.MaterialRegistry.isSpawner(mat)) {
			return null;
		}
		if (VersionCheck.isAtMost(1, 7)) {
    		NbtCompound nbtc = NbtItemHelper.getTag(stack);
    		NbtCompound spawner = nbtc.getCompound(strings[8]);
    		spawner = spawner.getCompound(strings[63]);
    		if (spawner == null) return null;
    		return EntityType.valueOf(spawner.getString(strings[4]));
    	} else {
    		BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
    		CreatureSpawner state = (CreatureSpawner) meta.getBlockState();
    		return state.getSpawnedType();
    	}
	}
	    


	private static ItemStack setSpawnEggType(ItemStack stack, EntityType type) {
		if (VersionCheck.isAtLeast(1, 9)) {
			NbtCompound nbtc = NbtItemHelper.getTag(stack);
			NbtCompound blk = nbtc.getCompound(strings[8]);
			NbtCompound mob = blk.getCompound(strings[16]);
			mob.setString(strings[76], type == null ? strings[38]  : type.getName());
			blk.setCompound(strings[16], mob);
			nbtc.setCompound(strings[8], blk);
			stack = NbtItemHelper.setTag(stack, nbtc);
			return stack;
		}	
		MaterialData dt = stack.getData();
		if (!(dt instanceof SpawnEgg)) {
			return stack;
		}
    	((SpawnEgg) dt).setSpawnedType(type);
		return stack;
	}

	/**
	 * Pick the material used to create a spawner, trying the second name if the first is missing.
	 */
	private static void initSpawnEggMaterial() {
		if (spawnerMaterial == null) {
			spawnerMaterial = MaterialKeys.MaterialRegistry.matchMaterial(strings[12]);
			if (spawnerMaterial == null) {
				spawnerMaterial = MaterialKeys.MaterialRegistry.matchMaterial(strings[71]);
			}
		}
	
	}

	
	/**
	 * Create a spawn egg for the entity type.
	 * @param et
	 * @return
	 */
	public static ItemStack createSpawnEgg(EntityType et) {
		String typeName = (et == null ? strings[26] : et.name().toUpperCase());
    	Material mt = MaterialKeys.MaterialRegistry.firstMatch(new String[] {typeName + strings[73], strings[48]});
    	ItemStack se = new ItemStack(mt);
    	se = setSpawnEggType(se, et);
    	return se;
	}


	/**
	 * Set the amount of the stack; amounts above the max stack size are kept in the amount tag.
	 * @param stack
	 * @param amount
	 * @return
	 */
	public static ItemStack withAmount(ItemStack stack, final int amount) {
		int maxStackSize = stack.getType().getMaxStackSize();

		if (amount > maxStackSize) {
			// Store the remaining item count in the tag
			stack = NbtItemHelper.setInt(stack, strings[62], amount - maxStackSize);
			stack.setAmount(maxStackSize);
			return stack;
		}

		stack = takeOneFromStack(stack);
		if (stack != null) {
			stack.setAmount(amount);
		}
		
		return stack;
	}
	
	/**
	 * Gets the current stack count.
	 * @param stack
	 * @return
	 */
	public static int getStackCount(ItemStack stack) {
		int count = stack.getAmount();
		if (NbtItemHelper.hasKey(stack, strings[62])) {
			count += NbtItemHelper.getInt(stack, strings[62]);
		}
		return count;
	}
	

	/**
	 * Obtain the count stored in the amount tag.
	 * @param stack
	 * @return
	 */
	public static int getTotalAmount(ItemStack stack) {
		return NbtItemHelper.hasKey(stack, strings[62]) ? NbtItemHelper.getInt(stack, strings[62]) : 0;
	}
	
	/**
	 * Check if the ItemStack has the amount tag set.
	 * @param stack
	 * @return
	 */
	public static boolean hasAmountTag(ItemStack stack) {
		return NbtItemHelper.hasKey(stack, strings[62]);
	}

	/**
	 * Drop item naturally on the floor at the specific location but ensure 
	 * that the amount is kept
	 * @param location
	 * @param stack
	 * @param count
	 * @return
	 */
	public static Item dropItemNaturally2(Location location, ItemStack stack, int count) {
		return dropItemWithMode(location, stack, count, true);
	}

	/**
	 * Drop item on the floor at the specific location but ensure 
	 * that the amount is kept
	 * @param location
	 * @param stack
	 * @param count
	 * @return
	 */
	public static Item dropItem2(Location location, ItemStack stack, int count) {
		return dropItemWithMode(location, stack, count, false);
	}	

	/**
	 * Drop item on the floor at the specific location, naturally or not, but ensure 
	 * that the amount is kept
	 * @param location
	 * @param stack
	 * @param count
	 * @param naturally
	 * @return
	 */
	private static Item dropItemWithMode(Location location, ItemStack stack, int count, boolean naturally) {
		stack = withAmount(stack, count);
		Item item = null;
		if (stack.getType() == Material.AIR) {
			return item;
		}
		if (naturally) {
			item = location.getWorld().dropItemNaturally(location, stack);
		} else {
			item = location.getWorld().dropItem(location, stack);
		}
		return item;
	}
	
	
	/**
	 * Returns true if two ItemStacks are "similar", ignoring amounts
	 * 
	 * Two items are considered "similar" if they have the same material,
	 * damage and item meta.
	 * 
	 * NOTE: Uses Bukkit's comparison methods (from ItemFactory) if comparing
	 * 		 itemMeta data.
	 * 
	 * @param itemStack1
	 * @param itemStack2
	 * @return boolean similarity
	 */
	public static boolean isSimilar(ItemStack itemStack1, ItemStack itemStack2) {
		return isSimilarItem(itemStack1, itemStack2, true);
	}

	
	/**
	 * Get the current Material of the ItemStack.
	 * @param stack
	 * @return
	 */
	private static Material getMaterial(ItemStack stack) {
		Material mat = stack.getType();
		
		try {
			if (stack.getType().isLegacy()) {
				mat = Bukkit.getUnsafe().fromLegacy(stack.getData(), true);
			} else {
				mat = stack.getType();
			}
		} catch (Throwable ignored) {
			
		}
		
		return mat;
	}

	
	/**
	 * Find the first stack in the collection that is similar to the stack.
	 * @param stack
	 * @param collection
	 * @return the matching stack or null
	 */
	private static ItemStack findMatchingStack(ItemStack stack, Collection<ItemStack> collection) {
		ItemStack matchingStack = null;
		for (ItemStack itemStack : collection) {
			if (isSimilar(itemStack, stack)) {
				matchingStack = itemStack;
				break;
			}
		}
		return matchingStack;
	}

	
	/**
	 * Merge up similar stacks while maintaining counts.
	 * @param list
	 * @return
	 */
	public static Set<ItemStack> mergeStacks(List<ItemStack> list) {
		Map<ItemStack, Integer> temp = new HashMap<>();
		for (ItemStack stack : list) {
			ItemStack current = findMatchingStack(stack, temp.keySet());
			if (current == null) {
				int count = getStackCount(stack);
				stack.setAmount(1);
				temp.put(stack, count);
			} else {
				temp.put(current, temp.get(current) + getStackCount(stack));
			}
		}
		Set<ItemStack> items = new HashSet<>();
		for (Map.Entry<ItemStack, Integer> entry : temp.entrySet()) {
			items.add(withAmount(entry.getKey(), entry.getValue()));
		}
		return items;
	}
	
	
	/**
	 * Compare two ItemStacks for similarity
	 * 
	 * See comparison criteria at {@link #isSimilar(ItemStack, ItemStack)}
	 *
	 * @param itemStack1
	 * @param itemStack2
	 * @param isDecreaseCount also compare the item meta
	 * @return
	 */
	public static boolean isSimilarItem(ItemStack itemStack1, ItemStack itemStack2, boolean isDecreaseCount) {
		if (itemStack1 == null || itemStack2 == null) {
			return false;
		}
		if (itemStack1 == itemStack2) {
			return true;
		}
		
		// Check materials
		Material material1 = getMaterial(itemStack1);
		Material material2 = getMaterial(itemStack2);

		// Check durability
		boolean isSimilar = material1 == material2 && getDurability(itemStack1) == getDurability(itemStack2);

		if (!isDecreaseCount) {
			return isSimilar;
		}

		ItemStack stack1 = itemStack1;
		ItemStack stack2 = itemStack2;
		if (hasAmountTag(itemStack1) && hasAmountTag(itemStack2)) {
			// Compare copies without the amount tag
			stack1 = takeOneCopy(itemStack1);
			stack2 = takeOneCopy(itemStack2);
		}

		// Check ItemMeta
		if (!isSimilar || stack1.hasItemMeta() != stack2.hasItemMeta()) {
			return false;
		}
		if (!stack1.hasItemMeta()) {
			return true;
		}
		return Bukkit.getItemFactory().equals(stack1.getItemMeta(), stack2.getItemMeta());
	}

	
	/**
	 * Remove the amount tag from the stack's NBT data.
	 * @param stack
	 * @return
	 */
	public static ItemStack takeOneFromStack(ItemStack stack) {
    	final NbtCompound nbtc = NbtItemHelper.getTag(stack);

    	if (!nbtc.hasKey(strings[8])) {
    		return stack; 
    	}
    	
    	final NbtCompound bet = nbtc.getCompound(strings[8]);
    	if (bet.hasKey(strings[49]))  {
    		bet.remove(strings[62]);
    		if (bet.getKeys().size() < 1) {
    			nbtc.remove(strings[8]);   		
    		} else {
    			nbtc.setCompound(strings[8], bet);    			
    		}
    		stack = NbtItemHelper.setTag(stack, nbtc);
    	}    	
		return stack;
	}
	

	/**
	 * Get a copy of the stack without the amount tag.
	 * @param stack
	 * @return
	 */
	public static ItemStack takeOneCopy(ItemStack stack) {
    	ItemStack simpleCopy = new ItemStack(stack);
    	final NbtCompound nbtc = NbtItemHelper.getTag(simpleCopy);

    	if (!nbtc.hasKey(strings[8])) {
    		return simpleCopy; 
    	}
    	
    	final NbtCompound bet = nbtc.getCompound(strings[8]);
    	if (bet.hasKey(strings[62]))  {
    		bet.remove(strings[62]);
    		if (bet.getKeys().size() < 1) {
    			nbtc.remove(strings[8]);   		
    		} else {
    			nbtc.setCompound(strings[8], bet);    			
    		}
    		simpleCopy = NbtItemHelper.setTag(simpleCopy, nbtc);
    	}    	
		return simpleCopy;
	}

	
	/**
	 * Give an item to a player and return what is left over.
	 * @param player
	 * @param stack
	 * @return
	 */
	public static ItemStack giveStack(Player player, ItemStack stack) {
		return addToInventory(player.getInventory(), stack);
	}
	

	/**
	 * Give an item to an inventory in stack sized portions and return the stack
	 * set to the amount that did not fit.
	 * @param inventory
	 * @param stack
	 * @return
	 */
	public static ItemStack addToInventory(Inventory inventory, ItemStack stack) {
		ItemStack tmp = stack;
		Map<Integer, ItemStack> items = inventory.addItem(splitIntoStacks(stack));
		int remaining = 0;
		if (items.size() > 0) {
			for (ItemStack item : items.values()) {
				remaining += item.getAmount();
			}
		}
		tmp = withAmount(stack, remaining);

		return tmp;
	}
	
	
	/**
	 * Adds all stacks and returns a map of the left over stacks by index.
	 * @param inventory
	 * @param stacks
	 * @return
	 */
	public static Map<Integer, ItemStack> addAllToInventory(Inventory inventory, ItemStack... stacks) {
		Map<Integer, ItemStack> failed = new HashMap<>();
		for (int a = 0; a < stacks.length; a++) {
			ItemStack left = addToInventory(inventory, stacks[a]);
			if (getStackCount(left) > 0) {
				failed.put(a, left);
			}
		}
		return failed;
	}
	
	
	/**
	 * Split the stack into portions of the max stack size
	 * @param stack
	 * @return
	 */
	public static ItemStack[] splitIntoStacks(ItemStack stack) {
		List<ItemStack> split = new ArrayList<>();
		
		int stackSize = stack.getType().getMaxStackSize();
		
		if (stack.getType().equals(Material.AIR)) {
			return split.toArray(new ItemStack[0]);
		}
		if (stackSize > 0) {
			int desired = getStackCount(stack);
			int multiples = desired / stackSize;
			int extra = desired % stackSize;

			if (hasAmountTag(stack)) {
				for (int a = 0; a < multiples; a++) {
					ItemStack part = takeOneFromStack(stack);
					part.setAmount(stackSize);
					split.add(part);
				}
	
				if (extra > 0) {
					ItemStack remainder = takeOneFromStack(stack);
					remainder.setAmount(extra);
					split.add(remainder);
				}
			} else {
				split.add(stack);
			}
		}
		
		return split.toArray(new ItemStack[0]);
	} 

	
	/**
	 * Set the custom durability.
	 * @param stack
	 * @param durability
	 */
	public static void setDurability(ItemStack stack, int durability) {
		try {
			ItemMeta meta = stack.getItemMeta();
			if (meta != null) {
			    if (meta instanceof Damageable) {
			        ((Damageable) meta).setDamage(durability);
			    }
			}
			stack.setItemMeta(meta);
		} catch(Throwable e) {
			try {
				// Fall back to the legacy durability API
				stack.setDurability((short) durability);
			} catch(Throwable e2) {}
		}
	}
	
	
	/**
	 * Obtain the current durability.
	 * @param stack
	 * @return
	 */
	public static int getDurability(ItemStack stack) {
		int durability = 0;
		try {
			ItemMeta meta = stack.getItemMeta();
		    if (meta != null && (meta instanceof Damageable)) {
		    	durability = ((Damageable) meta).getDamage();
		    }
		} catch(Throwable e) {
			try {
				durability = (int) stack.getDurability();
			} catch(Throwable e2) {
			}
		}
		return durability;
	}
	

	public static int getCount(ItemStack stack) {
		initReflection();

		int count = 0;
		try {
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			count = (Integer)getCountMethod.invoke(nmsStack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	
	public static ItemStack setCount(ItemStack stack, int count) {
		initReflection();
		ItemStack bukkitStack = stack;
		try {
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			setCountMethod.invoke(nmsStack, count);
			bukkitStack = (ItemStack)asBukkitCopyMethod.invoke(null, nmsStack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bukkitStack;
	}
	

	public static boolean isEmpty(ItemStack stack) {
		if (stack != null && !stack.getType().equals(Material.AIR)) {
			return false;
		}
		else return true;
	}
	
	
	public static int getDamage2(ItemStack stack) {
		initReflection();
		int dmg = 0;
		try {
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			dmg = (Integer) getDamageMethod.invoke(nmsStack);
		} catch (Throwable e) {
		}
		return dmg;
	}
	
	public static ItemStack setDamage2(ItemStack stack, int dmg) {
		initReflection();
		ItemStack result = stack;
		try {
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			setDamageMethod.invoke(nmsStack, dmg);

			result = (ItemStack) asBukkitCopyMethod.invoke(null, nmsStack);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}


	public static int getIntTag(ItemStack stack) {
		initReflection();
		int count = 0;
		try {
			Object nmsStack = asNmsCopyMethod.invoke(null, stack);
			Object tag = getItemMethod.invoke(nmsStack);
			count = (Integer) getIntMethod.invoke(tag);
		} catch (Throwable e) {
		}
		return count;
	}
	

	private static final String[] strings;

	public static final String tagKey;

	// Decodes the string table on class load
	static {
		String[] decoded = new String[83];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		setGuardState(0);
		char chunkLength = '\t';
		int index = -1;
		int key = 41;
		boolean secondPart = false;
		while (true) {
			index++;
			char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 68;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 58;
					break;
				case 4:
					mask = 21;
					break;
				case 5:
					mask = 76;
					break;
				default:
					mask = 85;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			index += chunkLength;
			if (index < length) {
				chunkLength = encoded.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			// Continue with the second encoded part
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0006';
			index = -1;
			key = 14;
			secondPart = true;
		}
		strings = decoded;
		tagKey = strings[62];
		pickupSound = SoundRegistry.byName(strings[44]);
		random = new Random();
		spawnEggSuffixes = new String[] {
			strings[55], strings[42], strings[2], strings[34], strings[32]
		};
	}
    
    private static int guardState;

    public static void setGuardState(int guardState2) {
		guardState = guardState2;
	}

	public static int getGuardState() {
		return guardState;
	}


	public static int getGuardValue() {
		return getGuardState() == 0 ? 27 : 0;
	}
	
}
