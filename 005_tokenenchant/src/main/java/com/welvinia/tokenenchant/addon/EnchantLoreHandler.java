/*
 * Rebuilds an item's lore from the enchantments the config reports for it, then writes the meta
 * back onto the stack. Each applicable handler contributes one prefixed lore line. The native
 * enchant list is hidden or shown depending on the vanilla-lore setting. Old lines are carried
 * over unless they resolve to a known handler. A static table built at class load supplies the
 * debug text, a key name and the add-on ID. A static cache shared by every instance makes
 * processLores and foundDuplicate return early once it is non-null, and processLores itself
 * installs it after a run when the CacheHolder flag is set.
 */
package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.text.ChatUtil;
import com.welvinia.tokenenchant.internal.util.version.VersionCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class EnchantLoreHandler extends AddOn implements LoreHandler {
    static private final String[] strings;

    private static CacheHolder[] cache;

    static {
        // decode the packed string table: each segment is prefixed with its length
        String[] decoded = new String[3];
        // count is the next free slot in decoded, which has three slots, so the packed text may
        // hold at most three segments.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Clears the shared cache at class load so the first processLores call does real work.
        setCache(null);
        // The segment length is a char used through its numeric code, not as the digit it shows;
        // each later length is read from the packed text itself.
        char segmentLength = '4';
        int offset = -1;
        while (true) {
            // Starting at -1 and incrementing first skips the length character that precedes each
            // segment; after a segment, offset lands on the next length character.
            offset++;
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The XOR key depends on the character's position within its segment and cycles
                // every seven characters.
                switch (index % 7) {
                    case 0:
                        key = 11;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 103;
                        break;
                    case 4:
                        key = 57;
                        break;
                    case 5:
                        key = 52;
                        break;
                    default:
                        key = 47;
                        break;
                }
                // XOR is its own inverse, so the same step encodes and decodes a character.
                chars[index] = (char) (chars[index] ^ (124 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(offset);
        }
        strings = decoded;
    }

    protected Config teconfig;

    public EnchantLoreHandler(Plugin plugin, Object config) {
        super(plugin, config);
        CacheHolder[] cached = getCache();
        this.teconfig = (Config) config;
        if ( cached == null ) {
           return;
        }

        CacheHolder.setFlag(CacheHolder.getFlag());
    }

    @Override
    protected String getID() {
        // Slot 2 of the table is the ID this add-on reports.
        return strings[2];
    }

    /**
     * Reports whether any line starts with string, first as written, then with colour codes
     * removed from both. For example, a line "§aSharp I" and the search text "Sharp" fail the raw
     * test but match after stripping. An empty search text returns false without scanning, and
     * while a cache exists the method only reports whether the text is empty.
     */
    protected boolean foundDuplicate(List<String> list, String string) {
        CacheHolder[] cached = getCache();
        boolean found = false;
        if ( cached == null && string == null ) {
            return found;
        }
        boolean match = string.isEmpty();
        if ( cached != null ) return match;
        if ( match ) return found;

        for ( String line : list ) {
            // look for an exact match
            match = line.startsWith(string);
            if ( match ) {
                found = true;
                break;
            }

            // compare again without the colour codes
            match = ChatColor.stripColor(line).startsWith(ChatColor.stripColor(string) ) ;
            if ( match ) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public ItemStack processLores(ItemStack stack, boolean flag) {
        CacheHolder[] cached = getCache();

        // Logs whether the item carries meta, using table slot 0 as the message text.
        if (TokenEnchant.debug()) { // Debug
            TokenEnchant.LOGGER.info(strings[0] + stack.hasItemMeta());
        }

        if ( cached != null ) {
            return stack;
        }
        if ( stack == null ) {
            // nothing to do here!
            return stack;
        }
        if (!stack.hasItemMeta()) {
            return stack;
        }

        // The result of the key lookup is passed through as the last argument of getEnchantments.
        boolean preproc = teconfig.hasKey(stack, strings[1]);
        Map<CEHandler, Integer> enchants = teconfig.getEnchantments(stack, true, false, false, preproc);

        ItemMeta meta = stack.getItemMeta();
        assert meta != null;

        // copy the old lore for comparison purposes
        List<String> origLore;
        if (!meta.hasLore()) {
            origLore = new ArrayList<String>();
        } else {
            origLore = meta.getLore();
        }

        // new lore to set back into the meta
        List<String> newLore = new ArrayList<String>();

        for (Map.Entry<CEHandler, Integer> e : enchants.entrySet()) {
            // A vanilla handler that applies to the item gets a lore line only when vanilla lore
            // is enabled; the native list is then hidden. Otherwise the native list is shown and
            // no line is added.
            if (e.getKey().isVanilla() && e.getKey().canEnchantItem(stack)) {
                if (Config.getSettings().isVanillaLoreEnabled()) {
                    if (VersionCheck.isAtLeast(1, 8)) {
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                } else {
                    if (VersionCheck.isAtLeast(1, 8)) {
                        meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                    continue;
                }
            }

            // Handlers that cannot enchant this item get no line.
            if (!e.getKey().canEnchantItem(stack)) {
                continue;
            }

            // add the lore line to the new lore
            String fullLore = e.getKey().getLoreEntry(e.getValue(), teconfig.getLoreEntryStyle(), teconfig.getLoreEntryFormat());

            boolean startsWithLore = teconfig.startsWithLorePrefix(fullLore);

            // prefix the line unless it already carries the lore prefix
            if ( ! startsWithLore ) {
                fullLore = teconfig.getLorePrefix() + fullLore;
            }

            newLore.add(fullLore);
        }  // loop adding enchant lore

        // no enchantments left, so show them again
        if (VersionCheck.isAtLeast(1, 8) && enchants.size() < 1) {
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        assert origLore != null;

        /*
        **  Ensure we keep other lores not handled
        */
        String loreStartsWith = ChatColor.stripColor(teconfig.getLorePrefix());

        List<String> removed = ChatUtil.removeMatching(origLore, newLore);
        for (String str : removed) {
            // Each line returned by ChatUtil.removeMatching is reduced to its bare text and looked
            // up as a handler name. Only lines that match no handler are appended after the
            // enchant lines.
            String strip = ChatColor.stripColor(str).replace(loreStartsWith, "");
            CEHandler ce = teconfig.getHandlerByName(strip);
            if ( ce == null ) { // TE didn't add this, so don't remove it
                newLore.add(str);
            }
        }

        meta.setLore(newLore);

        /*
        **  Store the updated meta back on the item
        */
        stack.setItemMeta(meta);

        // 15 - 10 gives a five-slot array. Once it is set, every instance returns early from
        // processLores, because the field is static.
        if (CacheHolder.getFlag()) {
            setCache (new CacheHolder[15 - 10]);
        }

        return stack;
    }

    protected String getTERegisteredName(String str) {
        return teconfig.getRegisteredName(str);
    }

    /**
     * Static and shared by every handler instance; null means no cache is in place.
     */
    public static void setCache(CacheHolder[] cache) {
        EnchantLoreHandler.cache = cache;
    }

    public static CacheHolder[] getCache() {
        return cache;
    }

}
