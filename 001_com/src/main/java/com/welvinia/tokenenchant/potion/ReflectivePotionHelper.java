/*
 * Builds potion items and reads or edits their effects on a Bukkit server, using the Bukkit potion
 * API for base potion data and reflection into server classes for the effect list. A static
 * initializer decodes the names used for the reflective lookups, then initReflection resolves the
 * classes and methods and caches them in static fields. buildItem and findType work through
 * PotionMeta and PotionData, while findEffect and applyAmplifier copy the stack through
 * asNmsCopyMethod, fetch its effect list and convert or edit its entries. Each of these four
 * methods first reads a value from Kind, getFlag or getCounter, which selects the branch it takes.
 */
package com.welvinia.tokenenchant.potion;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.core.util.potion.Potions.Kind;
import com.welvinia.tokenenchant.reflect.ServerReflector;
import com.welvinia.tokenenchant.core.util.version.VersionCheck;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

class ReflectivePotionHelper extends PotionFactory {

  /**
   * Set only after every lookup has succeeded, so a failed initReflection is tried again on the
   * next call.
   */
  private static boolean initialized = false;
  /**
   * Cleared when any lookup throws and never set back to true.
   */
  private static boolean available = true;

  /**
   * Reflective handles, all null until initReflection fills them; each method is invoked with a
   * null receiver.
   */
  private static Class metaClass = null;
  private static Class craftObjectClass = null;
  private static Method getEffectsMethod = null;
  private static Class effectClass = null;
  private static Class nmsStackClass = null;
  private static Method toEffectMethod = null;
  private static Class nmsItemClass = null;
  private static Method asNmsCopyMethod = null;

  /**
   * Holds thirteen names in decoding order, read by fixed index in initReflection, findEffect and
   * applyAmplifier.
   */
  private static final String[] lookupNames;

  static {
    String[] names = new String[13];
    int count = 0;
    // names for the reflective lookups: two blocks of length-prefixed segments, each xor-decoded with its own key
    String data = "";
    int dataLength = data.length();
    // Holds the length of the first segment; after each segment, the character that follows it
    // gives the next length.
    char segmentLength = '\n';
    // Starts at -1 because the loop increments pos before reading, which also steps over each
    // length character.
    int pos = -1;
    int key = 114;
    boolean lastBlock = false;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // The mask repeats every seven characters, and each character is xored with key ^ mask.
        switch (index % 7) {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 90;
          break;
        case 2:
          mask = 124;
          break;
        case 3:
          mask = 33;
          break;
        case 4:
          mask = 42;
          break;
        case 5:
          mask = 35;
          break;
        default:
          mask = 37;
          break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      names[count++] = new String(chars).intern();
      // If data remains after this segment, the character at pos is the next length and the
      // following pos++ skips it.
      if ((pos += segmentLength) < dataLength) {
        segmentLength = data.charAt(pos);
        continue;
      }
      // When the first block runs out, data, length and key are reloaded once for the second
      // block; running out a second time ends the loop.
      if (lastBlock) {
        break;
      }
      data = "";
      dataLength = data.length();
      segmentLength = '\b';
      pos = -1;
      key = 46;
      lastBlock = true;
    }
    lookupNames = names;
    // Resolving at class load means the handles are ready before the first call, and later calls
    // return early.
    initReflection();
  }

  static void initReflection()
  {
    if (initialized) {
      return;
    }
    try
    {
      // Classes are loaded before the methods looked up on them, because each method lookup needs
      // its declaring class and its parameter class.
      metaClass = ServerReflector.loadNmsClass(lookupNames[10]);
      craftObjectClass = ServerReflector.loadNmsClass(lookupNames[0]);
      getEffectsMethod = ServerReflector.checkFieldMatches(craftObjectClass, lookupNames[1],
        new Class[] { metaClass });
      effectClass = ServerReflector.loadNmsClass(lookupNames[4]);
      nmsStackClass = ServerReflector.loadCraftClass(lookupNames[3]);
      toEffectMethod = ServerReflector.checkFieldMatches(nmsStackClass, lookupNames[6],
        new Class[] { effectClass });
      nmsItemClass = ServerReflector.loadCraftClass(lookupNames[2]);

      asNmsCopyMethod = ServerReflector.checkFieldMatches(nmsItemClass, lookupNames[8],
        new Class[] { ItemStack.class });

      initialized = true;
      Bukkit.getLogger().info(lookupNames[7]);
    }
    catch (Exception e)
    {
      // The stack trace is printed only when LogSetup.enabled, but available is cleared either
      // way.
      if (LogSetup.enabled) {
        Bukkit.getLogger().info(lookupNames[9]);
        e.printStackTrace();
      }
      available = false;
    }
  }

