package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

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

class BalanceTopCommand extends BaseCommand {
    private static BukkitTask REFRESH_TASK;
    private OfflinePlayer[] players = null;
    private static final String[] messages;

    public BalanceTopCommand(final TokenEnchant plugin,
                             RootCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getParentCommandName() {
        return messages[2].toLowerCase();
    }

    @Override
    protected String getLabel() {
        return messages[0];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return matchesCommand(command, args) &&
                handleCommand(sender, args);
    }

    @Override
    public List< String > onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // only players with the permission and the console get completions
        if (!(sender instanceof Player && sender.hasPermission(messages[14])) &&
                !(sender instanceof ConsoleCommandSender) &&
                !(sender instanceof RemoteConsoleCommandSender)) {
            return null;
        }
        List< String > result = new ArrayList<>();
        int length = args.length;
        if (length == 1) {
            result = super.onTabComplete(sender, command, label, args);
        } else if (length > 1 && matchesCommand(command, args)) {
            switch (args.length) {
                case 2:
                    result.add("");
                    break;
            }
        }
        Collections.sort(result);
        return result;
    }

    private boolean handleCommand(final CommandSender sender, String[] args) {
        if (!(sender instanceof Player && sender.hasPermission(messages[1])) &&
                !(sender instanceof ConsoleCommandSender) &&
                !(sender instanceof RemoteConsoleCommandSender)) {
            return false;
        }
        if (args.length < 2) {
            plugin.calculateBalanceTop();
            if (REFRESH_TASK == null || REFRESH_TASK.isCancelled()) {
                // polls until the token handler is ready, then shows the first page
                REFRESH_TASK = new BukkitRunnable() {
                    @Override
                    public void run() {
                        TokenHandler tokenHandler = TokenHandler.getInstance();
                        if (!tokenHandler.isAvailable()) {
                            return;
                        }
                        players = plugin.getBalanceTop();
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                showBalancePage(sender, 1);
                            }
                        }.runTask(plugin);
                        BukkitTask bt = REFRESH_TASK;
                        if (bt != null) {
                            bt.cancel();
                            REFRESH_TASK = null;
                        }
                    }
                }.runTaskTimerAsynchronously(plugin, 0L, 10L);
                return true;
            }
            return true;
        }
        int page = 1;
        try {
            page = Integer.parseInt(args[1]);
        } catch (Exception ignore) {
        }
        showBalancePage(sender, page);
        return true;
    }

    private void showBalancePage(CommandSender sender, int page) {
        final int tokensPerPage = 10;
        if (page < 1) {
            page = 1;
        }
        final int startPosition = (page - 1) * tokensPerPage;
        if (players == null || players.length <= 0) {
            return;
        }
        String header = plugin.getConf().getMessage(
                messages[15],
                messages[8]).replace(
                messages[6],
                page + "");
        int pages = players.length % tokensPerPage == 0 ?
                players.length / tokensPerPage :
                (players.length / tokensPerPage) + 1;
        MessageSender.send(sender, header.replace(
                messages[4], pages + ""),
                com.welvinia.tokenenchant.MessageType.CHAT);

        int balanceTopCount = startPosition +
                tokensPerPage > players.length ?
                players.length : startPosition + tokensPerPage;
        for (int position = startPosition; position < balanceTopCount; position++) {
            OfflinePlayer player = players[position];
            String playerName,
                    strTokens;
            playerName = player.getName() != null ? player.getName() : player.getUniqueId().toString();
            strTokens = plugin.getTokensInString(player);
            MessageSender.send(sender, plugin.getConf().getMessage(
                    messages[5],
                    messages[11]).replace(
                    messages[9], (position + 1) + "").replace(
                    messages[7],
                    playerName).replace(
                    messages[10],
                    strTokens),
                    com.welvinia.tokenenchant.MessageType.CHAT);
        }

        // the footer is only shown while more entries follow
        if (players.length > balanceTopCount) {
            String contFootLine = plugin.getConf().getMessage(
                    messages[3],
                    messages[13]);
            MessageSender.send(sender, contFootLine.replace(
                    messages[12], (page + 1) + ""),
                    com.welvinia.tokenenchant.MessageType.CHAT);
        }
    }

    private static String decrypt(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 78;
                    break;
                case 4:
                    mask = 48;
                    break;
                case 5:
                    mask = 42;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    static {
        // decodes the message keys from two length-prefixed blocks
        String[] decoded = new String[16];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0006';
        int index = -1;
        int key = 116;
        boolean secondBlock = false;
        while (dataLength > 0) {
            index++;
            String chunk = data.substring(index, index + chunkLength);
            decoded[count++] = decrypt(chunk, key);
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0013';
            index = -1;
            key = 80;
            secondBlock = true;
        }
        messages = decoded;
        REFRESH_TASK = null;
    }
}
