/*
 * Handles the balance-top subcommand. With no extra argument it asks the plugin to recalculate the
 * ranking, then polls asynchronously every 10 ticks until the economy handler is ready, caches the
 * ranking in this instance and sends page 1 on the main thread. With a page argument it sends that
 * page from the last cached ranking. Each page has a header, up to 10 entries and, when more
 * entries remain, a footer pointing to the next page. Permission nodes, the subcommand name and
 * the message keys all come from the string table built in the static initializer.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.economy.EconomyHandler;
import com.welvinia.tokenenchant.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

class BalanceTopCommand extends TabCommand {

    /**
     * Static, so one polling task is shared by every instance, while the cached ranking below
     * belongs to each instance.
     */
    private static BukkitTask balanceTask = null;
    private OfflinePlayer[] balanceTop = null;

    public BalanceTopCommand(TokenEnchant plugin, EnchantCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getName2() {
        return strings[12].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return strings[14];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String string, String[] args) {
        if (!matchesCommand(cmd, args)) {
            return false;
        }
        return updateBalanceTop(sender, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String string, String[] args) {
        // Players need the permission in strings[2]; console and remote console always pass. Any
        // other sender gets null.
        if ((sender instanceof Player && sender.hasPermission(strings[2])) || (sender instanceof ConsoleCommandSender) || (sender instanceof RemoteConsoleCommandSender)) {
            List<String> list = new ArrayList<>();
            if (args.length == 1) {
                list = super.onTabComplete(sender, cmd, string, args);
            } else {
                if (args.length > 1 && matchesCommand(cmd, args)) {
                    switch (args.length) {
                        case 2:
                            // The second argument is the page number, so only an empty suggestion
                            // is offered.
                            list.add("");
                            break;
                    }
                }
            }
            Collections.sort(list);
            return list;
        }
        return null;
    }

    private boolean updateBalanceTop(CommandSender sender, String[] args) {
        // Players need the permission in strings[0]; console senders always pass. Any other sender
        // makes the command return false.
        if ((sender instanceof Player && sender.hasPermission(strings[0])) || (sender instanceof ConsoleCommandSender) || (sender instanceof RemoteConsoleCommandSender)) {
            if (args.length < 2) {
                this.plugin.calculateBalanceTop();
                // only start a new polling task when none is running
                if (BalanceTopCommand.balanceTask == null || BalanceTopCommand.balanceTask.isCancelled()) {
                    BalanceTopCommand.balanceTask = new BukkitRunnable() {
                        @Override
                        public void run() {
                            // Until the economy handler reports ready, each 10-tick run returns
                            // early and the timer fires again.
                            if (!EconomyHandler.getInstance().isReady()) {
                                return;
                            }
                            // Written on the async thread and read later by sendBalancePage on the
                            // main thread.
                            BalanceTopCommand.this.balanceTop = BalanceTopCommand.this.plugin.getBalanceTop();

                            // Sending is scheduled with runTask so that messages go out on the
                            // main server thread.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    sendBalancePage(sender, 1);
                                }
                            }.runTask(BalanceTopCommand.this.plugin);

                            // The task cancels itself after its first ready run, so a later call
                            // with no argument starts a fresh task.
                            if (BalanceTopCommand.balanceTask != null) {
                                BalanceTopCommand.balanceTask.cancel();
                                BalanceTopCommand.balanceTask = null;
                            }
                        }

                    }.runTaskTimerAsynchronously(this.plugin, 0, 10);
                }
            } else { // SHOW BALANCETOP LIST
                // If the argument is missing or not a number, page stays 0, which sendBalancePage
                // treats as the first page.
                int page = 0;
                try {
                    page = Integer.parseInt(args[1]);
                } catch (Exception ignored) {
                }

                sendBalancePage(sender, page);
            }
            return true;
        }
        return false;
    }

    private void sendBalancePage(CommandSender sender, int page) {
        int pageLength = 10;
        // Converts the 1-based page to a 0-based index, and clamps 0 or negative input to the
        // first page.
        page = page < 1 ? 0 : page - 1;

        int start = page * pageLength;
        // Nothing is sent if no ranking has been cached yet, or if the ranking is empty.
        if (this.balanceTop == null) {
            return;
        }
        if (this.balanceTop.length <= 0) {
            return;
        }

// HEADER
        TextUtil.Messenger.send(sender,
                this.plugin.getConf().getMessage(strings[13], strings[11]).replace(strings[8], "" + (page + 1)).replace(strings[9], "" + (this.balanceTop.length % pageLength == 0 ? this.balanceTop.length / pageLength : this.balanceTop.length / pageLength + 1)), TextUtil.Messenger.DisplayType.CHAT);

        // Example: page 3 with 25 entries gives start 20, end is clamped from 30 to 25, the header
        // shows 3 of 3 pages, and no footer follows because 25 is not greater than 25.
        int end = start + pageLength;
        if (this.balanceTop.length <= end) {
            end = this.balanceTop.length;
        }

// LIST
        for (int i = start; i < end; i++) {
            OfflinePlayer op = this.balanceTop[i];

            String name = op.getName();
            if (name == null) {
                // Falls back to the UUID when the player's name is unknown.
                name = op.getUniqueId().toString();
            } else {
                name = op.getName();
            }

            // The balance is read when the entry is sent, not taken from the cached ranking.
            double tokens = this.plugin.getTokens(op);
// ENTRY
            String line = this.plugin.getConf().getMessage(strings[1], strings[6])
                    .replace(strings[4], "" + (i + 1)).replace(strings[7], name);
            TextUtil.Messenger.send(sender, this.plugin.getConf().formatTokens(line, tokens),
                    TextUtil.Messenger.DisplayType.CHAT);
        }

        if (this.balanceTop.length > end) {
// FOOTER
            TextUtil.Messenger.send(sender,
                    this.plugin.getConf().getMessage(strings[3], strings[10]).replace(strings[5], "" + (page + 2)), TextUtil.Messenger.DisplayType.CHAT);
        }
    }

    /**
     * Holds 15 entries, indexed by position throughout the class.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[15];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Each chunk is preceded by a char holding its length; the first length of each pass is
        // supplied directly.
        char chunkLength = '\u0013';
        int position = -1;
        int seed = 117;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                // Each char is XORed with the pass seed combined with one of seven masks, chosen
                // by the char's index mod 7.
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            // The char right after a chunk gives the next chunk's length, and the loop continues
            // until the pass's text is used up.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // A second pass uses a new seed and a new first length. lastPart then stops the loop
            // after that pass ends.
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0011';
            position = -1;
            seed = 50;
            lastPart = true;
        }
        strings = decoded;
    }
}
