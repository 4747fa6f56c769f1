/*
 * Copies token balances from per-player data files into the SQL-backed handler. run lists the
 * files that match FileTokenHandler.dataFilter in a folder under the plugin's data folder. It
 * reads one balance per file, with a default of 0, and takes the player UUID from the file's base
 * name. Each balance goes through SqlTokenHandler.applyTokens, so it raises the same change event
 * and uses the same transaction as any other write. The add flag chooses between summing with the
 * stored balance and replacing it.
 */
package com.welvinia.tokenenchant.addon.cache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.playerdata.PlayerFile;

import java.io.File;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

class ImportTask extends BukkitRunnable {
    
    final Plugin plugin;
    /**
     * True adds each file's balance to the player's stored SQL balance; false overwrites the
     * stored balance with the file's value.
     */
    final boolean add;
    final SqlTokenHandler handler;

	/**
	 * Holds the log texts, the folder name and the balance key used by run; the static block below
	 * fills it once, when the class loads.
	 */
	private static final String strings[];

    static {
        String[] decoded = new String[6];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        int segmentLength = '\n';
        int key = 27;
        boolean lastBlob = false;
        int position = -1;
        // Each segment is preceded by its length; the first length is fixed.
        while (blobLength > 0) {
            position++;
            decoded[count++] = decode(blob.substring(position, position + segmentLength), key);
            position += segmentLength;
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            // The second table uses its own first length and key.
            blob = "";
            blobLength = "".length();
            segmentLength = 21;
            key = 62;
            position = -1;
            lastBlob = true;
        }
        strings = decoded;
    }

    /**
     * XORs each char with the key combined with a mask that repeats every seven positions, so
     * calling it again with the same key gives back the input.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 23;
                    break;
                case 4:
                    mask = 30;
                    break;
                case 5:
                    mask = 51;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    ImportTask(SqlTokenHandler handler, Plugin plugin, boolean importAdds) {
        this.handler = handler;
        this.plugin = plugin;
        this.add = importAdds;
    }
    
    @Override
	public void run() {
        TokenEnchant.LOGGER.info(strings[5]);
        TokenEnchant.LOGGER.info(strings[2]);
        
        File folder = new File(plugin.getDataFolder(), strings[3]);
        File[] files = folder.listFiles(FileTokenHandler.dataFilter);
        
        // Files are handled one at a time in listing order; a base name that is not a valid UUID
        // makes UUID.fromString throw, which ends the task and skips the remaining files.
        for (File file : files) {
            PlayerFile playerFile = new PlayerFile(file);
            playerFile.load();
            double tokens = playerFile.getDouble(strings[1], 0);
            UUID id = UUID.fromString(FileTokenHandler.fileBaseName(file.getName()));
            
            // Example: the file holds 20 and SQL holds 50, so merge stores 70 and replace stores
            // 20, unless a change-event listener alters or cancels the write. queryTokens inserts
            // a zero row for a player not yet in the table, so both branches update an existing
            // row.
            if (add) {
                double current = handler.queryTokens(id);
                SqlTokenHandler.applyTokens(handler, id, current + tokens);
            } else {
                SqlTokenHandler.applyTokens(handler, id, tokens);
            }
        }
        // files.length counts every listed file, including any whose write a listener cancelled.
        TokenEnchant.LOGGER.info(strings[0] + files.length + strings[4]);
        
    }
}
