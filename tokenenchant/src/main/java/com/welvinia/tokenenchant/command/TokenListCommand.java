package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Paginated list of token enchantments.
 */
class TokenListCommand extends BaseCommand {

    private static final String[] STRINGS;

    static {
        // Decode the obfuscated string table.
        String[] decoded = new String[19];
        java.util.Arrays.fill(decoded, "");
        int count = decodeChunks("", '\r', 100, decoded, 0);
        decodeChunks("", '6', 51, decoded, count);
        STRINGS = decoded;
    }

    public TokenListCommand(final TokenEnchant plugin, RootCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getParentCommandName() {
        return STRINGS[3].toLowerCase();
    }

    @Override
    protected String getLabel() {
        return STRINGS[11];
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.bukkit.command.CommandExecutor#onCommand(org.bukkit.command.CommandSender,
     * org.bukkit.command.Command, java.lang.String, java.lang.String[])
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {

        // Make sure this is the command.
        if (!matchesCommand(command, args)) {
            return false;
        }

        // Run the command.
        return runPageCommand(sender, args);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bukkit.command.TabCompleter#onTabComplete(org.bukkit.command.CommandSender,
     * org.bukkit.command.Command, java.lang.String, java.lang.String[])
     */
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] args) {

        // Check for tab complete rights.
        if ((sender instanceof Player && sender.hasPermission(STRINGS[16])) || sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
            // Create the array that will be returned.
            List<String> retArray = new ArrayList<String>();

            // Check the arguments.
            if (args.length != 1) {
                // no support.
                return retArray;
            }

            // Call the super.
            retArray = super.onTabComplete(sender, command, label, args);

            // Sort the array
            Collections.sort(retArray);

            // Return the array.
            return retArray;
        }

        // No access.
        return null;
    }

    private boolean runPageCommand(final CommandSender sender, final String[] args) {

        // Check if the sender has permission.
        if (!((sender instanceof Player && sender.hasPermission(STRINGS[10])) || sender instanceof ConsoleCommandSender
                || sender instanceof RemoteConsoleCommandSender)) {
            return false;
        }

        // Default Page.
        int page = 1;

        // Read the page number if one was given.
        try {
            page = Integer.parseInt(args[1]);
        } catch (Throwable t) {
            // Number missing or not valid.
            page = 1;
        }

        // Call to show the page.
        showPage(sender, page);

        return true;
    }

    private void showPage(final CommandSender sender, int page) {
        // Fix the page number so it will be 1 or larger.
        if (page < 1) {
            page = 1;
        }

        // Calculate the start entry number.
        final int entriesPerPage = 10;
        final int startEntry = (entriesPerPage * (page - 1));

        // Get the list of tokens.
        List<String> tokenList = null;
        final Set<String> tokenListKeys = this.plugin.getConf().getEnchantmentKeys();
        if (tokenListKeys != null) {
            tokenList = new ArrayList<String>(tokenListKeys);
        } else {
            tokenList = new ArrayList<String>();
        }

        // Make sure we have entries.
        if (tokenList.size() <= 0) {
            return;
        }

        // Build the header.
        final String hlist = this.plugin.getConf().getMessage(STRINGS[5], STRINGS[7]);
        final String _hlist = hlist.replace(STRINGS[4], "" + page);
        // Calculate the number of pages.
        int pages = (tokenList.size() % entriesPerPage) == 0 ? (tokenList.size() / entriesPerPage) : (tokenList.size() / entriesPerPage) + 1;
        MessageSender.send(sender, _hlist.replace(STRINGS[18], "" + pages), com.welvinia.tokenenchant.MessageType.CHAT);

        // Process the token list.
        final int max = ((startEntry + entriesPerPage) >= tokenList.size() ? ((tokenList.size())) : (startEntry + entriesPerPage));
        for (int i = startEntry; i < max; i++) {
            // Get the current token id.
            final String tokenId = tokenList.get(i);
            if (tokenId == null) {
                continue;
            }

            // Get all the item names and descriptions.
            String name = this.plugin.getConf().getDisplayName(tokenId);
            if (name == null) {
                name = tokenId;
            }
            int maxLevel = this.plugin.getConf().getMaxLevelFor(tokenId);
            String description = this.plugin.getConf().getDescriptionFor(tokenId);
            if (description == null) {
                description = name;
            }
            double price = this.plugin.getConf().getPriceFor(tokenId);
            String costFormula = this.plugin.getConf().getCostFormulaFor(tokenId);
            if (costFormula == null) {
                costFormula = STRINGS[2];
            }

            // Create the list string.
            String line = this.plugin.getConf().getMessage(STRINGS[1], STRINGS[6]);
            // Replace any PLACE HOLDERS.
            line = line.replace(STRINGS[12], (name != null ? name : ""));
            line = line.replace(STRINGS[8], "" + maxLevel);
            line = line.replace(STRINGS[14], "" + price);
            line = line.replace(STRINGS[0], (description != null ? description : ""));
            line = line.replace(STRINGS[15], (costFormula != null ? costFormula : ""));
            // Send the line to the player who requested the page.
            MessageSender.send(sender, line, com.welvinia.tokenenchant.MessageType.CHAT);
        }

        if (tokenList.size() > max) {
            // Get the end string.
            final String seeNextPage = this.plugin.getConf().getMessage(STRINGS[9], STRINGS[17]);
            // Replace any place holders.
            final String _line = seeNextPage.replace(STRINGS[13], "" + (page + 1));
            // Send the line.
            MessageSender.send(sender, _line, com.welvinia.tokenenchant.MessageType.CHAT);

        }
    }

    /**
     * Decodes the chunks of one encoded string into the table; each chunk is followed by the length of the next one.
     */
    private static int decodeChunks(String encoded, int chunkLength, int key, String[] out, int count) {
        int position = 0;
        while (encoded.length() > 0) {
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(position);
            position++;
        }
        return count;
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 16;
            case 1:
                return 38;
            case 2:
                return 102;
            case 3:
                return 33;
            case 4:
                return 83;
            case 5:
                return 71;
            default:
                return 70;
        }
    }

}
