package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.core.util.chat.ChatMessenger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitRunnable;

public class AliasCommandTask extends BukkitRunnable {

    private CommandSender sender;
    private String command;
    private EnchantConfig resolver;
    private TokenEnchant plugin;
    private boolean temporaryOp;
    private static final String[] stringTable;

    static {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int key = 105;
        int chunkLength = '\u0002';
        int pos = -1;
        boolean lastPart = false;
        // Decodes the XOR-obfuscated, length-prefixed string table in two parts
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < data.length()) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            key = 40;
            chunkLength = '\u0010';
            pos = -1;
        }
        stringTable = decoded;
        TokenEnchant.registerDebugKeys(AliasCommandTask.class);
    }

    public AliasCommandTask(String command, CommandSender sender, TokenEnchant plugin, EnchantConfig resolver) {
        this(command, sender, plugin, resolver, false);
    }

    public AliasCommandTask(String command, CommandSender sender, TokenEnchant plugin, EnchantConfig resolver, boolean temporaryOp) {
        this.command = command;
        this.sender = sender;
        this.resolver = resolver;
        this.plugin = plugin;
        this.temporaryOp = temporaryOp;
    }

    @Tag(value = "aliasCommand_run")
    public void run() {
        final boolean debugged = TokenEnchant.isDebugged(stringTable[10]);


        String alias = resolver.matchPrefix(this.command);

        if (alias == null) {
            // Forwards a command via plugin messaging
            if (this.command.startsWith(stringTable[1]) && this.sender instanceof Player) {
                this.command = this.command.replaceFirst(stringTable[8], "");
                sendPluginMessage((Player) sender, this.command);
                return;
            }
            if (this.sender instanceof Player) {
                boolean wasOp = this.sender.isOp();
                if (this.temporaryOp) {
                    if (debugged) TokenEnchant.LOGGER.info(stringTable[3] + this.sender.getName() + stringTable[4]);
                    this.sender.setOp(this.temporaryOp);
                }

                try {
                    ((Player)this.sender).performCommand(this.command);
                } finally {
                    // Revokes the temporary operator status unless the sender already had it
                    if (this.temporaryOp && !wasOp) {
                        this.sender.setOp(false);
                    }
                }
            } else {
                Bukkit.dispatchCommand(sender, this.command);
            }
            return;
        }

        String rest = command.length() > alias.length() ? command.substring(alias.length() + 1) : "";
        String[] args = rest.length() > 0 ? rest.split(" ") : new String[0];
        String[] combined = new String[args.length + 1];
        combined[0] = alias;
        System.arraycopy(args, 0, combined, 1, args.length);
        CommandScriptTask task = new CommandScriptTask(combined, plugin, resolver, Bukkit.getPlayer(sender.getName()));
        task.run();
    }

    private void sendPluginMessage(Player player, String command) {
        ByteArrayOutputStream b = null;
        DataOutputStream out = null;

        String[] split = this.command.split(" ");
        try {
            Messenger messenger = Bukkit.getMessenger();
            if (!messenger.isOutgoingChannelRegistered(plugin, AliasCommandTask.stringTable[9])) {
                messenger.registerOutgoingPluginChannel(plugin, stringTable[7]);
            }

            if (command.length() == 0) {
                ChatMessenger.sendMessage(player, stringTable[5], Config.messageStyle);
                return;
            }

            b = new ByteArrayOutputStream();
            out = new DataOutputStream(b);
            for (String s : split) {
                out.writeUTF(s);
            }
            player.sendPluginMessage(plugin, AliasCommandTask.stringTable[7], b.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            ChatMessenger.sendMessage(player, stringTable[6], Config.messageStyle);
            TokenEnchant.LOGGER.warning(stringTable[11] + player.getName() + stringTable[2] + this.command + stringTable[0]);
        }
    }

}
