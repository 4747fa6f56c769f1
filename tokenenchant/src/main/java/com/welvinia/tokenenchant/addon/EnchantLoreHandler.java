/*
 * Rebuilds an item's lore so that each applicable enchantment found by the plugin config appears
 * as one prefixed line. Those lines are followed by the existing lore lines that match no
 * registered enchantment. A static block decodes three lookup strings: index 0 is the item tag
 * checked, index 1 is the id, and index 2 is the debug log label. A static flag is shared by all
 * instances: the static block sets it true, the constructor installs a four-slot tag cache only
 * when it is false, and processLores does its work only while it is true. processLores clears the
 * flag after a run when no tag cache is set.
 */
package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.util.text.TextUtils;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class EnchantLoreHandler
    extends AddOn
    implements LoreProcessor {
    
    protected PluginConfig teconfig;
    private static boolean debug;
    private static final String[] lookupStrings;
    
    // Decodes the lookup strings from length-prefixed chunks.
    static {
        // Every slot is prefilled with an empty string, so slots no chunk reaches are never null.
        String[] decoded = new String[3];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The shared flag is set here, before any constructor runs, so processLores starts out
        // active.
        setDebug(true);
        // The first chunk is 9 characters long ('\t'). Each following chunk's length is the single
        // character stored just before that chunk.
        char chunkLength = '\t';
        int offset = -1;
        while (encodedLength > 0) {
            // Moves past the length character; on the first pass this turns -1 into 0. Example:
            // the first chunk is characters 0 to 8, character 9 holds the next length, and the
            // second chunk starts at 10.
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength)
                .toCharArray();
            int index = 0;
            do {
                // The key index restarts at 0 for every chunk, and each character is XORed with 25
                // combined with the positional key.
                chars[index] = (char) (chars[index] ^ (25 ^ keyFor(index)));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Stops once the offset reaches the end of the encoded text; otherwise it reads the
            // next chunk's length.
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
            } else {
                break;
            }
        }
        lookupStrings = decoded;
    }
    
    /**
     * Seven keys repeat by index modulo 7; for example, index 10 gives 3, which returns 110.
     */
    private static int keyFor(int index) {
        switch (index % 7) {
            case 0:
                return 36;
            case 1:
                return 44;
            case 2:
                return 22;
            case 3:
                return 110;
            case 4:
                return 1;
            case 5:
                return 6;
            default:
                return 4;
        }
    }
    
    public EnchantLoreHandler(Plugin owner, Object config) {
        super(owner, config);
        
        // The config must be a PluginConfig, or this cast throws.
        teconfig = (PluginConfig) config;
        
        if (!isDebug()) {
            NbtTag.setTagCache(new NbtTag[4]);
        }
    }
    
    @Override
    protected String getID() {
        return lookupStrings[1];
    }
    
    /**
     * When the shared flag is false, this only reports whether the entry is empty. Otherwise a
     * null or empty entry gives false, and any lore line that starts with the entry, either raw or
     * with colors stripped from both, gives true. Example: the line "§aSharp II" with the entry
     * "Sharp" fails the raw check but passes the stripped one.
     */
    protected boolean foundDuplicate(List<String> lore, String entry) {
        if (isDebugDisabled()) {
            return entry.isEmpty();
        }
        
        boolean res = false;
        
        if (entry == null || entry.isEmpty()) {
            return res;
        }
        
        for (String l : lore) {
            if (l.startsWith(entry)) {
                res = true;
            } else if (ChatColor.stripColor(l)
                .startsWith(ChatColor.stripColor(entry))) {
                res = true;
            }
            
            if (res) {
                break;
            }
        }
        
        return res;
    }
    
    @Override
    public ItemStack processLores(ItemStack item, boolean isEntity) {
        boolean active = isDebug();
        
        // Logs whether the item has meta even when the flag later makes the call a no-op.
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(
                lookupStrings[2] + (item != null && item.hasItemMeta()));
        }
        
        if (!active) {
            return item;
        }
        
        if (item == null) {
            return item;
        }
        
        if (!item.hasItemMeta()) {
            return item;
        }
        // The tag check result is passed on to the enchantment lookup.
        boolean hasTag = teconfig.hasItemTag(item, lookupStrings[0]);
        
        Map<CEHandler, Integer> enchants
            = teconfig.getEnchantments(item, true, false, false, hasTag);
        
        ItemMeta meta = item.getItemMeta();
        assert meta != null;
        
        List<String> lores
            = meta.hasLore() ? meta.getLore() : new ArrayList<>();
        
        List<String> enchantLores = new ArrayList<>();
        for (Map.Entry<CEHandler, Integer> entry : enchants.entrySet()) {
            // Applicable vanilla enchantments only get a lore line when
            // their own display is hidden.
            if (entry.getKey()
                .isVanilla() && entry.getKey()
                .canEnchantItem(item)) {
                // Item flags are only touched on version 1.8 or later.
                if (PluginConfig.getInstance()
                    .isHideVanillaEnchants()) {
                    if (VersionChecker.isAtLeast(1, 8)) {
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                } else {
                    if (VersionChecker.isAtLeast(1, 8)) {
                        meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                    continue;
                }
            }
            
            // Handlers that cannot apply to this item get no lore line.
            if (!entry.getKey()
                .canEnchantItem(item)) {
                continue;
            }
            
            String loreEntry = entry.getKey()
                .getLoreEntry(entry.getValue(), teconfig.useRomanNumerals(),
                    teconfig.getLoreFormat());
            // The prefix is added only when missing, so an entry that already carries it is not
            // prefixed twice.
            if (!teconfig.hasLorePrefix(loreEntry)) {
                loreEntry = teconfig.getLorePrefix() + loreEntry;
            }
            
            enchantLores.add(loreEntry);
            
        }
        
        // With no enchantments at all, any hidden-enchant flag is cleared.
        if (VersionChecker.isAtLeast(1, 8) && enchants.size() < 1) {
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        assert lores != null;
        
        // The prefix is stripped of colors so that it can be removed from color-stripped lines
        // before the lore lookup.
        String pref = ChatColor.stripColor(teconfig.getLorePrefix());
        // keep the remaining lore lines that belong to no registered enchantment
        for (String l : TextUtils.removeColoredEntries(lores, enchantLores)) {
            String t = ChatColor.stripColor(l)
                .replace(pref, "");
            CEHandler eh = teconfig.getHandlerByLore(t);
            if (eh == null) {
                enchantLores.add(l);
            }
        }
        
        // Enchantment lines come first, followed by the kept non-enchantment lines.
        meta.setLore(enchantLores);
        item.setItemMeta(meta);
        
        if (NbtTag.getTagCache() != null) {
            return item;
        }
        
        // active is true at this point, so this sets the shared flag false and later calls return
        // items unchanged.
        setDebug(!active);
        return item;
    }
    
    protected String getTERegisteredName(String name) {
        return teconfig.getRegisteredName(name);
    }
    
    /**
     * Static, so the value is shared by every instance.
     */
    public static void setDebug(boolean value) {
        debug = value;
    }
    
    public static boolean isDebug() {
        return debug;
    }
    
    public static boolean isDebugDisabled() {
        return !isDebug();
    }
    
}
