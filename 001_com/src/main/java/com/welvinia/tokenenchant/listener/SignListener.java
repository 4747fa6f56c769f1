/*
 * Rewrites sign text for one player by replacing configured placeholders, recognises sign kinds by
 * their first line, tests item materials by name suffix, and passes each inventory item through
 * the Config. A static table of seven strings is built once when the class loads. That table
 * supplies the debug key, the log prefixes and the material suffixes used by the other methods.
 * Most methods branch on whether Resources.getEntries() returns null and take a reduced path when
 * it does.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.CommandAlias;
import com.welvinia.tokenenchant.core.messages.ItemLookup;
import com.welvinia.tokenenchant.core.messages.Messages.ColorCodes;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

class SignListener implements Listener {
    protected TokenEnchant plugin;
    protected Config config;
    /**
     * Filled once by the static initializer: indexes 0, 2, 3 and 5 are material-name suffixes, 1
     * and 4 are log prefixes, and 6 is the debug key.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 6;
        int key = 63;
        int position = -1;
        boolean secondBlock = false;
        // Two packed blocks of XOR-encoded chunks, each chunk preceded by its length
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 30;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 122;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                // Each char is XORed with key ^ mask, and the mask cycles on j % 7. For example,
                // with key 63 at j = 0 the factor is 63 ^ 30 = 33, and j = 7 reuses that same
                // mask.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // The char after a chunk holds the next chunk's length. When the first block runs out,
            // the loop restarts on the second block with key 18 and a first length of 11, and it
            // stops after that block.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
            } else if (!secondBlock) {
                secondBlock = true;
                packed = "";
                packedLength = "".length();
                chunkLength = 11;
                key = 18;
                position = -1;
            } else {
                break;
            }
        }
        strings = decoded;
        // Runs only after strings is assigned, so the class is registered with its table already
        // in place.
        TokenEnchant.registerDebugKeys(SignListener.class);
    }
    
    SignListener(TokenEnchant plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }
    
    /**
     * When entries is null this returns the player's online state and leaves the sign alone.
     * Otherwise the player must be online and in the sign's world. The change goes only to this
     * player through sendSignChange, so the real block text stays as it was.
     */
    public static synchronized boolean updateSign(Player player, Location location, Event event) {
        String[] entries = Resources.getEntries();
        if(entries != null && player == null) return false;
        boolean online = player.isOnline();
        if(entries == null) return online;
        if(!online) return false;
        if(!location.getWorld().equals(player.getWorld())) return false;
        
        try {
            Sign sign;
            try {
                // If the block is not a sign, the cast throws, and the catch below turns that into
                // false.
                sign = (Sign) location.getBlock().getState();
                if(sign == null) return false;
            } catch(Exception e) {
                return false;
            }
            
            boolean updated = false;
            
            int i = 0;
            String[] lines = sign.getLines();
            for(; i < lines.length; i++) {
                String line = lines[i];
                // Empty lines are skipped. A line is colorized only when evaluation changed it, so
                // unchanged lines keep their raw text.
                if(line.length() > 0) {
                    line = evaluate(lines[i], player);
                    if(!line.equals(lines[i])) {
                        lines[i] = ColorCodes.colorize(line);
                        updated = true;
                    }
                }
            }
            
            if(updated) {
                player.sendSignChange(location, lines);
            }
            // Returns true even when no line changed and nothing was sent.
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @CommandAlias.Tag(value = "evaluate")
    private static String evaluate(String line, Player player) {
        String r = line;
        String[] entries = Resources.getEntries();
        boolean d = TokenEnchant.isDebugged(strings[6]);
        Config c = Config.getInstance();
        
        if(entries == null) {
            if(d) {
                r = r.replace(c.getAmountPlaceholder(), "" + (int) c.getAmount(ItemLookup.ChequeItems.lookup(player)));
            }
            return r;
        }
        
        if(d) {
            TokenEnchant.LOGGER.info(strings[4] + r);
            String playerName = c.formatPlayer(player);
            TokenEnchant.LOGGER.info(strings[1] + playerName);
        }
        
        // The contains checks skip formatPlayer and the item lookup when the placeholder is
        // absent.
        if(r.contains(c.getPlayerPlaceholder())) {
            r = r.replace(c.getPlayerPlaceholder(), c.formatPlayer(player));
        }
        
        if(r.contains(c.getValuePlaceholder())) {
            r = r.replace(c.getValuePlaceholder(), "" + c.getValue());
        }
        
        if(r.contains(c.getAmountPlaceholder())) {
            r = r.replace(c.getAmountPlaceholder(), "" + (int) c.getAmount(ItemLookup.ChequeItems.lookup(player)));
        }
        
        return r;
    }
    
    private String firstLine(Sign sign) {
        return sign.getLine(0).split("\n")[0];
    }
    
    protected boolean isTokenSign(Sign sign) {
        // Color codes are stripped from both sides and case is ignored, so a header differing only
        // in color or case still matches.
        return ColorCodes.stripColors(firstLine(sign)).equalsIgnoreCase(ColorCodes.stripColors(config.getTokenSignHeader()));
    }
    
    protected boolean isLockSign(Sign sign) {
        return ColorCodes.stripColors(firstLine(sign)).equalsIgnoreCase(ColorCodes.stripColors(config.getLockSignHeader()));
    }
    
    protected boolean isTagSign(Sign sign) {
        return ColorCodes.stripColors(firstLine(sign)).equalsIgnoreCase(ColorCodes.stripColors(config.getTagSignHeader()));
    }
    
    protected boolean isBoostSign(Sign sign) {
        return ColorCodes.stripColors(firstLine(sign)).equalsIgnoreCase(ColorCodes.stripColors(config.getBoostSignHeader()));
    }
    
    protected boolean isRemoveSign(Sign sign) {
        return ColorCodes.stripColors(firstLine(sign)).equalsIgnoreCase(ColorCodes.stripColors(config.getRemoveSignHeader()));
    }
    
    protected static boolean isEnchantableItem(ItemStack itemStack) {
        return isEnchantableMaterial(itemStack.getType()); 
    }

    /**
     * When entries is null, only the strings[3] suffix qualifies; otherwise any of four suffixes
     * does.
     */
    protected static boolean isEnchantableMaterial(Material mat) {
        String[] entries = Resources.getEntries();
        String name = mat.name();
        boolean matches = name.endsWith(strings[3]);
        if(entries == null) return matches;
        if(matches) return true;
        if(name.endsWith(strings[5])) return true;
        if(name.endsWith(strings[2])) return true;
        if(name.endsWith(strings[0])) return true;
        return false;
    }

    protected void enchantAll(Player  player) {
        // Processes the whole inventory as a non-purchase, with commands run.
        enchantInventory(player, false, true);
    }
    
    /**
     * Works on the contents array and swaps in a slot only when processItem returns an item that
     * is not equal to it. The whole array is written back at the end.
     */
    protected void enchantInventory(Player player, boolean buy, boolean executeCommands) {
        String[] entries = Resources.getEntries();
        ItemStack[] currentInv = player.getInventory().getContents();
        // Check every single item, see if adding something changes it, replace if it does.
        for(int i = 0; i < currentInv.length; i++) {
            // Checked inside the loop, so a null result returns before setContents and leaves the
            // inventory untouched; an empty contents array skips this check and still reaches
            // setContents.
            if(entries == null) return;
            ItemStack item = currentInv[i];
            if(item != null) {
                ItemStack newItem = this.config.processItem(item, buy, executeCommands);
                if(!newItem.equals(item)) {
                    currentInv[i] = newItem;
                }
            }
        }
        player.getInventory().setContents(currentInv);
    }
}
