/*
 * Places an item from ItemEnchanter into a player's hand, either the sender's own or that of an
 * online player named in the second argument. onCommand runs giveItem only after matchesCommand
 * accepts the input. giveItem then checks access, the argument count, the permission needed to
 * target someone else and that the target is online, and finally swaps the held item for the
 * result. Usage text, message keys and permission names are read from the strings table, which the
 * class's static block fills once before any instance can run.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.player.offline.ChequeItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class GiveCommand2 extends BaseTokenCommand {
    private static final String[] strings;

    public GiveCommand2(final TokenEnchant plugin, final BaseCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getUsage() {
        // The usage text is lower-cased on every call, so the stored casing of the entry does not
        // matter.
        return GiveCommand2.strings[6].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return GiveCommand2.strings[3];
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String lbl, final String[] args) {
        // If matchesCommand rejects the input, the result is false and giveItem never runs.
        // Otherwise the result is whatever giveItem returns, and every path through it returns
        // true.
        return this.matchesCommand(command, args) && this.giveItem(sender, args);
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // Returning null from a Bukkit tab completer makes the server fall back to its default
        // suggestions, not to an empty list.
        if (!this.checkSenderAccess(sender, false, false)) {
            return null;
        }
        List<String> matches = new ArrayList<>();
        // Only the first argument is completed, through the parent's list. For any other length,
        // the list stays empty. Collections.sort sorts in place, so the parent must return a
        // modifiable list.
        if (args.length == 1) {
            matches = super.onTabComplete(sender, command, alias, args);
        }
        Collections.sort(matches);
        return matches;
    }

    private boolean giveItem(final CommandSender sender, final String[] args) {
        if (!this.checkAccess(sender, false)) {
            return true;
        }
        // With no arguments at all, the sender gets the configured message built from strings[2]
        // and strings[7], and nothing is given.
        if (args.length < 1) {
            sender.sendMessage(ConfigAccess.getConf().getMessage(GiveCommand2.strings[2], GiveCommand2.strings[7]));
            return true;
        }
        // Stays null for a non-player sender such as the console. The target then defaults to the
        // sender, so a player with one argument gives to themselves.
        Player senderPlayer = null;
        if (sender instanceof Player) {
            senderPlayer = (Player)sender;
        }
        Player targetPlayer = senderPlayer;
        if (args.length > 1) {
            // Bukkit resolves the name to an OfflinePlayer, which has a UUID and online state even
            // if that player is not connected.
            final OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
            if (targetPlayer != null && targetPlayer.getUniqueId() != player.getUniqueId()) {
                // This permission check runs only when a player sender names someone other than
                // themselves. A console sender skips it entirely.
                if (!targetPlayer.hasPermission(GiveCommand2.strings[8])) {
                    String message = ConfigAccess.getConf().getString(GiveCommand2.strings[0]);
                    // A missing or empty configured message turns the refusal into a silent one,
                    // but the command is still treated as handled.
                    if (message == null || message.isEmpty()) {
                        return true;
                    }
                    Config.sendMessage(sender, GiveCommand2.strings[4], message);
                    return true;
                }
            }
            if (!player.isOnline()) {
                // The offline player's name replaces the placeholder strings[5] in the configured
                // text before it is sent to the sender.
                final String message = ConfigAccess.getConf().getString(GiveCommand2.strings[9]).replace(GiveCommand2.strings[5], "" + player.getName());
                Config.sendMessage(sender, GiveCommand2.strings[1], message);
                return true;
            }
            // Safe to dereference later, because the target was just confirmed online.
            targetPlayer = player.getPlayer();
        }
        // the console has to name a player
        if (targetPlayer == null) {
            return true;
        }
        // The level is parsed from the arguments by the base class and passed unchanged to
        // enchantInHand.
        final int level = this.parseLevel(args);
        final ItemStack cheque = ItemEnchanter.getInstance().enchantInHand(targetPlayer, ChequeItems.getChequeName(targetPlayer), level);
        // A null result from enchantInHand leaves the player's hand untouched.
        if (cheque == null) {
            return true;
        }
        targetPlayer.setItemInHand(cheque);
        // The held item is replaced first, then the client is told to refresh its inventory view.
        targetPlayer.updateInventory();
        return true;
    }

    // Decodes the obfuscated string table, which is stored in two packed parts.
    static {
        // Ten slots are filled in order from two packed parts. Within each part, every chunk is
        // preceded by one char that gives its length, and the first length is preset in
        // chunkLength. Each char is XORed with the current key and a mask that cycles every seven
        // positions. Worked example: a char at position 3 of a second-part chunk is XORed with 53
        // ^ 103 = 82.
        String[] decoded = new String[10];
        int index = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\f';
        int offset = -1;
        outer:
        while (true) {
            // This key applies to the first packed part; pass -1 marks that part.
            int key = 121;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] buffer = chars;
                int passKey = key;
                int state;
                if (charCount <= 1) {
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        if (limit <= pos) {
                            String value = new String(buffer).intern();
                            // Pass 0 is the second part: when it runs out, the table is published
                            // and decoding stops. The default branch is the first part: when it
                            // runs out, the loop switches to the second part.
                            switch (currentPass) {
                                case 0:
                                    decoded[index++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[index++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue outer;
                                    }
                                    // These lines reset the reader to the start of the second
                                    // packed part, with its own first chunk length.
                                    packed = "";
                                    packedLength = ""
                                            .length();
                                    chunkLength = '\u0019';
                                    offset = -1;
                                    break;
                            }
                            // The second part uses a different key, and pass 0 routes its chunks
                            // to the publishing branch.
                            key = 53;
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            pass = 0;
                            break;
                        }
                        state = 0;
                        continue;
                    }
                    int currentKey = passKey;
                    char[] target = buffer;
                    int at = pos;
                    while (true) {
                        char ch = target[at];
                        int mask;
                        switch (pos % 7) {
                            case 0:
                                mask = 98;
                                break;
                            case 1:
                                mask = 47;
                                break;
                            case 2:
                                mask = 67;
                                break;
                            case 3:
                                mask = 103;
                                break;
                            case 4:
                                mask = 125;
                                break;
                            case 5:
                                mask = 99;
                                break;
                            default:
                                mask = 121;
                                break;
                        }
                        target[at] = (char) (ch ^ (currentKey ^ mask));
                        pos++;
                        // The key is nonzero, so exactly one char is transformed per visit.
                        // Setting state to 1 sends control back to the end-of-chunk check.
                        if (passKey != 0) {
                            state = 1;
                            break;
                        }
                        currentKey = passKey;
                        target = buffer;
                        at = passKey;
                    }
                }
            }
        }
    }
}
