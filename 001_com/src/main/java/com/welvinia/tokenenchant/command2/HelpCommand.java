/*
 * Handles the help subcommand: once the command matches, it sends each help entry from a
 * configuration section that the sender may see, with a placeholder replaced by the plugin
 * version, or a fixed banner when that section is absent. It then lets the registered enchant
 * handlers and add-ons print their own help. Usage, subcommand name and config paths come from a
 * static string table built once at class load. When BaseCommand.getFlags() returns non-null, the
 * code returns early or leaves its loops after the first item.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.registry2.EnchantRegistry;
import com.welvinia.tokenenchant.util.text.Messages;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

class HelpCommand extends BaseTokenCommand {

    /**
     * Filled by the static initializer and read by fixed index from the getters and showHelp.
     */
    private static final String[] strings;

    public HelpCommand(final TokenEnchant plugin, final BaseCommand parentCommand) {

        super(plugin, parentCommand);
    }

    @Override
    protected String getUsage() {

        return strings[3].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {

        return strings[4];
    }

    @Override
    public boolean onCommand(
                             final CommandSender sender,
                             final Command command,
                             final String label,
                             final String[] args) {

        int[] flags = BaseCommand.getFlags();
        // The match result is returned unchanged when help is not shown, so a non-matching command
        // yields false.
        boolean matches = matchesCommand(command, args);
        if (flags != null || !matches)
            return matches;

        return showHelp(sender);
    }

    @SuppressWarnings("unchecked")
    private boolean showHelp(final CommandSender sender) {

        this.plugin.getConfig().addDefault(HelpCommand.strings[5], null);
        int[] flags = BaseCommand.getFlags();
        ConfigurationSection cs = this.plugin.getConfig()
                .getConfigurationSection(
                        strings[8]);
        if (flags != null || cs != null) {
            // getKeys(false) yields only direct child keys, so each top-level entry becomes one
            // help line.
            final Iterator<String> commandList = cs.getKeys(false).iterator();
            while (commandList.hasNext()) {
                String cmd = commandList.next();
                // The permission and message are read from child paths made by appending a table
                // suffix to the entry key.
                String perm = cs.getString(cmd + strings[10], null);
                // entries without a permission are shown to everyone
                if (perm == null || senderHasPermission(sender, perm)) {
                    // Color codes are formatted with the console as the sender context before the
                    // version is substituted.
                    String message = Messages.ColorCodes.format(Bukkit.getConsoleSender(),
                            "",
                            cs.getString(cmd
                                    + strings[6]))
                            .replace(
                                    strings[2], this.plugin
                                            .getDescription().getVersion());
                    sender.sendMessage(message);
                }

                if (flags != null)
                    break;
            }

        } else
            sender.sendMessage(strings[1] + ChatColor.YELLOW + ""
                    + ChatColor.GREEN + strings[7]
                    + this.plugin.getDescription().getVersion() + ""
                    + ChatColor.YELLOW + strings[9]
                    + ChatColor.RESET + strings[0]);
        // Handlers print after the config entries and before add-ons, all to the same sender.
        Iterator<?> addonIterator = EnchantRegistry
                .getHandlers()
                .iterator();
        while (addonIterator.hasNext()) {
            ((EnchantHandler) addonIterator.next()).doHelp(sender);

            if (flags != null)
                return true;
        }
        addonIterator = AddOn.getAddOns().iterator();
        while (addonIterator.hasNext()) {
            ((AddOn) addonIterator.next()).doHelp(sender);
            if (flags != null)
                return true;
        }
        // Returns true whether or not any line was sent, so the command counts as handled.
        return true;
    }

    static {
        String[] temp = new String[11];
        int len = 0;

        String s = "";
        int length = s.length();
        int i2 = 3;
        int i1 = -1;
        int seed = 98;
        boolean lastPart = false;

        while (true) {
            // The pre-increment skips the length char, leaving i1 at the block's first char and i2
            // as its length.
            final String stemp = s.substring(++i1, i1 + i2);
            final char[] cTemp = stemp.toCharArray();
            // each char is xor'ed with the seed and a rotating 7-entry key
            for (int x = 0; x < cTemp.length; x++) {
                int key;
                switch (x % 7) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 35;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 84;
                        break;
                    default:
                        key = 81;
                        break;
                }
                // For position 0 of the first block, the mask is 98 ^ 32 = 66; position 7 reuses
                // key 32.
                cTemp[x] = (char) (cTemp[x] ^ (seed ^ key));
            }
            // intern() makes equal entries share one String instance.
            final String value = new String(cTemp).intern();
            temp[len++] = value;

            // After skipping the block, the char at the new position gives the next block's length
            // as its code value.
            if ((i1 += i2) < length) {
                i2 = s.charAt(i1);
                continue;
            }
            // The loop ends only after the second block, since lastPart is set just before it
            // starts.
            if (lastPart)
                break;

            // continue with the second encoded block
            lastPart = true;
            s = "";
            length = s.length();
            i2 = 2;
            i1 = -1;
            seed = 28;
        }

        strings = temp;
    }
}
