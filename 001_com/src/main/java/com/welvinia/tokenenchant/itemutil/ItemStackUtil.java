/*
 * Builds, inspects and edits Bukkit item stacks: names and lore, durability and unbreaking rolls,
 * spawner and spawn egg entity types, stack amounts above the normal maximum, merging, dropping
 * and inventory insertion. Item names and raw counters are read through server-internal classes
 * and methods that initReflection resolves by reflection on first use and caches in static fields,
 * while NBT edits go through BlockInfos and BlockInfo compounds. Every class, method, key and name
 * looked up comes from a string table built once in the static initializer. A shared static flag,
 * set with setSkipChecks and read through getSkipChecks or isEnabled, switches most methods
 * between their normal branch and a reduced one, and setSpawnerType can flip it. Amounts above the
 * maximum stack size are kept as an integer under damageKey, which getTotalAmount adds back and
 * removeStoredDamage strips.
 */
package com.welvinia.tokenenchant.itemutil;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.format.TextUtil;
import com.welvinia.tokenenchant.core.util.entity.EntityTypeUtil;
import com.welvinia.tokenenchant.core.util.material.FortuneCalc;
import com.welvinia.tokenenchant.logging.impl.BlockInfos;
import com.welvinia.tokenenchant.logging.impl.console.BlockInfo;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.logging.impl.console.NameMapper;
import com.welvinia.tokenenchant.reflect.ServerReflector;
import com.welvinia.tokenenchant.core.util.sound.SoundLookup;
import com.welvinia.tokenenchant.core.util.version.VersionCheck;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.material.SpawnEgg;

public class ItemStackUtil {
   /**
    * Played by damageItem when an item reaches its maximum durability; resolved from the string
    * table in the static initializer.
    */
   private static Sound breakSound;
   /**
    * Shared source for the unbreaking roll in rollDamageChance.
    */
   private static Random random;
   /**
    * This and the reflective handles after it stay null until initReflection resolves them in
    * order; a failure part way leaves the later ones null.
    */
   private static Class craftItemStackClass;
   private static Method asNmsCopy;
   private static Method asBukkitCopy;
   private static Class nbtBaseClass;
   private static Class nbtCompoundClass;
   private static Constructor nbtCompoundConstructor;
   private static Method nbtGetMethod;
   private static Method getNameTagMethod;
   private static Method getTagMethod;
   private static Method getDamageMethod;
   private static Method setIntMethod;
   private static Method getIntMethod;
   private static Method setCountMethod;
   private static Method getStringMethod;
   private static Method getIntFieldMethod;
   private static Class itemNameClass;
   private static Method fromNbtMethod;
   private static Method getItemNameMethod;
   private static Field nameField;
   private static Class chatComponentClass;
   private static Object translatorInstance;
   private static Method translateMethod;
   private static Class languageClass;
   private static Constructor emptyConstructor;
   /**
    * Becomes true only at the end of a fully successful initReflection, after which every later
    * call returns at once.
    */
   private static boolean initialized;
   /**
    * Name endings tested in array order by getMaterialSuffix; filled from five table entries in
    * the static initializer.
    */
   private static String[] materialSuffixes;
   /**
    * Cached by initSpawnerMaterial, so the material lookup runs only until it yields a non-null
    * value.
    */
   private static Material spawnerMaterial;
   /**
    * Public NBT key of the integer holding the part of an amount above the stack maximum, equal to
    * table entry 72.
    */
   public static final String damageKey;
   /**
    * Shared mode flag for every method in this class; the static initializer sets it to false,
    * which is the normal mode.
    */
   private static boolean skipChecks;
   /**
    * Holds the 83 strings decoded by the static initializer; indexes into it select class names,
    * method names, NBT keys and material names.
    */
   private static final String[] lookupStrings;