  @Override
  ItemStack buildItem(String potionName, Kind kind)
  {
    // At flag zero every item becomes a splash potion, whatever kind is passed.
    int i5 = Kind.getFlag();

    Material type = Material.POTION;

    try
    {
      // the item type only follows the kind while the flag is set
      if (i5 == 0) {
        type = Material.SPLASH_POTION;
      }
      else {
        switch (kind)
        {
        case LINGERING:
          // servers before 1.9 get a splash potion instead
          if (VersionCheck.isAtLeast(1, 9)) {
            type = Material.LINGERING_POTION;
          }
          else {
            type = Material.SPLASH_POTION;
          }
          break;
        case SPLASH:
          type = Material.SPLASH_POTION;
          break;
        // Any other kind keeps Material.POTION.
        default:
          break;
        }
      }

      ItemStack i = new ItemStack(type, 1);
      // valueOf throws IllegalArgumentException for an unknown name, and the catch rethrows it
      // unchanged.
      PotionType pt = PotionType.valueOf(potionName);
      PotionMeta potionMeta = (PotionMeta)i.getItemMeta();
      PotionData m = new PotionData(pt);
      potionMeta.setBasePotionData(m);
      i.setItemMeta(potionMeta);

      // When a debug log exists, the counter becomes the flag plus one, which changes the branches
      // findEffect and applyAmplifier take.
      if (DebugLog.get() != null) {
        Kind.setCounter(i5 + 1);
      }
      return i;
    }
    catch (RuntimeException localRuntimeException)
    {
      throw toThrow(localRuntimeException);
    }
  }

  @Override
  PotionEffectType findType(ItemStack potion)
  {
    // At flag zero, items that are not potions give null.
    int i3 = Kind.getFlag();

    PotionEffectType pet = null;
    try {
      // with the flag at zero, only potion items are read
      if (i3 == 0 && potion.getType() != Material.POTION && potion.getType() != Material.SPLASH_POTION
          && potion.getType() != Material.LINGERING_POTION) {
        return pet;
      }
      PotionData m = ((PotionMeta)potion.getItemMeta()).getBasePotionData();
      // Only the base potion type is read, and getEffectType can return null for a type that has
      // no effect.
      pet = m.getType().getEffectType();
      return pet;
    }
    catch (RuntimeException localRuntimeException6)
    {
      throw toThrow(localRuntimeException6);
    }
  }

  @Override
  PotionEffect findEffect(ItemStack potion)
  {
    // At counter zero, the stack is copied through asNmsCopyMethod and the first list entry is
    // converted; an item that is not a potion, or an empty list, gives null.
    int i5 = Kind.getCounter();

    PotionEffect lastEffect = null;
    Object source = potion.getType();
    if (i5 == 0 && source != Material.POTION && potion.getType() != Material.SPLASH_POTION
        && potion.getType() != Material.LINGERING_POTION) {
      return lastEffect;
    }
    try {
      if (i5 == 0) {
        initReflection();
        source = asNmsCopyMethod.invoke(null, new Object[] { potion });
      }
      Iterator iterator = ((List) getEffectsMethod.invoke(null, new Object[] { source })).iterator();
      Object effect = iterator;
      if (i5 == 0) {
        if (!iterator.hasNext()) {
          return lastEffect;
        }
        effect = iterator.next();
      }
      // Only one entry is converted, so any later effects in the list are not returned.
      return (PotionEffect) toEffectMethod.invoke(null, new Object[] { effect });
    } catch (Exception e) {
      // At counter zero a failure returns null silently unless LogSetup.enabled, which logs a
      // message and the stack trace; every failure path returns null.
      if (i5 == 0) {
        if (!LogSetup.enabled) {
          return lastEffect;
        }
        Bukkit.getLogger().info(lookupNames[12]);
      }
      e.printStackTrace();
    }

    return lastEffect;
  }

  /**
   * Finds the first list entry whose type equals the given type, writes amplifier and duration
   * onto it by field, and returns the stack it was given on every path.
   */
  ItemStack applyAmplifier(ItemStack potion, PotionEffectType type, int amplifier, int duration)
  {
    int i3 = Kind.getCounter();

    potion.getAmount();
    try {
      initReflection();
      Object nmscopyofitem = asNmsCopyMethod.invoke(null, new Object[] { potion });
      List effects = (List) getEffectsMethod.invoke(null, new Object[] { nmscopyofitem });

      for (Object effect : effects) {
        PotionEffect peref = (PotionEffect) toEffectMethod.invoke(null, new Object[] { effect });
        // A nonzero counter returns after converting the first entry, before any field is written.
        if (i3 != 0) {
          return potion;
        }
        PotionEffectType effType = peref.getType();
        if (effType.equals(type)) {
          // The loop returns right after this write, so later entries of the same type are left
          // unchanged.
          ServerReflector.setField(effect, lookupNames[5], new Integer(amplifier), true);
          ServerReflector.setField(effect, lookupNames[11], new Integer(duration), true);
          return potion;
        }
      }
    }
    catch (Exception e)
    {
      // A failed reflective call is printed, and the stack is returned as it was given.
      e.printStackTrace();
    }
    return potion;
  }

  /**
   * Returns its argument unchanged, so callers rethrow the original exception.
   */
  private static <T extends Throwable> T toThrow(T paramT) { return paramT;
  }
}
