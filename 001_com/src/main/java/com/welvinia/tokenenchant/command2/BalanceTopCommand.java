/*
 * Shows a paged ranking of players by token balance. With a page argument it prints that page from
 * the ranking cached on this instance. Without one it asks the plugin to recalculate, then polls
 * off the main thread until the token handler reports support, caches the plugin's ranking and
 * sends page 1 from the main thread. Because the poll task field is static, a new poll starts only
 * when none is pending across all instances. Message keys, placeholders and default texts are
 * looked up by fixed index in the table built at class load.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.filecache.TokenHandler;
import com.welvinia.tokenenchant.util.text.chat.ChatMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

class BalanceTopCommand extends BaseTokenCommand {
    
    /**
     * Read by fixed index in getUsage, getSubCommandName and sendPage, so the order of entries
     * must not change.
     */
    private static final String[] messages;

    static {
        // Decode the message keys from the packed strings.
        String[] decoded = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '/';
        int offset = -1;
        int key = 122;
        boolean lastPart = false;
        // Each pass takes a chunk of chunkLength chars, XORs every char with key ^ mask, where
        // mask cycles by position mod 7, and stores the interned result. After the first packed
        // string is used up, the loop restarts once with the second string and key, then stops.
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            // For chunks of at most one char the end test is skipped on the first pass, so index 0
            // is always processed.
            boolean checkEnd = chars.length > 1;
            while (true) {
                if (checkEnd && chars.length <= index) {
                    break;
                }
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 55;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 58;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
                checkEnd = true;
            }
            decoded[count++] = new String(chars).intern();
            // The offset moves past the chunk, and the char found there gives the next chunk's
            // length. The offset++ at the top of the loop then steps over that length char.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0011';
            offset = -1;
            key = 127;
            lastPart = true;
        }
        messages = decoded;
    }

    public BalanceTopCommand(TokenEnchant plugin, BaseCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getUsage() {
        return messages[8].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return messages[6];
    }

    /**
     * Stays null until the asynchronous poll stores the plugin's ranking, so page requests made
     * before then print nothing.
     */
    private OfflinePlayer[] balanceTopPlayers = null;

    @Override
    public boolean onCommand(CommandSender sender, Command cmnd, String string, String[] args) {
        if (matchesCommand(cmnd, args)) {
            return toggleAutoRefresh(sender, args);
        }
        
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender cs, Command cmnd, String string, String[] args) {
        // Returning null for senders without access lets Bukkit fall back to its default
        // completions.
        if (checkSenderAccess(cs, false, false)) {
            List<String> completions = new ArrayList<>();
            // base command
            if (args.length == 1) {
                completions = super.onTabComplete(cs, cmnd, string, args);
            // 2nd arg.
            } else if (args.length >  1) {
                boolean ok = matchesCommand(cmnd, args);
                if (ok && args.length == 2) {
                    completions.add("");
                }
            }
            // Return a sorted list.
            Collections.sort(completions);
            return completions;
        }
        
        return null;
    }

    private boolean toggleAutoRefresh(CommandSender sender, String[] args) {
        if (checkAccess(sender, false)) {
            if (args.length >= 2) {
                int page = 1;
                try {
                    // A non-numeric page leaves the default of 1. Zero or negative pages are
                    // clamped later in sendPage.
                    page = Integer.parseInt(args[1]);
                } catch (Exception ignore) {
                    // leave it..
                }
                sendPage(sender, page);
            } else {
                plugin.calculateBalanceTop();
                if (refreshTask == null || refreshTask.isCancelled()) {
                    // Runs right away and then every 10 ticks off the main thread until the token
                    // handler is ready.
                    refreshTask = new BukkitRunnable() {
                        
                        @Override
                        public void run() {
                            // Wait until the token handler is ready, then show the first page once.
                            if (!TokenHandler.getInstance().isSupported()) {
                                return;
                            }
                            balanceTopPlayers = plugin.getBalanceTop();
                            // The page is sent from a task scheduled on the main server thread
                            // rather than from the asynchronous poll.
                            new BukkitRunnable() {

                                @Override
                                public void run() {
                                    sendPage(sender, 1);
                                }
                            }.runTask(plugin);
                            // Cancelling ends the polling. Clearing the static field lets the next
                            // request without a page start a fresh poll.
                            if (refreshTask != null) {
                                refreshTask.cancel();
                                refreshTask = null;
                            }
                        }
                    }.runTaskTimerAsynchronously(plugin, 0L, 10L);
                }
            }
            return true;
        }
        
        // Also returns true when access is refused, so Bukkit does not print the usage text.
        return true;
    }

    /**
     * Static, so it is shared by every instance and guards against starting overlapping polls.
     */
    private static BukkitTask refreshTask = null;

    private void sendPage(CommandSender sender, int page) {
        final int onPage, startIndex;
        if (page < 1) {
            page = 1;
        }
        // How many players will be shown on this page
        onPage = 10;
        // Enumerator to start at and first index to hit on this page...
        startIndex = (page - 1) * onPage;

        if (balanceTopPlayers == null || balanceTopPlayers.length <= 0) {
            return;
        }
        String line = plugin.getConf().getMessage(messages[11], messages[0]).replace(messages[12], "" + page); // page..
        // Ceiling division: 25 players gives 25 / 10 = 2 with remainder 5, so 3 pages.
        final int allPages = balanceTopPlayers.length % onPage == 0 ? balanceTopPlayers.length / onPage : balanceTopPlayers.length / onPage + 1;
        ChatMessenger.send(sender, line.replace(messages[7], "" + allPages), ChatMessenger.MessageType.CHAT);
        // What is the last index on this page?
        final int last = Math.min(startIndex + onPage, balanceTopPlayers.length);
        for (int i = startIndex; i < last; i++) {
            OfflinePlayer player = balanceTopPlayers[i];
            // Players with no known name are listed by their UUID.
            String name = player.getName() != null ? player.getName() : player.getUniqueId().toString();
            // Ranks are 1-based, so index 0 is shown as rank 1.
            int playerID = i + 1;
            double tokens = plugin.getTokens(player);
            ChatMessenger.send(sender, plugin.getConf()
                    .formatTokens(plugin.getConf()
                            .getMessage(messages[1], messages[3])
                            .replace(messages[2], "" + playerID)
                            .replace(messages[10], name), 
                            tokens), 
                    ChatMessenger.MessageType.CHAT);
        }
        // Send footer & put in the next page. if there is next page.
        if (balanceTopPlayers.length > last) {
            line = plugin.getConf().getMessage(messages[9], messages[4]);
            ChatMessenger.send(sender, line.replace(messages[5], "" + (page + 1)), ChatMessenger.MessageType.CHAT);
        }
    }

}
