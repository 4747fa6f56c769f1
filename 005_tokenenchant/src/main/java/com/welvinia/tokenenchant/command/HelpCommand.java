/*
 * Sends help text for the enchant command: lines come from a configuration section when one
 * exists, otherwise from one built-in line that includes the plugin version. Each configured entry
 * can name a permission that the sender must hold before it is shown. After either branch, every
 * registered enchant handler and every add-on appends its own help. The labels used for paths,
 * suffixes and the fallback text come from a static table restored once in the static initializer.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.enchant.EnchantRegistry;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

class HelpCommand extends TabCommand {
    private static final String[] labels;

    // Decodes the label table from its packed form, chunk by chunk, in two parts
    static {
        // With a capacity of eleven, the packed data must produce at most eleven chunks.
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char chunkLength = '\f';
        int position = -1;
        int key = 37;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 21;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                // The mask cycles every seven characters; with key 37 at index 3 the mask is 94,
                // and 37 ^ 94 = 123 is the value XORed in.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                // The next chunk's length is read from the character that follows the current
                // chunk.
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            length = packed.length();
            chunkLength = '\f';
            position = -1;
            // The second part uses key 79 and starts again from an initial length of twelve.
            key = 79;
        }
        labels = decoded;
    }

    public HelpCommand(TokenEnchant plugin, EnchantCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getName2() {
        return labels[9].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return labels[3];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!matchesCommand(command, args)) {
            return false;
        }

        return sendHelp(sender);
    }

    private boolean sendHelp(final CommandSender sender) {
        FileConfiguration config = plugin.getConfig();
        // A null default is registered under the path in slot 0 before the section is read.
        config.addDefault(labels[0], null);

        String perm;
        String cmd;

        String doot;

        String reffer = labels[1];
        // If the configuration has no section at the path in slot 1, the built-in fallback line is
        // sent instead.
        ConfigurationSection cs = plugin.getConfig().getConfigurationSection(reffer);
        if (cs != null) {
            for (String key : cs.getKeys(false)) {
                String suffix = labels[7];
                String permissionSuffix = suffix;
                // An entry's permission is read from its key plus the suffix in slot 7, and a
                // missing value yields null.
                String uhm = cs.getString(key + permissionSuffix, null);
                // entries without a permission are shown to everyone
                if (uhm == null || CommandUtil.checkPermission(sender, uhm)) {
                    doot = key;
                    // Each line is read from the key plus the suffix in slot 4, has '&' colour
                    // codes translated, and has the placeholder in slot 10 replaced by the plugin
                    // version.
                    perm = ChatColor.translateAlternateColorCodes(
                            '&',
                            cs.getString(doot + labels[4]))
                            .replace(labels[10],
                                    plugin.getDescription().getVersion());

                    cmd = perm;
                    sender.sendMessage(cmd);
                }
            }
        } else {
            String l3 = labels[6];
            String l4;
            // The line is built as slot 6, yellow, green, slot 5, the version, yellow, slot 2,
            // reset, then slot 8.
            l3 += ChatColor.YELLOW + "" + ChatColor.GREEN;
            String l6 = labels[5];
            l4 = l3 + l6;
            String ver = plugin.getDescription().getVersion();
            String l2 = labels[2];
            String l7 = ver + "" + ChatColor.YELLOW;
            l2 = l4 + l7 + l2;
            cmd = l2 + ChatColor.RESET;
            String l8 = labels[8];
            cmd = cmd + l8;
            sender.sendMessage(cmd);
        }

        // Enchant handlers come first, in the order computeScale returns them, then add-ons.
        for (EnchantHandler eh : EnchantRegistry.computeScale()) {
            eh.doHelp(sender);
        }

        for (AddOn ao : AddOn.getAddOns()) {
            ao.doHelp(sender);
        }

        // True is returned whatever was shown, even when every configured entry was hidden by a
        // permission.
        return true;
    }
}
