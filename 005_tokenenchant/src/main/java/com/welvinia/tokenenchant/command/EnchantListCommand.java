/*
 * Lists the configured enchantments to a command sender, ten per page, with a header and a footer
 * pointing to the next page. onCommand checks that the command matches, then runCommand checks who
 * may use it and reads the page number, and showPage builds each chat line from the plugin config.
 * Tab completion applies a similar sender check. Every name, permission and placeholder comes from
 * the messages array, which the static block fills once when the class loads.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.message.Messenger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

class EnchantListCommand extends TabCommand {

    /**
     * Filled only by the static initializer; each index is fixed to one use across the methods
     * below.
     */
    private static final String[] messages;

    public EnchantListCommand(TokenEnchant plugin, CommandHandler base) {
        super(plugin, base);
    }

    @Override
    protected String getName2() {
        return messages[15].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return messages[17];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String string, String[] args) {
        String[] args2 = args;
        // When the handler tag is set, only the match result is returned and nothing is listed.
        boolean bl = CommandHandler.getTag() != null;
        boolean matches = this.matchesCommand(command, args2);
        if (bl) {
            return matches;
        }
        if (!matches) {
            return false;
        }
        return this.runCommand(sender, args2);
    }

    private boolean runCommand(CommandSender sender, String[] args) {
        String[] args2 = args;
        boolean bl = CommandHandler.getTag() != null;
        // A player starts at page 1 and any other sender at 0, and the permission check below
        // relies on that difference.
        int page = sender instanceof Player ? 1 : 0;
        if (!bl) {
            // Only a player can pass the permission check; console and remote console senders are
            // let through by type alone.
            boolean allowed = page != 0 && sender.hasPermission(messages[9]);
            if (!allowed) {
                allowed = sender instanceof ConsoleCommandSender;
            }
            if (!allowed) {
                allowed = sender instanceof RemoteConsoleCommandSender;
            }
            if (!allowed) {
                return false;
            }
            // After passing the check every sender defaults to page 1.
            page = 1;
        }
        try {
            // args2[1] is the page; with no second argument the index error is caught like a parse
            // error.
            page = Integer.parseInt(args2[1]);
        }
        catch (Throwable throwable) {
            // a missing or invalid page number keeps the default page
        }
        this.showPage(sender, page);
        return true;
    }

    private void showPage(CommandSender sender, int pPage) {
        boolean bl = CommandHandler.getTag() != null;
        int perPage = 10;
        int startIndex;
        if (bl) {
            startIndex = pPage;
        } else {
            if (pPage < 1) {
                pPage = 1;
            }
            // Pages count from 1, so page 3 starts at index 20 and shows indexes 20 to 29; pages
            // below 1 are raised to 1 first.
            startIndex = (pPage - 1) * perPage;
        }
        Set<String> names = this.plugin.getConf().getEnchantNames();
        // Copying into a list allows access by index, so the order follows the set's iteration
        // order.
        List<String> pageContents = names != null ? new ArrayList<>(names) : new ArrayList<>();
        // With no enchantments configured, not even the header is sent.
        if (pageContents.size() <= 0) return;
        String notice = this.plugin.getConf().getMessage(messages[6], messages[16]).replace(messages[14], String.valueOf(pPage));
        int remainder = pageContents.size() % perPage;
        int pages;
        if (bl) {
            pages = remainder + 1;
        } else if (remainder != 0) {
            // This rounds up, so 23 names give 23 / 10 + 1 = 3 pages, while 20 names give exactly
            // 2.
            pages = pageContents.size() / perPage + 1;
        } else {
            pages = pageContents.size() / perPage;
        }
        Messenger2.MessageSender.send(sender, notice.replace(messages[8], String.valueOf(pages)), Messenger2.MessageSender.MessageType.CHAT);
        int end = startIndex + perPage;
        int last = pageContents.size();
        // The end is clamped to the list size so the last page can be short.
        if (!bl && last > end) {
            last = end;
        }
        int index = startIndex;
        for (; index < last; index++) {
            String name = pageContents.get(index);
            if (bl) {
                Messenger2.MessageSender.send(sender, name, Messenger2.MessageSender.MessageType.CHAT);
                return;
            }
            // Null names are skipped but still use up a slot on the page.
            if (name == null) {
                continue;
            }
            String displayName = this.plugin.getConf().getDisplayName(name);
            if (displayName == null) {
                // Each value falls back in turn: the display name to the config key, the alias to
                // the display name, and the description to a fixed default text.
                displayName = name;
            }
            int maxLevel = this.plugin.getConf().getMaxLevel(name);
            String alias = this.plugin.getConf().getAlias(name);
            if (alias == null) {
                alias = displayName;
            }
            double cost = this.plugin.getConf().getCost(name);
            String description = this.plugin.getConf().getDescription(name);
            if (description == null) {
                description = messages[1];
            }
            String formatted = this.plugin.getConf().getMessage(messages[18], messages[3]);
            formatted = formatted.replace(messages[7], displayName != null ? displayName : "");
            formatted = formatted.replace(messages[4], String.valueOf(maxLevel)).replace(messages[11], String.valueOf(cost));
            formatted = formatted.replace(messages[10], alias != null ? alias : "");
            Messenger2.MessageSender.send(sender, formatted.replace(messages[2], description != null ? description : ""), Messenger2.MessageSender.MessageType.CHAT);
        }
        // index ends at the first entry not shown, so a footer is sent only if entries remain;
        // with 23 names, page 1 gets a footer naming page 2 and page 3 gets none.
        if (pageContents.size() <= index) return;
        String footer = this.plugin.getConf().getMessage(messages[0], messages[13]).replace(messages[12], String.valueOf(pPage + 1));
        Messenger2.MessageSender.send(sender, footer, Messenger2.MessageSender.MessageType.CHAT);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String whatever, String[] args) {
        boolean bl = CommandHandler.getTag() != null;
        // Apart from the tag case, a player needs the permission in messages[5], while console
        // senders pass by type.
        boolean allowed = sender instanceof Player;
        if (!bl) {
            if (allowed) {
                allowed = sender.hasPermission(messages[5]);
            }
            if (!allowed) {
                allowed = sender instanceof ConsoleCommandSender;
            }
            if (!allowed) {
                allowed = sender instanceof RemoteConsoleCommandSender;
            }
        }
        // Returning null lets the caller fall back to its own default completion.
        if (!allowed) return null;
        List<String> options = new ArrayList<>();
        if (bl) return options;
        // Only the first argument gets suggestions, taken from the parent class; other lengths
        // return an empty list.
        if (args.length == 1) {
            options = super.onTabComplete(sender, command, whatever, args);
        }
        Collections.sort(options);
        return options;
    }

    // decodes the XOR-encoded constants, read as length-prefixed chunks from two data blocks
    static {
        // Each chunk is XORed char by char with the key combined with a mask that repeats every
        // seven positions. After a chunk, the char that follows gives the next chunk's length.
        // When the first block runs out, the second is read with its own key and starting length,
        // and the loop stops after it. The decoded chunks fill the array in order.
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 14;
        int position = -1;
        int key = 100;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 98;
                        break;
                    case 5:
                        mask = 57;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 4;
            position = -1;
            key = 61;
            secondPart = true;
        }
        messages = decoded;
    }
}
