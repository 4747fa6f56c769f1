package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.messages.chat.ChatMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

class EnchantListCommand extends BaseTokenCommand {

  private static final String[] messages;

  public EnchantListCommand(final TokenEnchant instance, final Resources resources) {
    super(instance, resources);
  }

  @Override protected String getUsage() {
    return messages[15].toLowerCase();
  }

  @Override
  protected String getSubCommandName() {
    return messages[5];
  }




  @Override
  public boolean onCommand(final CommandSender sender, final Command command,
      final String label, final String[] args) {
    if (!matchesCommand(command, args)) {
      return false;
    }

    return handleList(sender, args);
  }

  @Override
  public List<String> onTabComplete(final CommandSender sender,
      final Command command, final String alias, final String[] args) {
    if (checkSenderAccess(sender, false, false)) {

      List<String> hits = new ArrayList<>();

      if (args.length == 1) {
        hits = super.onTabComplete(sender, command, alias, args);
      }

      Collections.sort(hits);

      return hits;
    }
    return null;
  }


  private boolean handleList(final CommandSender sender, final String[] args) {
    if (!checkAccess(sender, false)) {
      return true;
    }


    int page = 1;

    try {
      page = Integer.parseInt(args[1]);
    } catch (final Throwable e) {
      // Ignore
    }

    showPage(sender, page);

    return true;
  }


  private void showPage(final CommandSender sender, int page) {
    if (page < 1) {
      page = 1;
    }

    final int perPage = 10;

    page--;
    final int start = page * perPage;

    final Set<String> ls = ConfigAccess.getConf().getEnchantNames();
    List<String> lis;

    if (ls != null) {
      lis = new ArrayList<>(ls);
    } else {
      lis = new ArrayList<>();
    }

    if (lis.size() > 0) {

      final String header = ConfigAccess.getConf().getMessage(messages[16],
        messages[1]).replace(messages[4], page + 1 + "");

      int pagenum = 0;

      if ((lis.size() % perPage) == 0) {
        pagenum = lis.size() / perPage;
      } else {
        pagenum = (lis.size() / perPage) + 1;
      }

      ChatMessenger.send(sender, header.replace(messages[8], pagenum + ""),
          ChatMessenger.MessageType.CHAT);

      int y = start + perPage;
      if (lis.size() <= y) {
        y = lis.size();
      }

      for (int x = start; x < y; x++) {
        final String lie = lis.get(x);

        if (lie == null) {
          continue;
        }

        String displayName = ConfigAccess.getConf().getDisplayName(lie);

        if (displayName == null) {
          displayName = lie;
        }

        final int cost = ConfigAccess.getConf().getCost(lie);
        String ldec = ConfigAccess.getConf().getDescription(lie);

        if (ldec == null) {
          ldec = displayName;
        }

        final double chance = ConfigAccess.getConf().getChance(lie);

        String info = ConfigAccess.getConf().getInfo(lie);

        if (info == null) {
          info = messages[3];
        }

        String item = ConfigAccess.getConf()
            .getMessage(messages[2], messages[14]);

        item = item.replace(messages[0],
            displayName != null ? displayName : "");
        item = item.replace(messages[9], cost + "");
        item = item.replace(messages[6], chance + "");
        item = item.replace(messages[7], ldec != null ? ldec : "");
        item = item.replace(messages[11], info != null ? info : "");

        ChatMessenger.send(sender, item, ChatMessenger.MessageType.CHAT);
      }

      if (lis.size() > y) {
        ChatMessenger.send(sender,
            ConfigAccess.getConf().getMessage(messages[13],
                messages[12]).replace(messages[10], (page + 1 + 1) + ""),
            ChatMessenger.MessageType.CHAT);
      }
      return;
    }



  }

  // Decodes the string table used by this command.
  static {
    String[] decoded = new String[17];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0006';
    int offset = -1;
    outer: while (true) {
      int key = 123;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int stage = -1;
      while (true) {
        int currentStage = stage;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int position = 0;
        int limit = charCount;
        int checkEnd;
        if (charCount <= 1) {
          checkEnd = 0;
        } else {
          checkEnd = 1;
        }
        while (true) {
          if (checkEnd != 0) {
            if (limit <= position) {
              String value = new String(chars).intern();
              switch (currentStage) {
                case 0:
                  decoded[count++] = value;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  messages = decoded;
                  break outer;
                default:
                  decoded[count++] = value;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue outer;
                  }
                  data = "";
                  dataLength = "".length();
                  chunkLength = '\f';
                  offset = -1;
                  break;
              }
              key = 111;
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              stage = 0;
              break;
            }
            checkEnd = 0;
            continue;
          }
          int xorKey = key;
          char[] target = chars;
          int index = position;
          while (true) {
            char current = target[index];
            int mask;
            switch (position % 7) {
              case 0:
                mask = 103;
                break;
              case 1:
                mask = 115;
                break;
              case 2:
                mask = 9;
                break;
              case 3:
                mask = 40;
                break;
              case 4:
                mask = 115;
                break;
              case 5:
                mask = 69;
                break;
              default:
                mask = 20;
                break;
            }
            target[index] = (char) (current ^ (xorKey ^ mask));
            position++;
            if (key != 0) {
              checkEnd = 1;
              break;
            }
            xorKey = key;
            target = chars;
            index = key;
          }
        }
      }
    }
  }
}
