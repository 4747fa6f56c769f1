package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

class TokenCommand extends BaseCommand {
   private static final String[] strings7;

   // Decodes the XOR-encoded string table: two blobs of length-prefixed chunks, each with its own key.
   static {
      String[] decoded = new String[23];
      java.util.Arrays.fill(decoded, "");
      int count = 0;
      String blob = "";
      int blobLength = "".length();
      char chunkLength = '\u000e';
      int position = -1;
      int key = 33;
      boolean lastBlob = false;
      while (blobLength > 0) {
         position++;
         char[] chars = blob.substring(position, position + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch (index % 7) {
               case 0:
                  mask = 29;
                  break;
               case 1:
                  mask = 110;
                  break;
               case 2:
                  mask = 43;
                  break;
               case 3:
                  mask = 87;
                  break;
               case 4:
                  mask = 61;
                  break;
               case 5:
                  mask = 49;
                  break;
               default:
                  mask = 64;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         decoded[count++] = new String(chars).intern();
         if ((position += chunkLength) < blobLength) {
            chunkLength = blob.charAt(position);
            continue;
         }
         if (lastBlob) {
            break;
         }
         blob = "";
         blobLength = "".length();
         chunkLength = '\u001a';
         position = -1;
         key = 99;
         lastBlob = true;
      }
      strings7 = decoded;
   }

   public TokenCommand(TokenEnchant plugin, RootCommand command) {
      super(plugin, command);
      command.setDefaultSub(this);
   }

   @Override
   protected String getParentCommandName() {
      return strings7[5].toLowerCase();
   }

   @Override
   protected String getLabel() {
      return strings7[22];
   }

   @Override
   protected List<String> getTabOptions() {
      List<String> options = new ArrayList<>();
      options.add(strings7[12]);
      return options;
   }

   @Override
   public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
      if (args == null || args.length == 0) {
         return this.showBalance(sender, args);
      }
      if (!this.matchesCommand(cmd, args) || args.length <= 1) {
         return false;
      }
      return this.showBalance(sender, args);
   }

   @Override
   public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
      boolean allowed = sender instanceof Player && sender.hasPermission(strings7[16])
            || sender instanceof ConsoleCommandSender
            || sender instanceof RemoteConsoleCommandSender;
      if (!allowed) {
         return null;
      }

      List<String> completions = new ArrayList<>();
      if (args.length == 1) {
         completions = super.onTabComplete(sender, cmd, label, args);
      } else if (args.length > 1 && this.matchesCommand(cmd, args) && args.length == 2) {
         StringUtil.copyPartialMatches(args[1], PluginConfig.getPlayerNames(), completions);
      }

      Collections.sort(completions);
      return completions;
   }

   private boolean showBalance(CommandSender sender, String[] args) {
      boolean allowed = sender instanceof Player && sender.hasPermission(strings7[10])
            || sender instanceof ConsoleCommandSender
            || sender instanceof RemoteConsoleCommandSender;
      if (!allowed) {
         return false;
      }

      OfflinePlayer player = null;
      switch (args.length) {
         case 0:
            if (!(sender instanceof Player)) {
               String message = this.plugin.getConf().getMessage(strings7[9]);
               PluginConfig.sendMessage(sender, strings7[0], message);
               return true;
            }
            player = (OfflinePlayer) sender;
            break;
         case 1:
            if (!args[0].equals(sender.getName()) && !sender.hasPermission(strings7[19])) {
               String message = this.plugin.getConf().getMessage(strings7[13]);
               PluginConfig.sendMessage(sender, strings7[11], message);
               return true;
            }
            player = Bukkit.getOfflinePlayer(args[0]);
            if (TokenEnchant.debug()) {
               TokenEnchant.LOGGER.info(strings7[2] + player);
            }
            if (player == null) {
               String message = this.plugin.getConf().getMessage(strings7[7]).replace(strings7[18], args[0]);
               PluginConfig.sendMessage(sender, strings7[14], message);
               return true;
            }
            break;
         case 2:
            if (!args[1].equals(sender.getName()) && !sender.hasPermission(strings7[21])) {
               String message = this.plugin.getConf().getMessage(strings7[3]);
               PluginConfig.sendMessage(sender, strings7[15], message);
               return true;
            }
            player = Bukkit.getOfflinePlayer(args[1]);
            if (TokenEnchant.debug()) {
               TokenEnchant.LOGGER.info(strings7[4] + player);
            }
            if (player == null) {
               String message = this.plugin.getConf().getMessage(strings7[14]).replace(strings7[8], args[1]);
               PluginConfig.sendMessage(sender, strings7[14], message);
               return true;
            }
            break;
         default:
            break;
      }

      if (player == null) {
         String message = this.plugin.getConf().getMessage(strings7[0]);
         PluginConfig.sendMessage(sender, strings7[0], message);
         return true;
      }

      double tokens = this.plugin.getTokens(player);
      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings7[4] + player);
         TokenEnchant.LOGGER.info(strings7[20] + tokens);
      }

      // Own balance and another player's balance use different messages.
      String message;
      if (player.equals(sender)) {
         message = this.plugin.getConf().getMessage(strings7[1]);
      } else {
         message = this.plugin.getConf().getMessage(strings7[6]);
      }
      String named = message.replace(strings7[8], player.getName());
      String formatted = this.plugin.getConf().formatTokens(named, tokens);
      PluginConfig.sendMessage(sender, strings7[17], formatted);
      return true;
   }
}
