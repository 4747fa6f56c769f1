package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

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

class GiveEnchantCommand extends BaseCommand
{
  private static final String[] STRINGS;
  
  // Builds the string table from the encoded blocks at class load
  static {
    String[] decoded = new String[11];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = 'Z';
    int position = -1;
    int key = 98;
    boolean lastBlock = false;
    while (packedLength > 0) {
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      decoded[count++] = decode(chunk, key);
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (lastBlock)
        break;
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0006';
      position = -1;
      key = 5;
      lastBlock = true;
    }
    STRINGS = decoded;
  }
  
  private static String decode(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    int index = 0;
    // the first character is always processed, as the encoder expects
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 103;
          break;
        case 1:
          mask = 15;
          break;
        case 2:
          mask = 23;
          break;
        case 3:
          mask = 89;
          break;
        case 4:
          mask = 25;
          break;
        case 5:
          mask = 28;
          break;
        default:
          mask = 7;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
  
  public GiveEnchantCommand(TokenEnchant plugin, RootCommand handler) {
    super(plugin, handler);
  }
  
  @Override
  protected String getParentCommandName() {
    return STRINGS[3].toLowerCase();
  }
  
  @Override
  protected String getLabel() {
    return STRINGS[9];
  }
  
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (matchesCommand(command, args))
      return giveEnchant(sender, args);
    return false;
  }
  
  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String arg, String[] args) {
    if (!(((sender instanceof Player) && sender.hasPermission(STRINGS[1]))
        || (sender instanceof ConsoleCommandSender) || (sender instanceof RemoteConsoleCommandSender)))
    {
      return null;
    }
    List<String> tl = new ArrayList();
    if (args.length == 1)
      tl = super.onTabComplete(sender, command, arg, args);
    Collections.sort(tl);
    return tl;
  }
  
  private boolean giveEnchant(CommandSender sender, String[] args)
  {
    if (!(((sender instanceof Player) && sender.hasPermission(STRINGS[8]))
        || (sender instanceof ConsoleCommandSender) || (sender instanceof RemoteConsoleCommandSender)))
    {
      return false;
    }
    
    if (args.length < 1) {
      sender.sendMessage(plugin.getConf().getMessageOrDefault(STRINGS[10], STRINGS[0]));
      return true;
    }
    
    Player player = (sender instanceof Player) ? (Player)sender : null;
    
    if (args.length > 1) {
      OfflinePlayer p = Bukkit.getOfflinePlayer(args[1]);
      if (((player != null) && (player.getUniqueId() != p.getUniqueId())) && 
        (!player.hasPermission(STRINGS[4])))
      {
        String error = plugin.getConf().getMessage(STRINGS[5]);
        if ((error == null) || (error.isEmpty()))
          return true;
        
        MessageSender.send(sender, error, PluginConfig.messageOptions);
        return true;
      }
      if (!p.isOnline()) {
        PluginConfig conf = plugin.getConf();
        String error = conf.getMessage(STRINGS[6]).replace(STRINGS[2], "" + p.getName());
        
        PluginConfig.sendMessage(sender, STRINGS[7], error);
        return true;
      }
      
      player = p.getPlayer();
    }
    
    int amount = parseNumericArg(args);
    ItemStack item = ItemEnchanter.getInstance().enchantHeldItem(player, PlayerItems.getHeldItem(player), amount);
    
    if (item == null)
      return true;
    player.setItemInHand(item);
    player.updateInventory();
    return true;
  }
}
