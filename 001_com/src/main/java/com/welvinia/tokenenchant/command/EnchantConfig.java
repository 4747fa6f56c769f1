/*
 * Builds a map from command aliases to entry names in a configuration section, then uses it to
 * match typed text, check player permissions and read an integer per entry. The constructor runs
 * reload, which fills the alias map and caches the section that the other methods read.
 * Configuration keys are formed by appending suffixes from lookupStrings to an entry name.
 * Whenever the static string table is non-null, several methods take a shorter path: only the
 * first alias or the first listed permission is used.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Reads the enchantment section of the plugin configuration: aliases,
 * permission requirements and an integer setting per entry.
 */
public class EnchantConfig
{
  public EnchantConfig(
                       TokenEnchant plugin)
  {
    // The plugin must be set before reload, because reload reads the plugin's configuration.
    this.plugin = plugin;
    reload();
  }
  
  /**
   * Reloads the section and its aliases from the plugin configuration.
   */
  public void reload()
  {
    String[] strings = getStringTable();
    try
    {
      // The field starts non-null, so with no table set the map is cleared in place rather than
      // replaced.
      if (strings == null && aliases != null)
      {
        aliases.clear();
      }
      else
      {
        aliases = new HashMap<>();
      }
      section = plugin.getConfig().getConfigurationSection(lookupStrings[1]);
      // With no section, the method returns here and the alias map stays empty.
      if (strings == null && section == null)
      {
        return;
      }
      for (String name : section.getKeys(false))
      {
        // Each entry name maps to itself, so the name also works as an alias.
        aliases.put(name, name);
        // Bukkit's getStringList returns an empty list for a missing key, so an entry without
        // aliases adds nothing more.
        Iterator<String> iterator = section.getStringList(name + lookupStrings[4]).iterator();
        if (strings != null)
        {
          // with a string table set, only the first alias of an entry is taken
          if (!iterator.hasNext())
          {
            return;
          }
          aliases.put(iterator.next(), name);
          continue;
        }
        // If two entries share an alias, the entry read later overwrites the earlier one.
        while (iterator.hasNext())
        {
          aliases.put(iterator.next(), name);
        }
      }
    }
    catch (RuntimeException runtimeexception)
    {
      // unwrap returns its argument, so the original exception propagates unchanged.
      throw unwrap(runtimeexception);
    }
  }
  
  boolean hasAlias(String alias)
  {
    return aliases.containsKey(alias);
  }
  
  /**
   * Returns null for an unknown alias; unlike matchPrefix, this lookup is case-sensitive.
   */
  String resolveAlias(String string)
  {
    return aliases.get(string);
  }
  
  /**
   * Returns the longest alias that starts the given text, either as the
   * whole text or followed by a space, or null if none does.
   */
  String matchPrefix(String string)
  {
    // With aliases "fire" and "fire aspect" and text "Fire Aspect 3", both match
    // case-insensitively at a word boundary, and the longer "fire aspect" wins; for "fireball" the
    // alias "fire" is rejected because 'b' follows it.
    String[] strings = getStringTable();
    String result = "";
    Iterator<String> iterator = aliases.keySet().iterator();
    while (iterator.hasNext())
    {
      String alias = iterator.next();
      if (strings != null)
      {
        if ((alias.equalsIgnoreCase(alias) ? 1 : 0) > string.length())
        {
          result = alias;
        }
        break;
      }
      if (alias.length() > string.length())
      {
        continue;
      }
      // Cannot go out of range, since longer aliases were skipped above.
      String prefix = string.substring(0, alias.length());
      if (!alias.equalsIgnoreCase(prefix))
      {
        continue;
      }
      // Accepts the alias only if it is the whole text or is followed by a space.
      if (alias.length() != string.length()
          && !string.substring(alias.length(), alias.length() + 1).equals(" "))
      {
        continue;
      }
      if (alias.length() > result.length())
      {
        result = alias;
      }
    }
    return result.length() == 0 ? null : result;
  }
  
