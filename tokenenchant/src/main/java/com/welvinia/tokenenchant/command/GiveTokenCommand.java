/*
 * Handles a subcommand that puts the configured token item into an online player's inventory,
 * picking the target and amount by argument count. A static block fills the messages table once at
 * class load, and the methods read their labels, permission nodes, message keys and placeholders
 * from it by index. onCommand passes to giveTokens only when RootCommand reports passive mode and
 * matchesCommand accepts the arguments. onTabComplete suggests player names and an amount slot
 * under the same mode check.
 */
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

class GiveTokenCommand extends BaseCommand {
  
  /**
   * Filled once by the static block; its fourteen slots are read by fixed indices throughout the
   * class.
   */
  private static final String[] messages;
  
  // Decodes the text entries used by this command, block by block.
  static {
    final String[] decoded = new String[14];
    // Pre-filling means any slot the loop never reaches holds an empty string rather than null, so
    // later calls such as toLowerCase and replace never meet null.
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = '\r';
    int position = -1;
    int key = 102;
    boolean firstBlock = true;
    // A block is a run of chunks: the first chunk's length comes from chunkLength, and after each
    // chunk the next character of data gives the following chunk's length, which is why position
    // starts at -1 and is advanced before each substring.
    while (dataLength > 0) {
      ++position;
      final char[] chars = data.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 107;
            break;
          case 1:
            mask = 17;
            break;
          case 2:
            mask = 50;
            break;
          case 3:
            mask = 41;
            break;
          case 4:
            mask = 24;
            break;
          case 5:
            mask = 116;
            break;
          default:
            mask = 78;
            break;
        }
        // Each character is XORed with the block key combined with one of seven masks chosen by
        // its offset in the chunk, so offset 7 reuses the mask of offset 0.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        ++index;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < dataLength) {
        chunkLength = data.charAt(position);
      } else if (firstBlock) {
        firstBlock = false;
        data = "";
        dataLength = data.length();
        chunkLength = '\u0017';
        position = -1;
        key = 2;
      } else {
        break;
      }
    }
    messages = decoded;
  }
  
  public GiveTokenCommand(TokenEnchant plugin, RootCommand parentCommand) {
    super(plugin, parentCommand);
  }
  
  @Override
  protected String getParentCommandName() {
    return messages[3].toLowerCase();
  }
  
  @Override
  protected String getLabel() {
    return messages[6];
  }
  
  @Override
  public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
    final boolean passive = RootCommand.isPassive();
    final boolean matches = this.matchesCommand(command, args);
    // Outside passive mode only the match result is reported and no tokens are given.
    if (!passive) {
      return matches;
    }
    if (!matches) {
      return false;
    }
    return this.giveTokens(sender, args);
  }
  
  @Override
  public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] args) {
    final boolean passive = RootCommand.isPassive();
    // Outside passive mode any player is allowed with no permission check; in passive mode a
    // player needs the permission node, and console or remote console is allowed as well.
    boolean allowed = sender instanceof Player;
    if (passive) {
      if (allowed) {
        allowed = sender.hasPermission(messages[4]);
      }
      if (!allowed) {
        allowed = sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender;
      }
    }
    if (!allowed) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    // The first argument is completed by the base class; later arguments get suggestions only when
    // the arguments match this command.
    if (passive && args.length == 1) {
      list = super.onTabComplete(sender, command, label, args);
    }
    else if (args.length > 1) {
      final boolean matches = this.matchesCommand(command, args);
      if (passive && matches) {
        switch (args.length) {
          case 2: {
            StringUtil.copyPartialMatches(args[1], PluginConfig.getPlayerNames(), list);
            break;
          }
          case 3: {
            // The third argument is the amount, so only an empty entry is offered.
            list.add("");
            break;
          }
          default: {
            break;
          }
        }
      }
    }
    Collections.sort(list);
    return list;
  }
  
  private boolean giveTokens(final CommandSender sender, final String[] args) {
    final boolean alternate = RootCommand.isActive();
    final boolean isPlayer = sender instanceof Player;
    // In active mode nothing is given; the result only tells whether the sender is a player.
    if (alternate) {
      return isPlayer;
    }
    if (!(isPlayer && sender.hasPermission(messages[12])) && !(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
      return false;
    }
    if (args.length < 2) {
      sender.sendMessage(this.plugin.getConf().getMessage(messages[1], messages[7]));
      return true;
    }
    OfflinePlayer player = null;
    // With two arguments the target is the sender itself; for a console sender it stays null, and
    // the not-online branch then reports the fallback name.
    if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
      player = (OfflinePlayer)sender;
    }
    int amount;
    // For example args {x, 5} give the sender 5 tokens, args {x, Steve, 5} give Steve 5, and a
    // non-numeric amount becomes 0.
    if (args.length == 2) {
      try {
        amount = Integer.parseInt(args[1]);
      }
      catch (Exception ex) {
        amount = 0;
      }
    }
    else {
      player = Bukkit.getOfflinePlayer(args[1]);
      try {
        amount = Integer.parseInt(args[2]);
      }
      catch (Exception ex) {
        amount = 0;
      }
    }
    final boolean silent = this.isSilent(args);
    // Offline or unknown targets fall through to the failure message, and the sender still gets
    // true, so Bukkit shows no usage text.
    if (player != null && player.isOnline()) {
      final Player target = (Player)player;
      final ItemStack itemStack = new ItemStack(this.plugin.getConf().getTokenItem());
      itemStack.setAmount(amount);
      target.getInventory().addItem(new ItemStack[] { itemStack });
      if (!silent) {
        final PluginConfig conf = this.plugin.getConf();
        // The amount and the target's name are put into the success template before it is sent.
        final String message = conf.getMessageTemplate(messages[2]).replace(messages[8], "" + amount).replace(messages[5], "" + player.getName());
        PluginConfig.sendMessage(sender, messages[11], message);
      }
      return true;
    }
    if (!silent) {
      final PluginConfig conf = this.plugin.getConf();
      final String template = conf.getMessageTemplate(messages[0]);
      // When player is null, the text in slot 13 takes the place of the name.
      final String replace = template.replace(messages[9], "" + ((player != null) ? player.getName() : messages[13]));
      PluginConfig.sendMessage(sender, messages[10], replace);
    }
    return true;
  }
}
