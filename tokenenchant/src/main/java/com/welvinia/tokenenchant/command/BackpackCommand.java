/*
 * Gives a player a backpack through the VKBackPack plugin and charges the player's token balance
 * for it. onCommand passes to buyBackpack only when matchesCommand accepts the arguments.
 * buyBackpack then checks the sender, the backpack plugin, the argument count and that the named
 * player is online. Next it checks the player's balance through the TokenHandler singleton, and
 * removes tokens only after the backpack was actually given. Permission nodes, message keys and
 * placeholders all come from the strings9 table, which the static initializer fills once when the
 * class loads.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.util.text.message.MessageSender;
import com.welvinia.vkbackpack.VKBackPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

class BackpackCommand extends BaseCommand {
   /**
    * Holds 22 entries indexed throughout the class for permission nodes, message keys and
    * placeholders; it is written only by the static initializer.
    */
   private static final String[] strings9;

   static {
      // Decodes the length-prefixed chunks of two encoded blocks, each char XORed with a rotating key.
      String[] decoded = new String[22];
      // Pre-filling with empty strings keeps every slot non-null even if fewer than 22 chunks are
      // decoded.
      java.util.Arrays.fill(decoded, "");
      int count = 0;
      String data = "";
      int length = "".length();
      // Only the first chunk's length is given here; each later chunk's length is the char stored
      // just before that chunk.
      char chunkLength = '\b';
      int key = 22;
      boolean lastBlock = false;
      // Starting at -1 lets the pos++ at the top of the loop skip the length char: first chunk is
      // substring(0, 8), then pos becomes 8, charAt(8) is the next length, and pos++ moves to 9.
      int pos = -1;
      while (length > 0) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int i = 0;
         do {
            int mask;
            // The mask cycles over seven values by position within the chunk and is combined with
            // the block key, so position 0 of the first block is XORed with 22 ^ 52 = 34.
            switch (i % 7) {
               case 0:
                  mask = 52;
                  break;
               case 1:
                  mask = 7;
                  break;
               case 2:
                  mask = 80;
                  break;
               case 3:
                  mask = 52;
                  break;
               case 4:
                  mask = 59;
                  break;
               case 5:
                  mask = 10;
                  break;
               default:
                  mask = 67;
                  break;
            }
            // XOR is its own inverse, so the same key and mask sequence restores each char.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
         } while (i < chars.length);
         // Interning makes equal entries share one String instance.
         decoded[count++] = new String(chars).intern();
         pos += chunkLength;
         if (pos < length) {
            chunkLength = data.charAt(pos);
         } else if (!lastBlock) {
            data = "";
            length = "".length();
            chunkLength = '\f';
            pos = -1;
            key = 68;
            lastBlock = true;
         } else {
            break;
         }
      }
      strings9 = decoded;
   }

   public BackpackCommand(TokenEnchant plugin, RootCommand parent) {
      super(plugin, parent);
   }

   @Override
   protected String getParentCommandName() {
      return strings9[20].toLowerCase();
   }

   @Override
   protected String getLabel() {
      return strings9[8];
   }

   @Override
   public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      // False only when matchesCommand rejects the arguments; otherwise buyBackpack's result is
      // returned unchanged.
      return !this.matchesCommand(command, args) ? false : this.buyBackpack(sender, args);
   }

   @Override
   public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
      // The same three sender kinds as buyBackpack are allowed, but players are checked against a
      // separate permission entry (index 12, not 4); any other sender gets null.
      if ((sender instanceof Player && sender.hasPermission(strings9[12])) || sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
         List<String> matches = new ArrayList<>();
         int length = args.length;
         // A single argument is the subcommand name itself, which the base class completes.
         if (length == 1) {
            matches = super.onTabComplete(sender, command, alias, args);
         } else {
            if (length > 1) {
               boolean matched = this.matchesCommand(command, args);
               if (matched) {
                  // Three arguments get one empty suggestion; two arguments get known player names
                  // that start with what was typed in args[1].
                  switch (args.length) {
                     case 3:
                        matches.add("");
                        break;
                     case 2:
                        String comp = args[1];
                        StringUtil.copyPartialMatches(comp, PluginConfig.getPlayerNames(), matches);
                  }
               }
            }
         }

         Collections.sort(matches);
         return matches;
      } else {
         return null;
      }
   }

   private boolean buyBackpack(CommandSender sender, String[] args) {
      // Players need the permission at index 4; console and remote console always pass; every
      // other sender gets false.
      if (!(sender instanceof Player && sender.hasPermission(strings9[4])) && !(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
         return false;         
      } else {
         // The backpack plugin is looked up by name at call time, so the command answers with a
         // message instead of failing when it is not loaded.
         if (Bukkit.getServer().getPluginManager().getPlugin(strings9[9]) == null) {
            String str = plugin.getConf().getMessage(strings9[13]);
            PluginConfig.sendMessage(sender, strings9[15], str);
            return true;
         }

         String info;
         int size;
         // At least four arguments are required: the subcommand, the player name, the size and the
         // cost or reason.
         if (args.length < 4) {
            sender.sendMessage(plugin.getConf().getUsage(strings9[6], strings9[18]));
            return true;
         }
         boolean isSilent = isSilent(args);

         // Only online players are found by name, so an offline name ends with the not-found
         // message unless the command is silent.
         Player player = Bukkit.getPlayer(args[1]);
         if (player == null) {
            if (!isSilent) {
               PluginConfig conf = plugin.getConf();
               info = conf.getMessage(strings9[11]).replace(strings9[0], args[1]);
               PluginConfig.sendMessage(sender, strings9[7], info);
            }

            return true;
         } else {
            // size stays 0 when args[2] is not an integer, because the parse error is swallowed.
            size = 0;
            try {
               size = Integer.parseInt(args[2]);
            } catch (Exception ex) {
            }

            double cost = parseNumericArg(args);
            // args[3] is the reason when there are five arguments or the cost is negative; a
            // negative cost is then set to 0, so for example a cost of -1 gives a free backpack
            // with args[3] as its reason.
            String reason = args.length == 5 || cost < 0.0 ? args[3] : "";
            if (cost < 0.0) {
               cost = 0.0;
            }

            double availableTokens = TokenHandler.getInstance().getBalance(player);
            // Balance equal to cost is enough: a balance of 100 with a cost of 100 passes.
            if (!(availableTokens < cost)) {
               if (VKBackPack.giveBackPack(args[1], size, reason)) {
                  // Tokens are removed only after giveBackPack reports success, so a failed give
                  // charges nothing.
                  TokenHandler.getInstance().removeTokens(player, cost);
                  if (!isSilent) {
                     PluginConfig conf = plugin.getConf();
                     String msg = conf.getCommandMessage(strings9[3], strings9[21]).replace(strings9[16], player.getName());
                     msg = plugin.getConf().formatAmount(msg, cost);
                     PluginConfig.sendMessage(player, strings9[5], msg);
                     PluginConfig.sendMessage(sender, strings9[5], msg);
                  }
               } else if (!isSilent) {
                  PluginConfig conf = plugin.getConf();
                  String msg = conf.getCommandMessage(strings9[14], strings9[19]);
                  // The failure text gets a fixed suffix and is sent through MessageSender with
                  // the configured message type instead of PluginConfig.sendMessage.
                  MessageSender.send(sender, msg + strings9[2], PluginConfig.messageType);
               }

               return true;
            } else {
               if (!isSilent) {
                  PluginConfig conf = plugin.getConf();
                  info = conf.getMessage(strings9[1]).replace(strings9[10], "" + plugin.getConf().getCurrencyName());
                  // The insufficient-balance message goes to the target player, not to the command
                  // sender.
                  PluginConfig.sendMessage(player, strings9[17], info);
               }

               return true;
            }
         }
      }
   }
}