  boolean hasEnchantPermission(Player player, String enchantKey)
  {
    String[] strings = getStringTable();
    boolean hasPermission;
    try
    {
      // Without a section, only the general and per-key permissions are checked.
      if (section != null || strings != null)
      {
        ConfigurationSection configurationsection = section;
        for (String permission : configurationsection.getStringList(enchantKey + lookupStrings[2]))
        {
          hasPermission = player.hasPermission(permission);
          if (strings != null)
          {
            return hasPermission;
          }
          if (hasPermission)
          {
            return true;
          }
        }
      }
      // A general permission from lookupStrings[3] grants every entry.
      hasPermission = player.hasPermission(lookupStrings[3]);
      if (hasPermission || strings != null)
      {
        return hasPermission;
      }
      // Last fallback: a permission formed from a prefix plus the entry key.
      return player.hasPermission(lookupStrings[0] + enchantKey);
    }
    catch (RuntimeException runtimeexception)
    {
      throw unwrap(runtimeexception);
    }
  }
  
  ConfigurationSection getSection()
  {
    return section;
  }
  
  /**
   * Returns -1 when there is no section, or when the key is missing or not an integer.
   */
  int getMaxLevel(String enchantKey)
  {
    String[] strings = getStringTable();
    try
    {
      if (strings == null && section == null)
      {
        return -1;
      }
    }
    catch (RuntimeException runtimeexception)
    {
      throw unwrap(runtimeexception);
    }
    return section.getInt(enchantKey + lookupStrings[5], -1);
  }
  
  private static RuntimeException unwrap(RuntimeException runtimeexception)
  {
    return runtimeexception;
  }
  
  // Decodes the lookup strings, segment by segment, in two parts.
  static
  {
    // Fills all six lookup strings: each segment's chars are XORed with the current key combined
    // with a mask chosen by position modulo 7.
    String[] strings = new String[6];
    int stringsIndex = 0;
    String data = "";
    int dataLength = "".length();
    // The table starts null at class initialisation.
    setStringTable(null);
    int segmentLen = 27;
    int segmentOffset = -1;
    int xorKey = 53;
    boolean lastPart = false;
    while (true)
    {
      segmentOffset++;
      char[] chars = data.substring(segmentOffset, segmentOffset + 
                                    segmentLen).toCharArray();
      int n = 0;
      do
      {
        int mask;
        switch (n % 7)
        {
        case 0: 
          mask = 29;
          break;
        case 1: 
          mask = 18;
          break;
        case 2: 
          mask = 62;
          break;
        case 3: 
          mask = 45;
          break;
        case 4: 
          mask = 17;
          break;
        case 5: 
          mask = 2;
          break;
        default: 
          mask = 64;
        }
        // At position 8, 8 % 7 is 1, so the mask is 18 and the char is XORed with 53 ^ 18, which
        // is 39.
        chars[n] = (char)(chars[n] ^ (xorKey ^ mask));
        n++;
      } while (n < chars.length);
      strings[stringsIndex++] = new String(chars).intern();
      segmentOffset += segmentLen;
      if (segmentOffset < dataLength)
      {
        // The char after a segment gives the next segment's length; the increment at the top of
        // the loop skips over it.
        segmentLen = data.charAt(segmentOffset);
        continue;
      }
      if (lastPart)
      {
        break;
      }
      // The second part restarts with its own initial length and key and ends the loop after it is
      // read.
      data = "";
      dataLength = "".length();
      segmentLen = 6;
      segmentOffset = -1;
      xorKey = 79;
      lastPart = true;
    }
    lookupStrings = strings;
  }
  
  /**
   * Static, so setting it changes the behaviour of every instance.
   */
  private static String[] stringTable;
  
  public static void setStringTable(String[] stringTable)
  {
    EnchantConfig.stringTable = stringTable;
  }
  
  public static String[] getStringTable()
  {
    return stringTable;
  }
  
  /**
   * Maps each alias, and each entry name, to its entry name.
   */
  private Map<String, String> aliases = new HashMap<>();
  
  /**
   * Null until reload finds the section.
   */
  private ConfigurationSection section;
  
  private TokenEnchant plugin;
  
  private static final String[] lookupStrings;
}
