/*
 * Base for the plugin's event listeners. It holds the plugin and its settings, recognises the
 * kinds of plugin signs by their first line, tests item types against name suffixes, and rewrites
 * inventories through the settings' updateItem. refreshSign fills a sign's placeholders for one
 * player by sending that client a sign change rather than editing the block. A string table built
 * when the class loads supplies the debug log prefixes and the material suffixes.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

import com.welvinia.tokenenchant.playerdata.PlayerItems;

// vim: et:ts=2:sw=2
class BaseListener implements Listener {

  private static final java.lang.String[] strings;

  protected TokenEnchant plugin;
  protected PluginConfig settings;
  protected PluginConfig config;

  BaseListener(TokenEnchant plugin, PluginConfig settings) {
    this.plugin = plugin;
    this.settings = settings;
    // config is the same object as settings.
    this.config = settings;
  }

  /**
   * Synchronized on the class, so refreshes from different threads run one at a time. Returns
   * false for an absent or offline player, another world, a block that is not a sign, or any
   * exception, and true for a sign even when nothing changed.
   */
  @SuppressWarnings("deprecation")
  public static synchronized boolean refreshSign(final Player p, final Location location, final Event event) {
    if (p == null || !p.isOnline()) {
      return false;
    }
    if (!location.getWorld().equals(p.getWorld())) {
      return false;
    }
    try {
      Sign sign;
      try {
        // For a block that is not a sign the cast throws ClassCastException, which is caught just
        // below.
        sign = (Sign) location.getBlock().getState();
        if (sign == null) {
          return false;
        }
      } catch (Exception e) {
        // not a sign (or no block state): nothing to refresh
        return false;
      }
      boolean changed = false;
      String[] lines = sign.getLines();
      for (int i = 0; i < lines.length; i++) {
        // Empty lines are skipped, and a line without placeholders is left as it is, with its
        // colour codes untranslated.
        if (lines[i].length() > 0) {
          String result = replacePlaceholders(lines[i], p);
          if (!result.equals(lines[i])) {
            // Colour codes written with & are translated only on lines that a placeholder changed.
            lines[i] = ChatColor.translateAlternateColorCodes('&', result);
            changed = true;
          }
        }
      }
      if (changed) {
        // sendSignChange changes only what this player's client shows; the block's real text and
        // other players' view stay the same.
        p.sendSignChange(location, lines);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private static String replacePlaceholders(String text, Player player) {
    // This method is static, so it reads the global PluginConfig instance rather than a listener's
    // settings.
    PluginConfig settings = PluginConfig.getInstance();
    if (TokenEnchant.debug()) {
      TokenEnchant.LOGGER.info(strings[2] + text);
      TokenEnchant.LOGGER.info(strings[3] + settings.getPlayerName(player));
    }
    // Placeholders are replaced in the order name, balance, level, and every occurrence is
    // replaced each time.
    if (text.contains(settings.getNamePlaceholder())) {
      text = text.replace(settings.getNamePlaceholder(),
          settings.getPlayerName(player));
    }
    if (text.contains(settings.getBalancePlaceholder())) {
      text = text.replace(settings.getBalancePlaceholder(),
          "" + settings.getBalance(player));
    }
    if (text.contains(settings.getLevelPlaceholder())) {
      // The level is the level of the item in the player's main hand.
      text = text.replace(settings.getLevelPlaceholder(), ""
          + settings.getLevel(PlayerItems.getHeldItem(player)));
    }

    return text;
  }

  private String firstLine(Sign sign) {
    // Only the text before any newline in the first line is compared.
    return sign.getLine(0).split("\n")[0];
  }
  /**
   * Each sign test strips the colours from the sign's first line and from the configured header
   * and compares them ignoring case, so a header in any colour or case still matches.
   */
  protected boolean isShopSign(Sign sign) {
    return ChatColor.stripColor(firstLine(sign)).equalsIgnoreCase(
        ChatColor.stripColor(this.settings.getShopHeader()));
  }

  protected boolean isSellSign(Sign sign) {
    return ChatColor.stripColor(firstLine(sign)).equalsIgnoreCase(
        ChatColor.stripColor(this.settings.getSellHeader()));
  }

  protected boolean isEnchantSign(Sign sign) {
    return ChatColor.stripColor(firstLine(sign)).equalsIgnoreCase(
        ChatColor.stripColor(this.settings.getEnchantHeader()));
  }
  protected boolean isUpgradeSign(Sign sign) {
    return ChatColor.stripColor(firstLine(sign)).equalsIgnoreCase(
        ChatColor.stripColor(this.settings.getUpgradeHeader()));
  }
  protected boolean isRepairSign(Sign sign) {
    return ChatColor.stripColor(firstLine(sign)).equalsIgnoreCase(
        ChatColor.stripColor(this.settings.getRepairHeader()));
  }

  protected static boolean isEnchantableItem(ItemStack itemStack) {
    return isEnchantableMaterial(itemStack.getType());
  }

  protected static boolean isEnchantableMaterial(Material mat) {
    String mat_name = mat.name();
    // True when the material's name ends with any of four suffixes taken from the static string
    // table.
    return mat_name.endsWith(strings[1]) ? true : (mat_name
        .endsWith(strings[0]) ? true : (mat_name
        .endsWith(strings[5]) ? true : mat_name
        .endsWith(strings[4])));
  }

  protected void updateInventory(Player p) {
    updateInventoryItems(p, false, true);
  }

  protected void updateInventoryItems(Player player, boolean with_level,
      boolean force_update) {
    // The contents array is edited and then written back whole with setContents, so the inventory
    // changes only at the end.
    ItemStack[] items = player.getInventory().getContents();
    for (int i = 0; i < items.length; i ++) {
      ItemStack item = items[i];
      if (item != null) {
        ItemStack updated = this.settings.updateItem(item, with_level, force_update);
        // Empty slots are null and skipped, and only items that the settings changed replace their
        // slot.
        if (!updated.equals(item)) {
          items[i] = updated;
        }
      }
    }
    player.getInventory().setContents(items);
  }

  // Decodes the obfuscated string table: two packed blocks, each split into
  // length-prefixed chunks and XORed with a per-block key and a 7-entry mask.
  static {
    // Six slots, matching the indices read by replacePlaceholders and isEnchantableMaterial; any
    // slot the loop doesn't reach keeps the fill value.
    String[] decoded = new String[6];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 11;
    int offset = -1;
    int key = 12;
    boolean secondBlock = false;
    while (packedLength > 0) {
      offset++;
      // offset is moved on first because the char at the old position was the chunk's length
      // prefix; starting at -1 makes the first chunk begin at 0.
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int i = 0;
      do {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 39;
            break;
          case 1:
            mask = 79;
            break;
          case 2:
            mask = 21;
            break;
          case 3:
            mask = 61;
            break;
          case 4:
            mask = 111;
            break;
          case 5:
            mask = 33;
            break;
          default:
            mask = 112;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
        i++;
      } while (i < chars.length);
      decoded[count++] = new String(chars).intern();
      offset += chunkLength;
      // A length char after the chunk means another chunk of that length follows in the same
      // block.
      if (offset < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      // Once the first block is used up, the loop starts over on the second block with its own
      // first length and key; after the second block it stops.
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 6;
      offset = -1;
      key = 113;
    }
    strings = decoded;
  }
}