   private static void initReflection() {
      // Read before the early return because it decides below which class supplies
      // emptyConstructor.
      boolean enabled = isEnabled();
      if (initialized) {
         return;
      }

      try {
         // The craft item stack class is needed first, since the copy methods looked up next are
         // declared on it.
         craftItemStackClass = ServerReflector.loadCraftClass(lookupStrings[38]);
         asNmsCopy = ServerReflector.findMethod(craftItemStackClass, lookupStrings[5], new Class[]{ItemStack.class});
         nbtBaseClass = ServerReflector.loadNmsClass(lookupStrings[39]);
         nbtCompoundClass = ServerReflector.loadNmsClass(lookupStrings[34]);
         Class[] copyParams = new Class[]{nbtCompoundClass};
         // The method name is mapped through NameMapper with the parameter types before getMethod,
         // so the lookup uses the name this server exposes.
         asBukkitCopy = craftItemStackClass.getMethod(NameMapper.mapMethodName(lookupStrings[27], craftItemStackClass, copyParams), copyParams);

         // The compound constructor is tried with the base NBT class first and, if that throws,
         // with a second class from the table.
         try {
            nbtCompoundConstructor = nbtCompoundClass.getConstructor(nbtBaseClass);
         } catch (Throwable e) {
            Class parameterClass = ServerReflector.loadNmsClass(lookupStrings[40]);
            nbtCompoundConstructor = nbtCompoundClass.getConstructor(parameterClass);
         }

         nbtGetMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[61], new Class[]{ServerReflector.loadNmsClass(lookupStrings[2])});
         getDamageMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[26], new Class[0]);
         setIntMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[14], new Class[]{Integer.TYPE});
         getIntMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[56], new Class[0]);
         setCountMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[53], new Class[]{Integer.TYPE});
         getNameTagMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[62], new Class[0]);
         getTagMethod = ServerReflector.findMethod(nbtCompoundClass, lookupStrings[65], new Class[0]);
         getStringMethod = ServerReflector.findMethod(nbtBaseClass, lookupStrings[41], new Class[0]);
         getIntFieldMethod = ServerReflector.findMethod(nbtBaseClass, lookupStrings[22], new Class[0]);
         itemNameClass = ServerReflector.loadNmsClass(lookupStrings[63]);
         fromNbtMethod = ServerReflector.findMethod(itemNameClass, lookupStrings[57], new Class[]{nbtBaseClass});
         getItemNameMethod = ServerReflector.findMethod(itemNameClass, lookupStrings[41], new Class[0]);
         nameField = ServerReflector.findField(itemNameClass, lookupStrings[7], true);
         chatComponentClass = ServerReflector.loadNmsClass(lookupStrings[52]);
         Class languageHolder = ServerReflector.loadNmsClass(lookupStrings[49]);
         Class constructorClass = languageHolder;
         // In normal mode a translator singleton is obtained from a static no-argument declared
         // method, made accessible so a non-public one can still be called, and translateMethod is
         // looked up only if that singleton is non-null.
         if (enabled) {
            if (languageHolder != null) {
               Class[] noParams = new Class[0];
               Method instanceMethod = languageHolder.getDeclaredMethod(NameMapper.mapMethodName("", languageHolder, noParams), noParams);
               instanceMethod.setAccessible(true);
               translatorInstance = instanceMethod.invoke(null);
               if (translatorInstance != null) {
                  translateMethod = ServerReflector.findMethod(languageHolder, "", new Class[]{String.class});
               }
            }

            languageClass = ServerReflector.loadNmsClass(lookupStrings[20]);
            // In normal mode emptyConstructor comes from the language class rather than from the
            // holder class.
            constructorClass = languageClass;
         }

         emptyConstructor = constructorClass.getConstructor();
         initialized = true;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Converts the stack to its internal form and passes a fresh object from emptyConstructor to
    * nbtGetMethod, returning the result as text. If initialization failed, the null handle throws
    * and is caught, so the answer is an empty string.
    */
   public static String getNbtString(ItemStack stack) {
      initReflection();

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         return nbtGetMethod.invoke(nmsStack, emptyConstructor.newInstance()).toString();
      } catch (Exception e) {
         e.printStackTrace();
         return "";
      }
   }

   public static String getItemName(ItemStack stack) {
      return readItemName(stack, false);
   }

   /**
    * Resolves a display name in stages: the custom name if it is text, otherwise text read from
    * the name object, otherwise a translated language key, and, when resolveBlockName is set, a
    * name taken from the item's block.
    */
   public static String readItemName(ItemStack stack, boolean resolveBlockName) {
      boolean skip = getSkipChecks();
      initReflection();
      // The material's enum name is the answer if the first reflective call throws before the name
      // is replaced.
      String name = stack.getType().name();

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         Object nameObject = getNameTagMethod.invoke(nmsStack);
         Object translationSource = null;
         boolean translate;
         // In skip mode the name object is taken as text and always sent through the translator.
         if (skip) {
            name = (String) nameObject;
            translationSource = name;
            translate = true;
         } else if (nameObject instanceof String) {
            name = (String) nameObject;
            translate = false;
         } else {
            // A non-text name object is asked for its text through a method named in the table; a
            // null or empty answer triggers translation from the item's tag object.
            name = (String) ServerReflector.invokeNamed(nameObject, lookupStrings[24], new Object[0]);
            translate = name == null || name.isEmpty();
            if (translate) {
               translationSource = getTagMethod.invoke(nmsStack);
            }
         }

         if (translate) {
            // look up the translated text for the item's language key
            String key = (String) getStringMethod.invoke(translationSource);
            name = (String) translateMethod.invoke(translatorInstance, key);
         }

         // Decides whether the block-name fallback below runs when no usable name was found.
         boolean fallback;
         if (skip) {
            fallback = name.isEmpty();
         } else if (name != null && !name.isEmpty()) {
            return name;
         } else {
            fallback = resolveBlockName;
         }

         if (fallback) {
            Object item = getTagMethod.invoke(nmsStack);
            if (skip) {
               Object field = nameField;
               name = (String) field;
            } else {
               // The fallback continues only for a chat component instance; anything else returns
               // the current, empty or null, name.
               if (!chatComponentClass.isInstance(item)) {
                  return name;
               }

               Object block = fromNbtMethod.invoke(null, item);
               // When the name field was found, its value is treated as a language key and its
               // translation is returned; otherwise the block's own name method supplies the text.
               if (nameField != null) {
                  name = (String) nameField.get(block);
                  return (String) translateMethod.invoke(translatorInstance, name);
               }

               name = (String) getItemNameMethod.invoke(block);
            }
         }
      } catch (Throwable e) {
         // Errors are printed and whatever name was last assigned is returned.
         e.printStackTrace();
      }

      return name;
   }

   /**
    * Returns the first entry of materialSuffixes that the material's enum name ends with, or null
    * when none matches; createItem uses this to choose how data is applied.
    */
   private static String getMaterialSuffix(Material material) {
      boolean enabled = isEnabled();
      String name = material.name();
      String[] suffixes = materialSuffixes;
      int index = 0;

      while (index < suffixes.length) {
         String suffix = suffixes[index];
         if (!enabled) {
            continue;
         }

         if (name.endsWith(suffix)) {
            return suffix;
         }

         ++index;
      }

      return null;
   }

   public static String parseItem(String item) {
      return parseItem(item, false);
   }

   /**
    * The first part of the split string names the material, upper-cased and looked up through
    * FortuneCalc, and a second part, if present, is parsed as the data value; a non-numeric value
    * leaves 0. The data is cast to a byte, so 300 becomes 44 (300 - 256).
    */
   public static String parseItem(String item, boolean resolveBlockName) {
      boolean enabled = isEnabled();
      String[] parts = item.split("");
      Material material = FortuneCalc.getMaterial(parts[0].toUpperCase());
      int data = 0;

      try {
         if (!enabled) {
            data = parts.length;
         } else if (parts.length > 1) {
            data = Integer.parseInt(parts[1]);
         }
      } catch (Exception e) {
         // an unparsable data value keeps the default
      }

      // A one-item stack with damage 0 is built only so that readItemName can report its name.
      return readItemName(createItemWithData(material, 1, (short) 0, (byte) data), resolveBlockName);
   }

   /**
    * For a material whose name ends in a known suffix, the data picks a MaterialDataType whose
    * enum name is put in front of that suffix to select a different material, so a prefix P and
    * suffix S yield the material named PS. For any other material the data is written as damage
    * through setDamage2.
    */
   public static ItemStack createItem(Material material, int amount, short data) {
      String suffix = getMaterialSuffix(material);
      ItemStack stack;
      if (suffix != null) {
         String prefix = FortuneCalc.MaterialDataType.fromData(data).name();
         String materialName = prefix + suffix;
         stack = new ItemStack(FortuneCalc.getMaterial(materialName), amount);
      } else {
         stack = new ItemStack(material, amount);
         setDamage2(stack, data);
      }

      return stack;
   }

   public static ItemStack createItemWithData(Material material, int amount, short damage, byte data) {
      createItem(material, amount, damage);
      ItemStack stack;

      // The legacy constructor carrying a data byte is tried first; where it throws, the stack
      // from createItem is used instead.
      try {
         stack = new ItemStack(material, amount, damage, Byte.valueOf(data));
      } catch (Throwable e) {
         stack = createItem(material, amount, damage);
      }

      return stack;
   }

   /**
    * Always makes a single item, then applies the name and lore; a null or empty name or lore
    * leaves that part unset.
    */
   public static ItemStack createNamedItem(Material material, int data, String name, String lore) {
      ItemStack stack = createItem(material, 1, (short) data);
      setDisplayName(stack, name);
      return addLoreLine(stack, lore);
   }

   public static ItemStack createNamedItem(Material material, String name, String lore) {
      return createNamedItem(material, 0, name, lore);
   }

   public static ItemStack createItemWithLore(Material material, String name, List<String> lore) {
      // The lore lines are joined with newlines into one string, which addLoreLine splits again
      // through TextUtil.splitLines.
      return createNamedItem(material, 0, name, String.join("\n", lore));
   }

   /**
    * A null name returns the stack unchanged in normal mode, and an empty name never changes it.
    * The edited meta is written back with setItemMeta because Bukkit's getItemMeta hands out a
    * copy.
    */
   public static ItemStack setDisplayName(ItemStack stack, String name) {
      boolean enabled = isEnabled();
      if (enabled && name == null) {
         return stack;
      }

      if (!name.isEmpty()) {
         ItemMeta meta = stack.getItemMeta();
         meta.setDisplayName(name);
         stack.setItemMeta(meta);
      }

      return stack;
   }

   /**
    * Appends the split text to any existing lore, or starts a new list when the item has none;
    * null text in normal mode and empty text return the stack unchanged.
    */
   public static ItemStack addLoreLine(ItemStack stack, String text) {
      boolean skip = getSkipChecks();
      if (!skip && text == null) {
         return stack;
      }

      if (!text.isEmpty()) {
         ItemMeta meta = stack.getItemMeta();
         List lore = skip || meta.hasLore() ? meta.getLore() : new ArrayList();
         lore.addAll(TextUtil.splitLines("", text));
         meta.setLore(lore);
         stack.setItemMeta(meta);
      }

      return stack;
   }

   /**
    * Splits the text on newlines and appends each non-empty line with the prefix in front. For
    * example, "a\n\nb" with prefix "- " adds "- a" and "- b".
    */
   public static void addLoreLines(List<String> lore, String prefix, String text) {
      String[] lines = text.split("\n");
      boolean enabled = isEnabled();

      for (int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         if (!enabled) {
            break;
         }

         if (line != null && !line.isEmpty()) {
            lore.add(prefix + line);
         }
      }
   }

   public static void addLoreLines(List<String> lore, String text) {
      addLoreLines(lore, "", text);
   }

   /**
    * Replaces the whole of the first lore line in which the pattern is found anywhere, using find
    * rather than a full-line match; a pattern "Level \d+" therefore matches a line reading "Token
    * Level 3". The same stack object is returned whether or not anything changed.
    */
   public static ItemStack replaceLoreLine(ItemStack stack, String regex, String replacement) {
      ItemStack result = stack;
      ItemMeta meta = stack.getItemMeta();
      boolean enabled = isEnabled();
      Pattern pattern = Pattern.compile(regex);
      // A stack without meta or without lore is returned untouched in normal mode.
      if (enabled && meta == null) {
         return result;
      }

      if (enabled && !meta.hasLore()) {
         return result;
      }

      List<String> lore = meta.getLore();

      for (int i = 0; i < lore.size(); ++i) {
         Matcher matcher = pattern.matcher(lore.get(i));
         if (!enabled) {
            break;
         }

         if (matcher.find()) {
            // only the first matching line is replaced
            lore.set(i, replacement);
            meta.setLore(lore);
            result.setItemMeta(meta);
            break;
         }
      }

      return result;
   }

   /**
    * Tests the lower-cased material name against six endings from the table; a null stack counts
    * as not durable.
    */
   public static boolean isDurableItem(ItemStack stack) {
      boolean enabled = isEnabled();
      if (enabled && stack == null) {
         return false;
      }

      String name = stack.getType().name().toLowerCase();
      if (!enabled) {
         return name.endsWith(lookupStrings[18]);
      }

      return name.endsWith(lookupStrings[18])
            || name.endsWith(lookupStrings[50])
            || name.endsWith(lookupStrings[4])
            || name.endsWith(lookupStrings[21])
            || name.endsWith(lookupStrings[29])
            || name.endsWith(lookupStrings[67]);
   }

   /**
    * The damage chance is 1 / (level + 1), compared with a uniform roll. At level 3 the chance is
    * 0.25, so the result is 1 only when the roll falls below 0.25, about one use in four. Normal
    * mode folds the tie and miss outcomes into 0.
    */
   private static int rollDamageChance(int level) {
      boolean enabled = isEnabled();
      double chance = 1.0D / ((double) level + 1.0D);
      double roll = random.nextDouble();
      int result = chance > roll ? 1 : (chance == roll ? 0 : -1);
      if (enabled) {
         result = result > 0 ? 1 : 0;
      }

      return result;
   }

   /**
    * Returns 1 when a use should cost durability and 0 when it should not. Without unbreaking the
    * answer starts at 1, with unbreaking it comes from rollDamageChance, and an unbreakable flag
    * forces 0.
    */
   public static int getDurabilityRoll(ItemStack stack) {
      boolean enabled = isEnabled();
      int result = stack.containsEnchantment(Enchantment.DURABILITY) ? 1 : 0;
      if (enabled) {
         result = result != 0 ? rollDamageChance(stack.getEnchantmentLevel(Enchantment.DURABILITY)) : 1;
      }

      try {
         // A stack without meta cannot be marked unbreakable, so the roll stands.
         if (enabled && !stack.hasItemMeta()) {
            return result;
         }

         boolean unbreakable = stack.getItemMeta().isUnbreakable();
         if (!enabled) {
            result = unbreakable ? 1 : 0;
         } else if (unbreakable) {
            result = 0;
         }
      } catch (Throwable e) {
         // read the unbreakable flag from NBT when the meta call fails
         byte flag = BlockInfos.getByte(stack, lookupStrings[47]);
         // Only a byte equal to 1 counts as unbreakable in normal mode.
         if (enabled) {
            flag = flag == 1 ? (byte) 1 : (byte) 0;
         }

         if (!enabled) {
            return flag;
         }

         if (flag != 0) {
            result = 0;
         }
      }

      return result;
   }

   /**
    * Adds the amount to the current damage and truncates to an int, so damage 10 plus 1.5 gives
    * 11. Items that are not durable stop after the update. Once damage reaches the material's
    * maximum durability, the stack is removed from the inventory, turned into air and the break
    * sound is played.
    */
   public static void damageItem(Player player, ItemStack stack, double amount) {
      boolean enabled = isEnabled();
      setDamage2(stack, (int) ((double) getDamage2(stack) + amount));
      int value = isDurableItem(stack) ? 1 : 0;
      if (enabled) {
         if (value == 0) {
            return;
         }

         value = getDamage2(stack);
      }

      if (value < stack.getType().getMaxDurability()) {
         return;
      }

      player.getInventory().remove(stack);
      stack.setType(Material.AIR);
      player.playSound(player.getLocation(), breakSound, 1.0F, 1.0F);
   }

   /**
    * Resets damage to 0 through setDamage2.
    */
   public static void repairItem(Player player, ItemStack stack) {
      setDamage2(stack, 0);
   }

   /**
    * In normal mode, picks the first of two material names from the table that resolves and caches
    * it; once a value is cached, later calls return at once.
    */
   private static void initSpawnerMaterial() {
      boolean skip = getSkipChecks();
      Material material = spawnerMaterial;
      if (!skip) {
         if (material != null) {
            return;
         }

         spawnerMaterial = FortuneCalc.getMaterial(lookupStrings[19]);
         material = spawnerMaterial;
         if (material != null) {
            return;
         }

         material = FortuneCalc.getMaterial(lookupStrings[13]);
      }

      spawnerMaterial = material;
   }

   /**
    * Creates a named spawner item and records the entity type. On versions newer than 1.7 it
    * writes the entity name into nested NBT compounds; otherwise, or in skip mode, it sets the
    * spawned type through the block state meta.
    */
   public static ItemStack createSpawner(EntityType type, String name, List<String> lore) {
      initSpawnerMaterial();
      boolean enabled = isEnabled();
      String entityName = EntityTypeUtil.getEntityName(type);
      ItemStack stack = createItemWithLore(spawnerMaterial, name, lore);
      if (VersionCheck.isNewerThan(1, 7)) {
         BlockInfo root = BlockInfos.getCompound(stack);
         BlockInfo tag = root.getCompound(lookupStrings[16]);
         BlockInfo entityTag = tag.getCompound(lookupStrings[23]);
         // A missing entity compound is replaced by a new one so the writes below have a target.
         if (enabled && entityTag == null) {
            entityTag = new BlockInfo();
         }

         boolean prefixed = entityTag.hasKey(lookupStrings[82]);
         if (enabled) {
            if (!prefixed) {
               entityTag.setCompound(lookupStrings[82], new BlockInfo());
            }

            entityTag.setString(lookupStrings[35], lookupStrings[59]);
            // When the entity name starts with the table prefix, only the part after the split is
            // written.
            prefixed = entityName.startsWith(lookupStrings[48]);
         }

         if (prefixed) {
            entityName = entityName.split("")[1];
         }

         entityTag.setString(lookupStrings[3], entityName);
         // Each edited compound is stored into its parent, and the root is applied with
         // BlockInfos.setCompound, whose returned stack replaces the local one.
         tag.setCompound(lookupStrings[23], entityTag);
         root.setCompound(lookupStrings[16], tag);
         stack = BlockInfos.setCompound(stack, root);
         if (enabled) {
            return stack;
         }

         DebugLog.print("");
      }

      // Block state path: the spawner state is read from the meta, given the type and written back
      // through the meta and then the stack.
      BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
      CreatureSpawner spawner = (CreatureSpawner) meta.getBlockState();
      spawner.setSpawnedType(type);
      meta.setBlockState(spawner);
      stack.setItemMeta(meta);
      return stack;
   }

   /**
    * Sets the entity type on an existing spawner item in the same way as createSpawner, without
    * changing its name or lore. In normal mode only the NBT path runs on versions newer than 1.7,
    * because useBlockState takes the flag's value.
    */
   public static ItemStack setSpawnerType(ItemStack stack, EntityType type) {
      boolean skip = getSkipChecks();
      ItemStack result = stack;
      initSpawnerMaterial();
      String entityName = EntityTypeUtil.getEntityName(type);
      boolean useBlockState = true;
      if (VersionCheck.isNewerThan(1, 7)) {
         BlockInfo root = BlockInfos.getCompound(result);
         BlockInfo tag = root.getCompound(lookupStrings[16]);
         BlockInfo entityTag = tag.getCompound(lookupStrings[23]);
         // A missing entity compound gets a fresh one in normal mode before keys are written into
         // it.
         if (!skip && entityTag == null) {
            entityTag = new BlockInfo();
         }

         boolean prefixed = entityTag.hasKey(lookupStrings[6]);
         if (!skip) {
            if (!prefixed) {
               entityTag.setCompound(lookupStrings[82], new BlockInfo());
            }

            entityTag.setString(lookupStrings[35], lookupStrings[58]);
            prefixed = entityName.startsWith(lookupStrings[66]);
         }

         if (prefixed) {
            entityName = entityName.split("")[1];
         }

         entityTag.setString(lookupStrings[3], entityName);
         tag.setCompound(lookupStrings[23], entityTag);
         root.setCompound(lookupStrings[16], tag);
         result = BlockInfos.setCompound(result, root);
         useBlockState = skip;
      }

      if (useBlockState) {
         BlockStateMeta meta = (BlockStateMeta) result.getItemMeta();
         CreatureSpawner spawner = (CreatureSpawner) meta.getBlockState();
         spawner.setSpawnedType(type);
         meta.setBlockState(spawner);
         result.setItemMeta(meta);
      }

      // When no DebugLog instance exists, the result is returned with the flag unchanged.
      if (DebugLog.getInstance() == null) {
         return result;
      }

      // inverts the skip flag for all later calls
      setSkipChecks(!skip);
      return result;
   }

   /**
    * Upper-cases the name and, in normal mode, keeps the part after the separator when one is
    * present. Names found in the table are replaced by a mapped table entry, and any other name is
    * returned upper-cased.
    */
   private static String normalizeName(String name) {
      boolean enabled = isEnabled();
      String upper = name.toUpperCase();
      if (enabled && upper.contains("")) {
         upper = upper.split("")[1];
      }

      if (!enabled) {
         // the raw hash code is used as the case index
         int hash = upper.hashCode();
         return hash >= 0 && hash <= 10 ? lookupStrings[42] : upper;
      }

      // The hash narrows the input to one candidate and equals confirms it, because distinct
      // strings can share a hash; no match leaves index -1.
      int index = -1;
      switch (upper.hashCode()) {
         case 1048859924:
            if (upper.equals(lookupStrings[17])) {
               index = 0;
            }
            break;
         case 1927926085:
            if (upper.equals(lookupStrings[73])) {
               index = 1;
            }
            break;
         case 1316462770:
            if (upper.equals(lookupStrings[32])) {
               index = 2;
            }
            break;
         case 1379634822:
            if (upper.equals(lookupStrings[15])) {
               index = 3;
            }
            break;
         case -1653241912:
            if (upper.equals(lookupStrings[55])) {
               index = 4;
            }
            break;
         case -1413740013:
            if (upper.equals(lookupStrings[74])) {
               index = 5;
            }
            break;
         case -1948396067:
            if (upper.equals(lookupStrings[54])) {
               index = 6;
            }
            break;
         case -852139590:
            if (upper.equals(lookupStrings[31])) {
               index = 7;
            }
            break;
         case -1948016329:
            if (upper.equals(lookupStrings[9])) {
               index = 8;
            }
            break;
         case -1949912110:
            if (upper.equals(lookupStrings[60])) {
               index = 9;
            }
            break;
         case -1569584817:
            if (upper.equals(lookupStrings[81])) {
               index = 10;
            }
            break;
         default:
            break;
      }

      // Several indices share one result (0 and 1, 5 and 6, 8 and 9), so different inputs map to
      // the same name.
      switch (index) {
         case 0:
         case 1:
            return lookupStrings[45];
         case 2:
            return lookupStrings[36];
         case 3:
            return lookupStrings[69];
         case 4:
            return lookupStrings[76];
         case 5:
         case 6:
            return lookupStrings[70];
         case 7:
            return lookupStrings[46];
         case 8:
         case 9:
            return lookupStrings[25];
         case 10:
            return lookupStrings[42];
         default:
            return upper;
      }
   }

   /**
    * Finds the entity type of a spawn egg or spawner item, or returns null when it cannot be
    * found. Eggs are read from the material name on 1.13 and later, from SpawnEgg material data
    * before 1.9, and from NBT in between. Spawners are read from NBT on versions newer than 1.7,
    * otherwise from the block state.
    */
   public static EntityType getEntityType(ItemStack stack) {
      boolean enabled = isEnabled();
      EntityType type = null;
      Material material = stack.getType();
      boolean useNbt = FortuneCalc.isSpawnEgg(material);
      if (enabled) {
         if (useNbt) {
            if (VersionCheck.isAtLeast(1, 13)) {
               if (!FortuneCalc.matches(material, lookupStrings[1])) {
                  return type;
               }

               // The table suffix is removed from the material name and the rest is normalized
               // before enum lookup; an unknown name is logged as severe and yields null.
               String name = normalizeName(material.name().replace(lookupStrings[51], ""));

               try {
                  return EntityType.valueOf(name);
               } catch (Throwable e) {
                  LogSetup.logger.severe(lookupStrings[77] + name);
                  e.printStackTrace();
                  return type;
               }
            }

            if (!VersionCheck.isAtLeast(1, 9)) {
               MaterialData data = stack.getData();
               if (!(data instanceof SpawnEgg)) {
                  return type;
               }

               return ((SpawnEgg) data).getSpawnedType();
            }

            // Between 1.9 and 1.12 the entity id sits in nested compounds; a missing outer key or
            // a null string yields null.
            if (!BlockInfos.hasKey(stack, lookupStrings[64])) {
               return type;
            }

            BlockInfo root = BlockInfos.getCompound(stack);
            String name = root.getCompound(lookupStrings[80]).getCompound(lookupStrings[37]).getString(lookupStrings[10]);
            if (name == null) {
               return type;
            }

            try {
               name = normalizeName(name);
            } catch (Exception e) {
               e.printStackTrace();
               return type;
            }

            try {
               return EntityType.fromName(name);
            } catch (Exception e) {
               e.printStackTrace();
               return type;
            }
         }

         // Every egg path above returns, so only non-egg materials reach this check, and anything
         // that is not a spawner yields null.
         useNbt = FortuneCalc.isSpawner(material);
         if (!useNbt) {
            return type;
         }

         useNbt = VersionCheck.isNewerThan(1, 7);
      }

      if (useNbt) {
         BlockInfo root = BlockInfos.getCompound(stack);
         BlockInfo entityTag = root.getCompound(lookupStrings[16]).getCompound(lookupStrings[75]);
         if (enabled && entityTag == null) {
            return type;
         }

         // valueOf throws for a string that is not an EntityType constant; nothing here catches
         // it, so it reaches the caller.
         type = EntityType.valueOf(entityTag.getString(lookupStrings[30]));
      } else {
         type = ((CreatureSpawner) ((BlockStateMeta) stack.getItemMeta()).getBlockState()).getSpawnedType();
      }

      return type;
   }

   /**
    * On 1.9 and later writes the entity name, or a table default when type is null, into the egg's
    * NBT and returns in normal mode. On older versions, or in skip mode, it sets the type on
    * SpawnEgg material data; other data returns the stack unchanged.
    */
   private static ItemStack setSpawnEggType(ItemStack stack, EntityType type) {
      boolean enabled = isEnabled();
      if (VersionCheck.isAtLeast(1, 9)) {
         BlockInfo root = BlockInfos.getCompound(stack);
         BlockInfo tag = root.getCompound(lookupStrings[16]);
         BlockInfo entityTag = tag.getCompound(lookupStrings[37]);
         String value;
         if (enabled && type == null) {
            value = lookupStrings[78];
         } else {
            value = type.getName();
         }

         entityTag.setString(lookupStrings[35], value);
         tag.setCompound(lookupStrings[37], entityTag);
         root.setCompound(lookupStrings[16], tag);
         stack = BlockInfos.setCompound(stack, root);
         if (enabled) {
            return stack;
         }
      }

      MaterialData data = stack.getData();
      if (enabled && !(data instanceof SpawnEgg)) {
         return stack;
      }

      ((SpawnEgg) data).setSpawnedType(type);
      return stack;
   }

   /**
    * The material is the first of two candidates that FortuneCalc resolves: the upper-cased entity
    * name plus a table suffix, then a fixed table name. A null type in normal mode uses a table
    * default name.
    */
   public static ItemStack createSpawnEgg(EntityType type) {
      boolean skip = getSkipChecks();
      String name;
      if (!skip && type == null) {
         name = lookupStrings[43];
      } else {
         name = type.name().toUpperCase();
      }

      String[] materialNames = new String[2];
      materialNames[0] = name + lookupStrings[0];
      materialNames[1] = lookupStrings[11];
      return setSpawnEggType(new ItemStack(FortuneCalc.getFirstMaterial(materialNames)), type);
   }

   /**
    * Amounts above the maximum keep the excess in NBT and cap the visible amount. With maximum 64,
    * an amount of 200 stores 136 and sets 64, and getTotalAmount later reports 200. Smaller
    * amounts first strip any stored excess. Skip mode returns the stack untouched.
    */
   public static ItemStack setStackAmount(ItemStack stack, int amount) {
      boolean skip = getSkipChecks();
      int maxStackSize = stack.getType().getMaxStackSize();
      if (skip) {
         return stack;
      }

      if (amount > maxStackSize) {
         // the amount above the stack size is kept in the item's NBT
         stack = BlockInfos.setInt(stack, lookupStrings[72], amount - maxStackSize);
         stack.setAmount(maxStackSize);
         return stack;
      }

      stack = removeStoredDamage(stack);
      if (stack != null) {
         stack.setAmount(amount);
      }

      return stack;
   }

   /**
    * Visible amount plus any stored excess, so it is the inverse of setStackAmount.
    */
   public static int getTotalAmount(ItemStack stack) {
      boolean enabled = isEnabled();
      int amount = stack.getAmount();
      boolean stored = BlockInfos.hasKey(stack, lookupStrings[72]);
      if (!enabled) {
         return stored ? 1 : 0;
      }

      if (stored) {
         amount += BlockInfos.getInt(stack, lookupStrings[72]);
      }

      return amount;
   }

   /**
    * The stored excess, or 0 when the key is absent.
    */
   public static int getStoredDamage(ItemStack stack) {
      boolean skip = getSkipChecks();
      boolean stored = BlockInfos.hasKey(stack, lookupStrings[72]);
      if (skip) {
         return stored ? 1 : 0;
      }

      return stored ? BlockInfos.getInt(stack, lookupStrings[72]) : 0;
   }

   public static boolean hasDamage(ItemStack stack) {
      return BlockInfos.hasKey(stack, lookupStrings[72]);
   }

   public static Item dropItemNaturally(Location location, ItemStack stack, int amount) {
      return dropItemInternal(location, stack, amount, true);
   }

   public static Item dropItem(Location location, ItemStack stack, int amount) {
      return dropItemInternal(location, stack, amount, false);
   }

   /**
    * The amount is normalized first, and an air result drops nothing and returns null. The natural
    * variant uses the world's dropItemNaturally, which scatters the item slightly, while the other
    * places it at the exact location.
    */
   private static Item dropItemInternal(Location location, ItemStack stack, int amount, boolean natural) {
      ItemStack dropped = setStackAmount(stack, amount);
      if (dropped.getType() == Material.AIR) {
         return null;
      }

      if (natural) {
         return location.getWorld().dropItemNaturally(location, dropped);
      }

      return location.getWorld().dropItem(location, dropped);
   }

   public static boolean isSimilar(ItemStack first, ItemStack second) {
      return isSimilar(first, second, true);
   }

   /**
    * Nulls never match and the same object always matches. Otherwise the material, mapped from
    * legacy where possible, and the damage must agree, and with compareMeta the presence and
    * content of the meta must match too.
    */
   public static boolean isSimilar(ItemStack first, ItemStack second, boolean compareMeta) {
      boolean skip = getSkipChecks();
      if (!skip) {
         if (first == null || second == null) {
            return false;
         }

         if (first == second) {
            return true;
         }
      }

      Material firstType = getLegacyMaterial(first);
      Material secondType = getLegacyMaterial(second);
      if (skip) {
         return compareMeta;
      }

      boolean same = firstType == secondType && getDamage2(first) == getDamage2(second);
      if (!compareMeta) {
         return same;
      }

      ItemStack left = first;
      ItemStack right = second;
      // When both stacks carry a stored excess, copies without it are compared, so stacks holding
      // 36 and 100 extra items can still match.
      if (hasDamage(first) && hasDamage(second)) {
         // compare without the stored amount
         left = copyWithoutStored(first);
         right = copyWithoutStored(second);
      }

      if (!same || left.hasItemMeta() != right.hasItemMeta()) {
         return false;
      }

      return !left.hasItemMeta() || Bukkit.getItemFactory().equals(left.getItemMeta(), right.getItemMeta());
   }

   /**
    * On APIs with legacy materials a legacy type is converted with its data through fromLegacy.
    * Where isLegacy does not exist the call throws and the plain type is kept.
    */
   private static Material getLegacyMaterial(ItemStack stack) {
      boolean enabled = isEnabled();
      Material type = stack.getType();

      try {
         if (enabled && stack.getType().isLegacy()) {
            type = Bukkit.getUnsafe().fromLegacy(stack.getData(), true);
         } else {
            type = stack.getType();
         }
      } catch (Throwable e) {
         // keep the plain type
      }

      return type;
   }

   /**
    * Linear scan returning the first candidate similar to the stack, or null; skip mode returns
    * the first candidate whatever it is.
    */
   private static ItemStack findSimilar(ItemStack stack, Collection<ItemStack> candidates) {
      boolean skip = getSkipChecks();

      for (ItemStack candidate : candidates) {
         if (skip || isSimilar(candidate, stack)) {
            return candidate;
         }
      }

      return null;
   }

   /**
    * Groups similar stacks and adds up their total amounts. The first stack of a group becomes the
    * map key with its amount set to 1, and each later match adds its total. Each key is then given
    * its sum through setStackAmount, so 40, 40 and 30 of one item with maximum 64 become one stack
    * of 64 with 46 stored. The input stacks are changed in place.
    */
   public static Set<ItemStack> mergeStacks(List<ItemStack> stacks) {
      Map<ItemStack, Integer> counts = new HashMap<>();
      boolean enabled = isEnabled();
      Iterator<ItemStack> iterator = stacks.iterator();

      while (iterator.hasNext()) {
         ItemStack stack = iterator.next();
         ItemStack similar = findSimilar(stack, counts.keySet());
         Object current = similar;
         if (enabled) {
            if (similar == null) {
               // The total is read before the amount is set to 1, so the key's own count is not
               // lost.
               int amount = getTotalAmount(stack);
               stack.setAmount(1);
               counts.put(stack, amount);
               continue;
            }

            current = counts.get(similar);
         }

         counts.put(similar, (Integer) current + getTotalAmount(stack));
         if (!enabled) {
            break;
         }
      }

      Set<ItemStack> result = new HashSet<>();

      for (Map.Entry<ItemStack, Integer> entry : counts.entrySet()) {
         ItemStack merged = setStackAmount(entry.getKey(), entry.getValue());
         if (!enabled) {
            return result;
         }

         result.add(merged);
      }

      return result;
   }

   /**
    * Removes the stored excess from a stack's NBT. It returns the stack unchanged when there is no
    * tag compound or the checked key is absent, and it drops the tag compound from the root once
    * it has no keys left, so no empty compound remains.
    */
   public static ItemStack removeStoredDamage(ItemStack stack) {
      boolean enabled = isEnabled();
      BlockInfo root = BlockInfos.getCompound(stack);
      if (enabled && !root.hasKey(lookupStrings[16])) {
         return stack;
      }

      BlockInfo tag = root.getCompound(lookupStrings[16]);
      int size = tag.hasKey(lookupStrings[68]) ? 1 : 0;
      if (enabled) {
         if (size == 0) {
            return stack;
         }

         tag.remove(lookupStrings[72]);
         size = tag.getKeys().size();
      }

      if (size < 1) {
         root.remove(lookupStrings[16]);
      }

      if (size >= 1 || !enabled) {
         root.setCompound(lookupStrings[16], tag);
      }

      // The edited root is applied, and the stack returned by BlockInfos is what the caller
      // receives.
      stack = BlockInfos.setCompound(stack, root);
      return stack;
   }

   /**
    * Same edit as removeStoredDamage but on a new ItemStack copy, so the argument's NBT stays as
    * it was; isSimilar relies on this.
    */
   public static ItemStack copyWithoutStored(ItemStack stack) {
      boolean enabled = isEnabled();
      ItemStack copy = new ItemStack(stack);
      BlockInfo root = BlockInfos.getCompound(copy);
      if (enabled && !root.hasKey(lookupStrings[16])) {
         return copy;
      }

      BlockInfo tag = root.getCompound(lookupStrings[16]);
      int size = tag.hasKey(lookupStrings[72]) ? 1 : 0;
      if (enabled) {
         if (size == 0) {
            return copy;
         }

         tag.remove(lookupStrings[72]);
         size = tag.getKeys().size();
      }

      if (size < 1) {
         root.remove(lookupStrings[16]);
      }

      if (size >= 1 || !enabled) {
         root.setCompound(lookupStrings[16], tag);
      }

      copy = BlockInfos.setCompound(copy, root);
      return copy;
   }

   public static ItemStack addToInventory(Player player, ItemStack stack) {
      return addToInventory(player.getInventory(), stack);
   }

   /**
    * Splits the stack into valid pieces, adds them, and sums the amounts that did not fit. For
    * example, 150 of a 64-max item into room for 100 gives pieces 64, 64 and 22 with 50 left over.
    * The result is the input given the leftover total through setStackAmount, so a leftover of 0
    * gives an amount of 0.
    */
   public static ItemStack addToInventory(Inventory inventory, ItemStack stack) {
      boolean enabled = isEnabled();
      Map<Integer, ItemStack> leftovers = inventory.addItem(splitStack(stack));
      if (!enabled) {
         return stack;
      }

      int remaining = 0;

      for (ItemStack leftover : leftovers.values()) {
         remaining += leftover.getAmount();
      }

      return setStackAmount(stack, remaining);
   }

   /**
    * Maps each argument's index to its leftover, and only entries with a positive total amount are
    * recorded.
    */
   public static Map<Integer, ItemStack> addAllToInventory(Inventory inventory, ItemStack... stacks) {
      boolean enabled = isEnabled();
      Map<Integer, ItemStack> leftovers = new HashMap<>();

      for (int i = 0; i < stacks.length; ++i) {
         ItemStack leftover = addToInventory(inventory, stacks[i]);
         if (!enabled) {
            break;
         }

         if (getTotalAmount(leftover) > 0) {
            leftovers.put(i, leftover);
         }
      }

      return leftovers;
   }

   /**
    * Air and materials whose maximum stack size is not positive give an empty array. A stack
    * without stored excess is returned as its own single piece. A total of 150 with maximum 64
    * gives two full pieces and a rest of 22, each made through removeStoredDamage.
    */
   public static ItemStack[] splitStack(ItemStack stack) {
      boolean enabled = isEnabled();
      List<ItemStack> parts = new ArrayList<>();
      int maxStackSize = stack.getType().getMaxStackSize();
      boolean air = stack.getType().equals(Material.AIR);
      int total = air ? 1 : 0;
      if (enabled) {
         if (air || maxStackSize <= 0) {
            return parts.toArray(new ItemStack[0]);
         }

         total = getTotalAmount(stack);
      }

      int fullStacks = total / maxStackSize;
      int rest = total % maxStackSize;
      boolean stored = hasDamage(stack);
      if (!enabled) {
         return parts.toArray(new ItemStack[0]);
      }

      if (!stored) {
         parts.add(stack);
      } else {
         for (int i = 0; i < fullStacks; ++i) {
            ItemStack part = removeStoredDamage(stack);
            part.setAmount(maxStackSize);
            parts.add(part);
         }

         if (rest > 0) {
            ItemStack part = removeStoredDamage(stack);
            part.setAmount(rest);
            parts.add(part);
         }
      }

      return parts.toArray(new ItemStack[0]);
   }

   /**
    * Writes damage through the Damageable meta. If that path throws, as on APIs without it, the
    * legacy setDurability is used, which truncates to a short, so 70000 becomes 4464.
    */
   public static void setDamage2(ItemStack stack, int damage) {
      boolean enabled = isEnabled();

      try {
         ItemMeta meta = stack.getItemMeta();
         if (!enabled) {
            return;
         }

         if (meta instanceof Damageable) {
            ((Damageable) meta).setDamage(damage);
         }

         stack.setItemMeta(meta);
      } catch (Throwable e) {
         // fall back to the legacy durability value
         try {
            stack.setDurability((short) damage);
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Reads damage from the Damageable meta, or from getDurability if that throws; 0 when neither
    * works. In skip mode it only reports whether the meta is Damageable.
    */
   public static int getDamage2(ItemStack stack) {
      boolean skip = getSkipChecks();
      int damage = 0;

      try {
         ItemMeta meta = stack.getItemMeta();
         if (skip) {
            damage = meta instanceof Damageable ? 1 : 0;
         } else if (meta instanceof Damageable) {
            damage = ((Damageable) meta).getDamage();
         }
      } catch (Throwable e) {
         try {
            damage = stack.getDurability();
         } catch (Throwable ignored) {
         }
      }

      return damage;
   }

   /**
    * Reads a counter from the internal copy through getDamageMethod; a failure is printed and
    * yields 0.
    */
   public static int getDurability(ItemStack stack) {
      int durability = 0;
      initReflection();

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         durability = (Integer) getDamageMethod.invoke(nmsStack);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return durability;
   }

   /**
    * The value is set on the internal object, and the stack returned is rebuilt from it with
    * asBukkitCopy; the input is returned if any step throws.
    */
   public static ItemStack withDurability(ItemStack stack, int durability) {
      initReflection();
      ItemStack result = stack;

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         setIntMethod.invoke(nmsStack, durability);
         result = (ItemStack) asBukkitCopy.invoke(null, nmsStack);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Null counts as empty in normal mode, as does air.
    */
   public static boolean isEmpty(ItemStack stack) {
      boolean enabled = isEnabled();
      if (enabled && stack == null) {
         return true;
      }

      return stack.getType().equals(Material.AIR);
   }

   /**
    * Unlike getDurability, failures here are silently swallowed and yield 0.
    */
   public static int getNbtInt(ItemStack stack) {
      initReflection();
      int value = 0;

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         value = (Integer) getIntMethod.invoke(nmsStack);
      } catch (Throwable ignored) {
      }

      return value;
   }

   /**
    * Same pattern as withDurability but with setCountMethod; the input stack is returned on
    * failure.
    */
   public static ItemStack setNbtInt(ItemStack stack, int value) {
      initReflection();
      ItemStack result = stack;

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         setCountMethod.invoke(nmsStack, value);
         result = (ItemStack) asBukkitCopy.invoke(null, nmsStack);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Reads the integer from the item's tag object rather than from the stack itself; 0 on any
    * failure.
    */
   public static int getNbtIntValue(ItemStack stack) {
      initReflection();
      int value = 0;

      try {
         Object nmsStack = asNmsCopy.invoke(null, stack);
         Object item = getTagMethod.invoke(nmsStack);
         value = (Integer) getIntFieldMethod.invoke(item);
      } catch (Throwable ignored) {
      }

      return value;
   }

   /**
    * Air has no meta, and a null meta fails instanceof, so air gives false.
    */
   public static boolean isEnchantedBook(ItemStack stack) {
      return stack.getItemMeta() instanceof EnchantmentStorageMeta;
   }

   public static void setSkipChecks(boolean skip) {
      skipChecks = skip;
   }

   public static boolean getSkipChecks() {
      return skipChecks;
   }

   /**
    * The negation of the shared flag; true is the normal mode.
    */
   public static boolean isEnabled() {
      return !getSkipChecks();
   }

   static {
      // decode the string table
      String[] decoded = new String[83];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\n';
      // The normal mode is set before anything else reads the flag.
      setSkipChecks(false);
      int position = -1;
      int key = 121;
      boolean lastBlock = false;

      // Each pass cuts a chunk whose length comes from the character after the previous chunk and
      // decodes it. After the first data block ends, the loop switches once to a second block with
      // its own key and starting length, then stops.
      while (true) {
         ++position;
         char[] chars = data.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch (index % 7) {
               case 0:
                  mask = 48;
                  break;
               case 1:
                  mask = 78;
                  break;
               case 2:
                  mask = 85;
                  break;
               case 3:
                  mask = 38;
                  break;
               case 4:
                  mask = 72;
                  break;
               case 5:
                  mask = 54;
                  break;
               default:
                  mask = 61;
                  break;
            }

            // Each character is XORed with the block key combined with a mask chosen by the
            // character's position modulo 7.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            ++index;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         if ((position += chunkLength) < dataLength) {
            chunkLength = data.charAt(position);
            continue;
         }

         if (lastBlock) {
            break;
         }

         data = "";
         dataLength = "".length();
         chunkLength = '\u0013';
         position = -1;
         key = 112;
         lastBlock = true;
      }

      // lookupStrings must be assigned before damageKey, breakSound and materialSuffixes, which
      // read from it.
      lookupStrings = decoded;
      damageKey = lookupStrings[72];
      breakSound = SoundLookup.getSound(lookupStrings[79]);
      random = new Random();
      // All reflective handles start null and initialized false, so the first reflective method
      // call runs initReflection.
      craftItemStackClass = null;
      asNmsCopy = null;
      asBukkitCopy = null;
      nbtBaseClass = null;
      nbtCompoundClass = null;
      nbtCompoundConstructor = null;
      nbtGetMethod = null;
      getNameTagMethod = null;
      getTagMethod = null;
      getDamageMethod = null;
      setIntMethod = null;
      getIntMethod = null;
      setCountMethod = null;
      getStringMethod = null;
      getIntFieldMethod = null;
      itemNameClass = null;
      fromNbtMethod = null;
      getItemNameMethod = null;
      nameField = null;
      chatComponentClass = null;
      languageClass = null;
      emptyConstructor = null;
      initialized = false;
      materialSuffixes = new String[]{lookupStrings[12], lookupStrings[44], lookupStrings[28], lookupStrings[8], lookupStrings[71]};
   }
}
