/*
 * Handles a subcommand that enchants a player's held item with a named enchantment at a chosen
 * level, and offers tab completion for it. onCommand checks that the command matches and passes
 * the arguments to handleGive, which works out the target player, enchantment name and level
 * before calling ItemEnchanter. Tab completion suggests the names of enchantments already on the
 * sender's held item. User-facing keys and permission nodes come from STRINGS, which is built once
 * in a static initializer.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.player.offline.ChequeItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

class GiveCommand extends BaseTokenCommand {

    /**
     * Lookup table of nine strings used as message keys, permission nodes and the subcommand name;
     * it is indexed by position, so reordering entries changes which key each call uses.
     */
    private static final String[] STRINGS;
    
    static {
        // decodes the string table, block by block
        final String[] decoded = new String[9];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 16;
        int position = -1;
        int key = 71;
        boolean lastBlock = false;
        while (true) {
            ++position;
            // Each chunk is decoded on a copy of its characters, and its length is taken from the
            // character just after the previous chunk.
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 28;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 71;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                // Each character is XORed with the block key combined with a mask that repeats
                // every seven positions.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // the second block is read with its own key
            data = "";
            dataLength = "".length();
            chunkLength = 6;
            position = -1;
            key = 51;
            lastBlock = true;
        }
        STRINGS = decoded;
    }
    
    public GiveCommand(final TokenEnchant te, final BaseCommand bc) {
        super(te, bc);
    }
    
    @Override
    protected String getUsage() {
        return GiveCommand.STRINGS[1].toLowerCase();
    }
    
    @Override
    protected String getSubCommandName() {
        return GiveCommand.STRINGS[2];
    }
    
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        // The command is only carried out when BaseCommand.getFlags() returns null; otherwise the
        // result of matchesCommand is returned unchanged.
        final int[] flags = BaseCommand.getFlags();
        boolean b = this.matchesCommand(cmd, args);
        if (flags == null) {
            // A non-matching command still returns true, so Bukkit does not print a usage line for
            // it.
            if (!b) {
                b = true;
                return b;
            }
            b = this.handleGive(sender, args);
        }
        return b;
    }
    
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        final int[] flags = BaseCommand.getFlags();
        // Senders without access get null instead of a list.
        if (this.checkSenderAccess(sender, false, false)) {
            List<String> list = new ArrayList<String>();
            if (args.length == 1 && flags == null) {
                list = super.onTabComplete(sender, cmd, label, args);
            }
            else if (args.length > 1 && this.matchesCommand(cmd, args) && flags == null) {
                switch (args.length) {
                    // The second argument completes against the enchantments on the item the
                    // sender is holding. The console holds no item, so it gets no suggestions.
                    case 2: {
                        ItemStack hand = null;
                        if (sender instanceof Player) {
                            hand = ChequeItems.getItemInHand((Player)sender);
                        }
                        final ItemStack itemStack = hand;
                        final List<String> enchantNames = new ArrayList<String>();
                        if (itemStack != null) {
                            for (final Map.Entry<CEHandler, ?> entry : ConfigAccess.getConf().getEnchantments(itemStack, false).entrySet()) {
                                enchantNames.add(entry.getKey().getName());
                            }
                        }
                        StringUtil.copyPartialMatches(args[1], enchantNames, list);
                        break;
                    }
                    case 3: {
                        // The third argument has no real suggestions, so a single empty entry is
                        // returned.
                        list.add("");
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            Collections.sort(list);
            return list;
        }
        return null;
    }
    
    private boolean handleGive(final CommandSender sender, final String[] args) {
        final int[] flags = BaseCommand.getFlags();
        // The access check runs first, but when flags are set its result is returned and nothing
        // else happens.
        final boolean allowed = this.checkAccess(sender, false);
        if (flags != null) {
            return allowed;
        }
        if (!allowed) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ConfigAccess.getConf().getMessage(GiveCommand.STRINGS[7], GiveCommand.STRINGS[3]));
            return true;
        }
        Player p = null;
        if (sender instanceof Player) {
            p = (Player)sender;
        }
        Player player = p;
        String enchant = null;
        int level = 1;
        // With three arguments the third decides the form: "Foo 3" parses as level 3 of Foo on the
        // sender, while "Steve Foo" fails to parse, so args[1] is a player name and the level is
        // 1. With more than four arguments enchant stays null and the method returns quietly.
        switch (args.length) {
            case 2: {
                enchant = args[1];
                level = 1;
                break;
            }
            case 3: {
                try {
                    level = Integer.parseInt(args[2]);
                    enchant = args[1];
                }
                catch (Throwable ex) {
                    // Bukkit.getPlayer returns null for a name with no online match. When the
                    // permission check passes, player then becomes null and the method ends at the
                    // null check below without a message.
                    final Player target = Bukkit.getPlayer(args[1]);
                    // acting on another player needs an extra permission
                    if (player == null || player != target) {
                        if (!sender.hasPermission(GiveCommand.STRINGS[8])) {
                            sender.sendMessage(ConfigAccess.getConf().getMessage(GiveCommand.STRINGS[2], GiveCommand.STRINGS[5]));
                            return true;
                        }
                    }
                    player = target;
                    enchant = args[2];
                    level = 1;
                }
                break;
            }
            case 4: {
                final Player target = Bukkit.getPlayer(args[1]);
                // acting on another player needs an extra permission
                if (player == null || player != target) {
                    if (!sender.hasPermission(GiveCommand.STRINGS[6])) {
                        sender.sendMessage(ConfigAccess.getConf().getMessage(GiveCommand.STRINGS[2], GiveCommand.STRINGS[5]));
                        return true;
                    }
                }
                player = target;
                enchant = args[2];
                try {
                    // A level that does not parse in the four-argument form falls back to 1
                    // instead of rejecting the command.
                    level = Integer.parseInt(args[3]);
                }
                catch (Throwable ex) {
                    level = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Negative levels are flipped, so -3 becomes 3.
        if (level < 0) {
            level *= -1;
        }
        if (player == null || enchant == null) {
            return true;
        }
        final CEHandler handler = ConfigAccess.getConf().getHandler(enchant);
        // Only a known handler that reports itself refundable is applied. Unknown or
        // non-refundable names fall through to the configured message below.
        if (handler != null && handler.isRefundable()) {
            ItemEnchanter.getInstance().enchant(player, enchant, level, true);
            return true;
        }
        final String message = ConfigAccess.getConf().getString(GiveCommand.STRINGS[0]);
        // The message is skipped when the configuration has no text, or empty text, for that key.
        if (player != null && message != null && !message.isEmpty()) {
            Config.sendMessage(player, GiveCommand.STRINGS[4], message);
        }
        return true;
    }
}
