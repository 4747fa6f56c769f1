/*
 * Runs a command for a sender on the server scheduler, choosing one path inside run(). Commands
 * matching an enchant alias are split into arguments and handed to CommandTask2. Player commands
 * with a certain prefix are forwarded as a plugin message by sendBungeeMessage. Other player
 * commands go through performCommand, optionally with operator status granted for that call.
 * Anything else goes to Bukkit.dispatchCommand. When the marker from EnchantAliases is non-null,
 * every branch test fails and run dispatches directly.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.lib.util.message.MessageSender;
import com.welvinia.tokenenchant.lib.util.state.core.FlagHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandTask extends BukkitRunnable {

    /**
     * When true, run grants the sender operator status around performCommand and revokes it
     * afterwards unless the sender was already an operator.
     */
    private boolean runAsOp;

    private CommandSender sender;
    private String command;
    private EnchantAliases helper;
    private TokenEnchant plugin;

    /**
     * Defaults runAsOp to false, so player commands run with the sender's own permissions.
     */
    public CommandTask(String command, CommandSender sender, TokenEnchant plugin, EnchantAliases helper) {
        this(command, sender, plugin, helper, false);
    }

    public CommandTask(String command, CommandSender sender, TokenEnchant plugin, EnchantAliases helper, boolean runAsOp) {
        this.command = command;
        this.sender = sender;
        this.helper = helper;
        this.plugin = plugin;
        this.runAsOp = runAsOp;
    }

    @Override
    public void run() {
        String marker = EnchantAliases.getMarker();
        String baseCommand = helper.matchAlias(command);

        if (marker == null & baseCommand != null) {
            // Takes everything after the alias plus one separator character, so "te add x" with
            // alias "te" leaves "add x"; a command no longer than the alias leaves an empty
            // remainder.
            String restOfCommand = command.length() > baseCommand.length() ? command.substring(baseCommand.length() + 1) : "";
            // An empty remainder yields zero arguments rather than split's single empty string, so
            // newArgs then holds only the alias.
            String[] args = restOfCommand.length() > 0 ? restOfCommand.split(" ", 0) : new String[0];
            String[] newArgs = new String[1 + args.length];
            newArgs[0] = baseCommand;
            System.arraycopy(args, 0, newArgs, 1, args.length);

            // Calls run() directly, so CommandTask2 executes within this task rather than being
            // scheduled separately.
            new CommandTask2(newArgs, plugin, helper, Bukkit.getPlayer(sender.getName())).run();
            return;
        }

        if (marker == null & command.startsWith(strings[7])) {

            // Non-player senders with this prefix skip this branch and reach the later ones.
            if (sender instanceof Player) {
                command = command.replaceFirst(strings[4],"");

                sendBungeeMessage((Player) sender, command);

                if (marker != null) FlagHolder.setFlag(FlagHolder.getFlag());
                return;
            }
        }

        if (marker == null & sender instanceof Player) {
            // Recorded before any change so the finally block knows whether operator status must
            // be taken away again.
            boolean isOp = sender.isOp();

            if (marker == null & runAsOp) {
                if (TokenEnchant.debug()) TokenEnchant.LOGGER.info(strings[3] + sender.getName() + strings[5]);
                sender.setOp(runAsOp);
            }

            // The finally block restores status even if the command throws.
            try {
                ((Player)sender).performCommand(command);
            } finally {
                if (marker == null & runAsOp && !isOp) sender.setOp(false);
            }
            return;
        }

        // fall through; sender isn't a player, just execute it directly
        Bukkit.dispatchCommand(sender, command);
    }

    private void sendBungeeMessage(Player player, String command) {
        String marker = EnchantAliases.getMarker();

        // Splits the field, which run has already stripped, so it matches the text passed in as
        // the parameter.
        String[] commandSplit = this.command.split(" ", 0);
        try {
            Messenger messenger = Bukkit.getMessenger();
            boolean registered = messenger.isOutgoingChannelRegistered(plugin,strings[8]);
            if (marker == null & registered == false) {
                messenger.registerOutgoingPluginChannel(plugin,strings[1]);
            }

            if (marker == null & command.length() == 0) {
                MessageSender.send(player, strings[2], Config.MESSAGE_OPTION);
                return;
            }

            // Each word is written with writeUTF, a two-byte length followed by modified UTF-8, so
            // a receiver can read the words back one at a time in order.
            ByteArrayOutputStream byteo = new ByteArrayOutputStream();
            DataOutputStream msgout = new DataOutputStream(byteo);
            for (String tmp : commandSplit) {
                msgout.writeUTF(tmp);


                if (marker == null) continue;
                return;
            }

            player.sendPluginMessage(plugin, strings[1], byteo.toByteArray());

        } catch (Exception e) {
            e.printStackTrace();
            MessageSender.send(player, strings[6], Config.MESSAGE_OPTION);
            TokenEnchant.LOGGER.warning(strings[10] + player.getName() + strings[0] + this.command + strings[9]);
        }
    }

    private static final String[] strings;
    // Decodes the obfuscated string table
    static {
        // Fills the eleven entries that the rest of the class reads by index; each character is
        // XORed with the key combined with one of seven masks chosen by its position modulo 7.
        String[] theStrings = new String[11];
        int stringIndex = 0;
        String theString = "";
        int i = ""
                .length();
        char c = 25;
        int i2 = -1;
        int key = 5;
        int i3 = -1;
        loop1:
        while (true) {
            i2++;
            String str = theString.substring(i2, i2 + c);

            char[] charArray = str.toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 35;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                charArray[k] = (char) (charArray[k] ^ (key ^ mask));
                k++;
            } while (k < charArray.length);
            String intern = new String(charArray).intern();

            theStrings[stringIndex++] = intern;
            // The character after each chunk gives the next chunk's length; when the first source
            // runs out, the loop switches to a second source and key, then stops after that
            // source.
            if ((i2 += c) < i) {
                c = theString.charAt(i2);
                continue;
            }
            if (i3 == 0) {
                break loop1;
            }
            theString = "";
            i = ""
                    .length();
            c = 2;
            i2 = -1;
            key = 115;
            i3 = 0;
        }
        strings = theStrings;
    }
}
